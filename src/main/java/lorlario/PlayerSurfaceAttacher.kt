package lorlario

import e0.u1_2

/**
 * Implemented by DrmPlatformView, which passes its SurfaceView to the given object.
 */
interface PlayerSurfaceAttacher {
    fun attachSurface(exoPlayer: u1_2)
}
