// Stand-in: ExoPlayer's SimpleExoPlayer (a subclass) under the short names the code calls; each hands on.
package e0

import android.view.SurfaceView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer

open class u1_2(builder: Builder) : SimpleExoPlayer(builder) {
    fun F(surfaceView: SurfaceView) = setVideoSurfaceView(surfaceView)

    fun h0(mediaItem: MediaItem) = setMediaItem(mediaItem)

    fun r(listener: k1_2.a_2) = addListener(listener)

    fun h(listener: k1_2.a_2) = removeListener(listener)

    fun a() = prepare()

    fun d0() = play()

    fun c0() = pause()

    fun f0() = stop()

    fun R0() = volume

    fun c1(volume: Float) = setVolume(volume)

    fun X() = currentPosition

    fun L() = duration

    fun t() = isPlaying

    fun e0(positionMs: Long) = seekTo(positionMs)

    fun P0() = trackSelector

    fun Q0() = videoFormat?.let(::v0_2)
}
