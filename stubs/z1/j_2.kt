// Stand-in: ExoPlayer's MappingTrackSelector; a_2 wraps its MappedTrackInfo, b_2 a TrackGroupArray
// (e: the group count), c_2 a TrackGroup; each hands on.
package z1

import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import e0.v0_2

class j_2 {
    class a_2(private val info: MappedTrackInfo) {
        fun e(rendererIndex: Int) = b_2(info.getTrackGroups(rendererIndex))
    }

    class b_2(val groups: TrackGroupArray) {
        val e = groups.length

        fun a(groupIndex: Int) = c_2(groups.get(groupIndex))
    }

    class c_2(private val group: TrackGroup) {
        fun a(trackIndex: Int) = v0_2(group.getFormat(trackIndex))
    }
}
