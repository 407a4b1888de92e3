// Stand-in: ExoPlayer's Player; a_2 is a Player.Listener whose state change reaches g.
package e0

import com.google.android.exoplayer2.Player

interface k1_2 {
    interface a_2 : Player.Listener {
        fun g(
            playWhenReady: Boolean,
            playbackState: Int,
        )

        @Deprecated("Player.Listener's own")
        override fun onPlayerStateChanged(
            playWhenReady: Boolean,
            playbackState: Int,
        ) = g(playWhenReady, playbackState)
    }
}
