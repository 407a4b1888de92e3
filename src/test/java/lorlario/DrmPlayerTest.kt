/*
 * Drives DrmPlugin through Host the way the Flutter engine would: each test sends calls on the
 * drm_player channel and checks the Reply text or value, mostly for identifier a. attach runs
 * before and detach after every test, so players kept in the PlayerManager object are released
 * instead of leaking into the next test. Most tests first go through ready, which creates a view
 * and waits for initialize before handing back the player PlayerManager holds.
 */
package lorlario

import android.net.Uri
import android.os.Build
import android.view.SurfaceView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import fileutil.FileBytes
import io.flutter.plugin.platform.PlatformView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import p5.i_2
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DrmPlayerTest {
    private val host = Host()
    /**
     * The assertions below expect this file to last 1000 ms and to carry en and fr audio tracks
     * and en and fr subtitle tracks.
     */
    private val sample = "src/test/resources/sample.mkv"
    private val license = "http://localhost:8080/license"
    /**
     * The text Reply builds from the error sent by ChannelArgs.sendInvalidArguments.
     */
    private val invalid = "error INVALID_ARGUMENTS: Invalid arguments"

    @Before
    fun attach() = host.attach()

    @After
    fun detach() = host.detach()

    /**
     * Puts identifier a first; an identifier pair among args would replace it, since a later mapOf
     * entry wins.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = host.call(method, mapOf("identifier" to "a", *args))

    private fun view() = host.createView(mapOf("identifier" to "a"))

    /**
     * The view comes first because initialize for an identifier with no view is refused, as the
     * last check in missingOrHalfArgumentsAreRefused shows.
     */
    private fun ready(url: String = sample, vararg drm: Pair<String, Any?>): SimpleExoPlayer {
        view()
        assertEquals("Initialized", call("initialize", "url" to url, *drm).text)
        return PlayerManager.getPlayer("a")!!
    }

    /**
     * A player that takes a SurfaceView's surface adds a callback to its holder, so the count on
     * Robolectric's fake holder shows whether a view is attached.
     */
    private fun surfaceCallbacks(view: PlatformView) =
        shadowOf((view.getView() as PlayerView).videoSurfaceView as SurfaceView).fakeSurfaceHolder.callbacks

    @Test
    fun attachBindsChannelAndViewTypeAndDetachReleasesPlayers() {
        assertTrue(host.messenger.handlers.containsKey("drm_player"))
        assertTrue(host.registry.factories.containsKey("drm_player_view"))
        val player = ready()
        host.detach()
        assertTrue(host.messenger.handlers.isEmpty())
        assertNull(PlayerManager.getPlayer("a"))
        // A released player reports STATE_IDLE, which is how the test sees that detach released
        // it.
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun pluginAnswersPlatformVersionAndNothingElse() {
        // Goes to the plugin directly instead of through the messenger, so no channel handler is
        // involved.
        val version = Reply().also { host.plugin.onMethodCall(i_2("getPlatformVersion", null), it) }
        val other = Reply().also { host.plugin.onMethodCall(i_2("play", null), it) }
        assertEquals("Android ${Build.VERSION.RELEASE}", version.value)
        assertEquals("not implemented", other.text)
    }

    @Test
    fun viewShowsItsPlayerAndGetsItsSurfaceUntilDisposed() {
        val first = view()
        val second = view()
        assertSame(PlayerManager.getPlayer("a"), (first.getView() as PlayerView).player)
        // After the second view is disposed, the extra getPlayerForView must reach only the first
        // view. One callback on it also shows that re-attaching does not add callbacks.
        second.dispose()
        PlayerManager.getPlayerForView("a")
        assertEquals(1, surfaceCallbacks(first).size)
        assertEquals(0, surfaceCallbacks(second).size)
    }

    @Test
    fun initializeRepliesOnceReady() {
        val player = ready()
        assertEquals(Player.STATE_READY, player.playbackState)
        assertEquals(Uri.parse(sample), player.currentMediaItem!!.playbackProperties!!.uri)
        // A missing file fails only after loading starts, so the PLAYER_ERROR reply arrives late;
        // Host.call keeps pumping the looper until it comes.
        assertTrue(call("initialize", "url" to "missing.mkv").text!!.startsWith("error PLAYER_ERROR"))
    }

    @Test
    fun drmInitializeCarriesLicenseUrlAndKey() {
        val player = ready(sample, "licenseUrl" to license, "drmKey" to "secret")
        val drm = player.currentMediaItem!!.playbackProperties!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.uuid)
        assertEquals(Uri.parse(license), drm.licenseUri)
        assertEquals("secret", drm.requestHeaders[PlayerManager.DRM_KEY_HEADER])
    }

    @Test
    fun missingOrHalfArgumentsAreRefused() {
        view()
        // Refused in turn: no identifier, no url, a licenseUrl without drmKey, setVolume without
        // volume, and an identifier that has no view.
        assertEquals(invalid, host.call("initialize", mapOf("url" to sample)).text)
        assertEquals(invalid, call("initialize").text)
        assertEquals(invalid, call("initialize", "url" to sample, "licenseUrl" to license).text)
        assertEquals(invalid, call("setVolume").text)
        assertEquals(invalid, host.call("initialize", mapOf("identifier" to "none", "url" to sample)).text)
    }

    @Test
    fun playPauseStop() {
        val player = ready()
        assertEquals("Playing", call("play").text)
        assertTrue(player.isPlaying)
        assertEquals("Paused", call("pause").text)
        assertEquals(false, player.isPlaying)
        assertEquals("Stopped", call("stop").text)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun disposeForgetsThePlayer() {
        ready()
        assertEquals("Disposed", call("dispose").text)
        assertNull(PlayerManager.getPlayer("a"))
    }

    @Test
    fun unknownIdentifierGetsFallbacks() {
        // With no view or player under a, these queries answer fixed defaults instead of errors,
        // such as 0.0f for volume and null for the bitrate, and play still answers Playing.
        val replies = listOf("volume", "currentTime", "duration", "isPlaying", "getCurrentBitrate", "play").map { call(it).value }
        assertEquals(listOf(0.0f, 0L, 0L, false, null, "Playing"), replies)
        assertTrue(call("setAudioTrack", "audioTrackIndex" to 0).text!!.startsWith("error"))
    }

    @Test
    fun setVolumeThenVolume() {
        ready()
        assertEquals("Volume set", call("setVolume", "volume" to 0.25).text)
        // Sent as the Double 0.25 and read back as a Float.
        assertEquals(0.25f, call("volume").value)
    }

    @Test
    fun currentTimeDurationIsPlaying() {
        ready()
        call("play")
        assertEquals(true, call("isPlaying").value)
        // Advances the player's clock 100 ms in two looper steps, so the position moves past 0.
        host.idle(100)
        assertTrue(call("currentTime").value as Long > 0)
        assertEquals(1000L, call("duration").value)
    }

    @Test
    fun seekToTimeMovesThePosition() {
        ready()
        assertEquals("Updated", call("seekToTime", "seekTime" to 800).text)
        host.idle(100)
        // The player is not playing here, so after the seek the position stays exactly at 800.
        assertEquals(800L, call("currentTime").value)
    }

    @Test
    fun audioTracksListedAndSwitched() {
        val player = ready()
        val tracks = listOf(mapOf("audioTrackIndex" to 0, "lang" to "en"), mapOf("audioTrackIndex" to 1, "lang" to "fr"))
        assertEquals(tracks, call("getAudioTracks").value)
        call("setAudioTrack", "audioTrackIndex" to 1)
        host.idle(1000)
        assertEquals("fr", player.audioFormat?.language)
    }

    @Test
    fun subtitleTracksListedSwitchedAndTurnedOff() {
        val player = ready()
        val tracks = listOf(mapOf("playerTrackIndex" to 0, "lang" to "en"), mapOf("playerTrackIndex" to 1, "lang" to "fr"))
        assertEquals(tracks, call("getSubtitleTracks").value)
        call("setSubtitleTrack", "playerTrackIndex" to 1)
        host.idle(1000)
        // Slot 2 is the text renderer in ExoPlayer's default renderer order of video, audio and
        // text.
        assertEquals("fr", player.currentTrackSelections[2]?.getFormat(0)?.language)
        // An index of -1 turns subtitles off, leaving the text slot empty.
        call("setSubtitleTrack", "playerTrackIndex" to -1)
        host.idle(1000)
        assertNull(player.currentTrackSelections[2])
    }

    @Test
    fun videoVariantCapsBitrateOrSize() {
        // One cap is a bitrate alone; the other has a high bitrate but a 16 by 16 size, so only
        // the size can push the choice down. Both must move the stream from the 600000 variant to
        // the 150000 one.
        for (cap in listOf(arrayOf("bitrate" to 200000), arrayOf("bitrate" to 10_000_000, "width" to 16, "height" to 16))) {
            ready("src/test/resources/hls/master.m3u8")
            assertEquals(600000, call("getCurrentBitrate").value)
            call("setVideoVariant", *cap)
            host.idle(1000)
            assertEquals(150000, call("getCurrentBitrate").value)
            // Drops the player so the next round's ready builds a fresh one, because
            // getPlayerForView would otherwise reuse this one with its cap.
            call("dispose")
        }
    }
}

/**
 * The file starts with 14 bytes of text; after writing 2 bytes it must hold exactly those 2, so
 * writeBytes has to truncate rather than overwrite in place.
 */
class FileBytesTest {
    @Test
    fun writeBytesReplacesLongerContent() {
        val file = File.createTempFile("bytes", null).apply { writeText("longer content") }
        FileBytes.writeBytes(file, byteArrayOf(1, 2))
        assertArrayEquals(byteArrayOf(1, 2), file.readBytes())
    }
}
