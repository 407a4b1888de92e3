// Stand-in for Flutter's embedding: the plugin interface and its binding.
package h5

import android.content.Context
import io.flutter.plugin.platform.k_2

interface a_2 {
    fun onAttachedToEngine(flutterPluginBinding: a_2.b_2)

    fun onDetachedFromEngine(binding: a_2.b_2)

    class b_2(private val context: Context, private val messenger: p5.b_2, private val registry: k_2) {
        fun a() = context

        fun b() = messenger

        fun e() = registry
    }
}
