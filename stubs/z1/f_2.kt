// Stand-in: ExoPlayer's DefaultTrackSelector (a subclass), its ParametersBuilder (e_2) and
// SelectionOverride (f_3), under the short names the code calls; each hands on.
package z1

import android.content.Context
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

open class f_2(context: Context) : DefaultTrackSelector(context) {
    fun g() = currentMappedTrackInfo?.let(j_2::a_2)

    fun o() = e_2(buildUponParameters())

    fun N(builder: e_2) = setParameters(builder.builder)

    class e_2(val builder: ParametersBuilder) {
        fun h(maxVideoBitrate: Int) = builder.setMaxVideoBitrate(maxVideoBitrate)

        fun i(maxVideoWidth: Int, maxVideoHeight: Int) = builder.setMaxVideoSize(maxVideoWidth, maxVideoHeight)

        fun k(rendererIndex: Int, disabled: Boolean) = builder.setRendererDisabled(rendererIndex, disabled)

        fun l(rendererIndex: Int, trackGroups: j_2.b_2, override: f_3) =
            builder.setSelectionOverride(rendererIndex, trackGroups.groups, override.override)

        fun e() = builder.clearSelectionOverrides()
    }

    class f_3(groupIndex: Int, trackIndex: Int) {
        val override = SelectionOverride(groupIndex, trackIndex)
    }
}
