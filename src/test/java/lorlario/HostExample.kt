/*
 * Plays the engine's side for the tests and the call script. Host builds the stub messenger, view
 * registry and binding, then attaches DrmPlugin. It creates views through the registered factory
 * and sends method calls, pumping Robolectric's main looper until a Reply gets text. attach
 * registers the channel and the view factory, so it must come before createView and call, and
 * detach unbinds them. HostExample feeds script lines to Host, handling createView, disposeView
 * and wait itself instead of sending them on the channel.
 */
package lorlario

import android.content.Context
import android.os.Looper.getMainLooper
import h5.a_2
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.k_2
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import p5.b_2
import p5.i_2
import p5.j_2
import java.io.File
import java.time.Duration

/**
 * The start: plays the Flutter engine's part. It attaches DrmPlugin, then runs the calls file
 * (-Dcalls, example/calls.txt by default) a line at a time and prints each reply.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = Host().apply { attach() }
        val views = mutableMapOf<Any?, PlatformView>()
        File(System.getProperty("calls") ?: "example/calls.txt").forEachLine { line ->
            val words = line.trim().split(' ', limit = 2)
            if (words[0].isEmpty() || words[0].startsWith("#")) return@forEachLine
            // For wait the rest of the line is a count of milliseconds, not JSON; for any other
            // command it is a JSON object, and a bare command gets null arguments.
            val args = words.getOrNull(1)?.takeIf { words[0] != "wait" }?.let(::toMap)
            val reply =
                when (words[0]) {
                    "createView" -> views.put(args?.get("identifier"), host.createView(args)).let { "view created" }
                    "disposeView" -> views.remove(args?.get("identifier"))?.dispose().let { "view disposed" }
                    "wait" -> host.idle(words[1].toLong()).let { "waited" }
                    else -> host.call(words[0], args)
                }
            println("$line\n  -> $reply")
        }
        host.detach()
    }

    /**
     * Reads top-level keys only, keeping JSONObject.get's values as they are, so numbers reach
     * ChannelArgs as Number.
     */
    private fun toMap(json: String) = JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
}

/** Binds DrmPlugin as the engine does, creates its views and sends calls on drm_player. */
class Host {
    val context: Context = RuntimeEnvironment.getApplication()
    val messenger = b_2()
    val registry = k_2()
    val binding = a_2.b_2(context, messenger, registry)
    val plugin = DrmPlugin()
    /**
     * Increases on every createView, so each view gets its own id.
     */
    private var viewId = 0

    fun attach() {
        FakeDevice.install()
        plugin.onAttachedToEngine(binding)
    }

    fun detach() = plugin.onDetachedFromEngine(binding)

    /**
     * getValue throws NoSuchElementException if attach has not yet registered the factory.
     */
    fun createView(args: Any?) = registry.factories.getValue("drm_player_view").create(context, viewId++, args)

    // The player's clock moves only with the main looper's; its loading threads run in real time.
    fun idle(ms: Long) =
        repeat((ms / 50).toInt()) {
            // ms / 50 rounds down, so idle(100) makes two steps and idle(30) makes none; each step
            // sleeps 5 ms of real time before moving the looper clock 50 ms.
            Thread.sleep(5)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
        }

    // Sends a call and lets the player run until it replies, for 10 s of real time at most.
    fun call(method: String, args: Any? = null): Reply {
        val reply = Reply()
        messenger.send("drm_player", i_2(method, args), reply)
        // Ten seconds in nanoseconds. A call that never replies comes back with null text, which
        // prints as no reply.
        val end = System.nanoTime() + 10_000_000_000
        while (reply.text == null && System.nanoTime() < end) idle(50)
        return reply
    }
}

/**
 * Records the one answer to a call. Success stores both the raw value and its string; error and
 * not-implemented only set text, so value stays null for them.
 */
class Reply : j_2.d_2 {
    var value: Any? = null
    var text: String? = null

    override fun a(result: Any?) {
        value = result
        // A null result still sets text to "null", so Host.call stops waiting on any success.
        text = "$result"
    }

    override fun b(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        text = "error $errorCode: $errorMessage"
    }

    override fun c() {
        text = "not implemented"
    }

    override fun toString() = text ?: "no reply"
}
