// Stand-in for Flutter's embedding: the standard message codec; a is its instance.
package p5

/**
 * Has no encode or decode methods, unlike Flutter's StandardMessageCodec.
 */
class p_2 {
    companion object {
        val a = p_2()
    }
}
