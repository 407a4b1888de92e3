// Stand-in for Flutter's embedding: the messenger, one handler per channel name (the last set wins,
// null clears it), delivering calls as the engine does.
package p5

class b_2 {
    val handlers = mutableMapOf<String, j_2.c_2>()

    fun set(channel: String, handler: j_2.c_2?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // No handler gets not-implemented; a handler that throws gets an error reply.
    fun send(channel: String, call: i_2, result: j_2.d_2) {
        val handler = handlers[channel] ?: return result.c()
        try {
            // Calls the handler directly, skipping the message encoding Flutter's channels apply.
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.b("error", e.message, null)
        }
    }
}
