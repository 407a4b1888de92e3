// Stand-in: ExoPlayer's Assertions; e(x) gives x, throwing when it is null.
package d2

import com.google.android.exoplayer2.util.Assertions

object a_2 {
    fun <T : Any> e(reference: T?): T = Assertions.checkNotNull(reference)
}
