/*
 * Runs when the Flutter engine attaches or detaches. On attach it passes itself to a j_2 named
 * "drm_player", sets up PlayerManager, and registers the view factory under the view type
 * "drm_player_view". On detach it passes null to that j_2 and releases the factory. Calls made
 * here only answer getPlatformVersion.
 */
package lorlario

import android.os.Build
import h5.a_2
import p5.i_2
import p5.j_2

class DrmPlugin : a_2, j_2.c_2 {
    private var methodChannel: j_2? = null
    private var viewFactory: LorlaRioViewFactory? = null

    override fun onAttachedToEngine(flutterPluginBinding: a_2.b_2) {
        methodChannel = j_2(flutterPluginBinding.b(), "drm_player")
        methodChannel?.e(this)
        PlayerManager.setup(flutterPluginBinding.a())

        // One factory is built per plugin object and kept for later attachments; detaching
        // releases it but does not clear the field.
        if (viewFactory == null) {
            viewFactory = LorlaRioViewFactory(flutterPluginBinding.b())
        }
        // The check above makes viewFactory non-null here.
        flutterPluginBinding.e().a("drm_player_view", viewFactory!!)
    }

    override fun onDetachedFromEngine(binding: a_2.b_2) {
        methodChannel?.e(null)
        viewFactory?.release()
    }

    override fun onMethodCall(
        call: i_2,
        result: j_2.d_2,
    ) {
        if (call.a == "getPlatformVersion") {
            // Build.VERSION.RELEASE is the device's user-visible OS version string.
            result.a("Android ${Build.VERSION.RELEASE}")
        } else {
            result.c()
        }
    }
}
