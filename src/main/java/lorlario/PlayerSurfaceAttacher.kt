/*
 * Binds a SimpleExoPlayer's video output to a view; DrmPlatformView implements it.
 */
package lorlario

import com.google.android.exoplayer2.SimpleExoPlayer

interface PlayerSurfaceAttacher {
    fun attachSurface(exoPlayer: SimpleExoPlayer)
}
