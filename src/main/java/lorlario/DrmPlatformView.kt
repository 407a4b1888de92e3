/*
 * Shows a PlayerView inside Flutter for the player kept under one identifier. When built, it
 * inflates the layout, registers itself with PlayerManager under that identifier, and then hands
 * the view PlayerManager's player for it. dispose unregisters with the same stored identifier, so
 * registration and removal always use one key.
 */
package lorlario

import android.content.Context
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import io.flutter.plugin.platform.PlatformView

class DrmPlatformView(
    context: Context,
    private val viewId: Int,
    identifier: String,
) : PlatformView,
    PlayerSurfaceAttacher {
    private val playerView: PlayerView?
    private val playerId: String

    init {
        // If the inflated root is not a PlayerView, playerView stays null; getView then returns
        // null and attachSurface does nothing.
        playerView = LayoutInflater.from(context).inflate(LayoutIds.playerViewLayout, null, false) as? PlayerView
        playerId = identifier
        PlayerManager.register(this, playerId)
        playerView?.player = PlayerManager.getPlayerForView(playerId)
    }

    override fun dispose() {
        PlayerManager.unregister(this, playerId)
    }

    override fun getView(): View? {
        return playerView
    }

    /**
     * Binds the player only when the video surface is a SurfaceView; a null surface or any other
     * surface type is left unbound.
     */
    override fun attachSurface(exoPlayer: SimpleExoPlayer) {
        val surfaceView = playerView?.videoSurfaceView
        if (surfaceView is SurfaceView) {
            exoPlayer.setVideoSurfaceView(surfaceView)
        }
    }
}
