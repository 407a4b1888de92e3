// Stand-in for Flutter's embedding: a method channel; c_2 is its call handler, d_2 the result
// (a success, b error, c not implemented).
package p5

class j_2(private val messenger: b_2, private val name: String) {
    fun e(handler: c_2?) = messenger.set(name, handler)

    fun interface c_2 {
        fun onMethodCall(call: i_2, result: d_2)
    }

    interface d_2 {
        fun a(result: Any?)

        fun b(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun c()
    }
}
