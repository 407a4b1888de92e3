// Stand-in: ExoPlayer's Format; g is its language, l its bitrate.
package e0

import com.google.android.exoplayer2.Format

class v0_2(format: Format) {
    val g: String? = format.language
    val l = format.bitrate
}
