// Stand-in for the device's decoders, which Robolectric lacks: a fake H.264 and a fake AAC decoder
// that copy their input to their output, so that ExoPlayer selects and plays those tracks.
package lorlario

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaFormat
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Host.attach runs install before the plugin attaches, so these decoders exist before ExoPlayer
 * looks for any.
 */
object FakeDevice {
    fun install() {
        // ExoPlayer checks a stream's AVC profile and level against these, so Baseline and High
        // streams up to level 3.1 count as supported.
        val levels =
            listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileHigh).map {
                CodecProfileLevel().apply {
                    profile = it
                    level = CodecProfileLevel.AVCLevel31
                }
            }
        // Video up to 4096 by 4096 in the flexible YUV 4:2:0 color format.
        val avc =
            CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4096, 4096))
                .setProfileLevels(levels.toTypedArray())
                .setColorFormats(intArrayOf(COLOR_FormatYUV420Flexible))
        // Stereo AAC at 48000 Hz.
        val aac =
            CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2))
        for ((name, capabilities) in listOf("fake.avc" to avc, "fake.aac" to aac)) {
            val info = MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build())
            ShadowMediaCodecList.addCodec(info.build())
            // The config gives 4096-byte input and output buffers.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        }
        // Drops any decoder list ExoPlayer cached before the fakes were added, so the next lookup
        // sees them.
        MediaCodecUtil.clearDecoderInfoCache()
    }
}
