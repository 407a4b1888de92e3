// Stand-in for Flutter's embedding: a method call, a the method name, b the arguments.
package p5

class i_2(val a: String, val b: Any?)
