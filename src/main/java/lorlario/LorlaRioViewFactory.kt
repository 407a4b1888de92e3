/*
 * Serves the "drm_player" calls that drive the SimpleExoPlayer objects held by PlayerManager, and
 * creates one DrmPlatformView per Flutter view. dispatchCall sends each call to one handler per
 * call name. Each handler reads its values with ChannelArgs and refuses a blank identifier or a
 * missing required value through ChannelArgs.sendInvalidArguments. It then looks up the player by
 * identifier. The identifier given to create() is the key the view registers under. The group
 * indexes listed by getAudioTracks and getSubtitleTracks are the values that setAudioTrack and
 * setSubtitleTrack take back.
 */
package lorlario

import android.content.Context
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import p5.b_2
import p5.i_2
import p5.j_2
import p5.p_2

class LorlaRioViewFactory(
    binaryMessenger: b_2,
) : PlatformViewFactory(p_2.a) {
    /**
     * This uses the same name, "drm_player", as DrmPlugin's own j_2, on the messenger passed in;
     * the lambda set in init routes its calls to dispatchCall.
     */
    private val channel = j_2(binaryMessenger, "drm_player")

    init {
        channel.e { call, result ->
            dispatchCall(call, result)
        }
    }

    /**
     * Arguments that are not a map, including null, become an empty map, so each handler then
     * finds no identifier and refuses the call. The cast is unchecked, so the key types of a map
     * are not verified. A name not listed below gets no reply from this method.
     */
    private fun dispatchCall(
        call: i_2,
        result: j_2.d_2,
    ) {
        val args = call.b as? Map<String, Any?> ?: emptyMap()
        when (call.a) {
            "initialize" -> initialize(args, result)
            "play" -> play(args, result)
            "pause" -> pause(args, result)
            "stop" -> stop(args, result)
            "dispose" -> disposePlayer(args, result)
            "volume" -> getVolume(args, result)
            "setVolume" -> setVolume(args, result)
            "currentTime" -> getCurrentTime(args, result)
            "duration" -> getDuration(args, result)
            "isPlaying" -> isPlaying(args, result)
            "seekToTime" -> seekToTime(args, result)
            "setAudioTrack" -> setAudioTrack(args, result)
            "getAudioTracks" -> getAudioTracks(args, result)
            "getSubtitleTracks" -> getSubtitleTracks(args, result)
            "getCurrentBitrate" -> getCurrentBitrate(args, result)
            "setVideoVariant" -> setVideoVariant(args, result)
            "setSubtitleTrack" -> setSubtitleTrack(args, result)
        }
    }

    private fun initialize(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val url = ChannelArgs.getUrl(args)
        val licenseUrl = ChannelArgs.getLicenseUrl(args)
        val drmKey = ChannelArgs.getDrmKey(args)
        val identifier = ChannelArgs.getIdentifier(args)

        // isDrm needs either DRM value, hasDrmKeys needs both. For example, licenseUrl set and
        // drmKey blank gives isDrm true and hasDrmKeys false, so the call is refused. Both blank
        // plays url as clear media, and both set builds a DRM item.
        val isDrm = !licenseUrl.isNullOrBlank() || !drmKey.isNullOrBlank()
        val hasDrmKeys = !licenseUrl.isNullOrBlank() && !drmKey.isNullOrBlank()

        if (identifier.isNullOrBlank() || url.isNullOrBlank() || (isDrm && !hasDrmKeys)) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        // An identifier with no view has no player yet, so nothing would ever reply.
        val player =
            PlayerManager.getPlayer(identifier) ?: return ChannelArgs.sendInvalidArguments(result)
        player.apply {
            when {
                !isDrm -> {
                    setMediaItem(PlayerManager.createMediaItem(url))
                }
                else -> {
                    // The ?: fallbacks are never reached, because hasDrmKeys already required both
                    // values to be non-blank.
                    setMediaItem(
                        PlayerManager.createDrmMediaItem(
                            url,
                            licenseUrl ?: "",
                            drmKey ?: "",
                        ),
                    )
                }
            }
            // The reply waits for the listener: initialize is answered once playbackState reaches
            // STATE_READY, or with an error if the player fails first.
            addListener(InitializationListener(this, result))
            // The listener is added before prepare(), so a STATE_READY reached during preparation
            // is seen. Each initialize call adds its own listener to the player.
            prepare()
        }
    }

    /**
     * Answers exactly one initialize call. It removes itself before replying, so later state
     * changes or errors on the same player do not answer that result again.
     */
    class InitializationListener(
        private val player: SimpleExoPlayer,
        private val result: j_2.d_2,
    ) : Player.Listener {
        override fun onPlayerStateChanged(
            playWhenReady: Boolean,
            playbackState: Int,
        ) {
            // IDLE, BUFFERING and ENDED pass without a reply and keep the listener attached; only
            // the first STATE_READY answers.
            if (playbackState == Player.STATE_READY) {
                player.removeListener(this)
                result.a("Initialized")
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            player.removeListener(this)
            // The reply carries the code "PLAYER_ERROR" and the exception's message, which may be
            // null.
            result.b("PLAYER_ERROR", error.message, null)
        }
    }

    private fun play(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        // With no player for the identifier, the call is skipped but the reply is still sent.
        // pause, stop, setVolume, seekToTime, setVideoVariant and setSubtitleTrack behave the same
        // way.
        PlayerManager.getPlayer(identifier)?.play()
        result.a("Playing")
    }

    private fun pause(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        PlayerManager.getPlayer(identifier)?.pause()
        result.a("Paused")
    }

    private fun stop(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        PlayerManager.getPlayer(identifier)?.apply {
            // pause() first sets playWhenReady to false, so a later prepare() after stop() does
            // not start playback on its own.
            pause()
            stop()
        }
        result.a("Stopped")
    }

    private fun disposePlayer(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        // Removal is left to PlayerManager; the reply is sent whether or not that identifier had a
        // player.
        PlayerManager.remove(identifier)
        result.a("Disposed")
    }

    private fun getVolume(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        // A missing player reads as 0.0f, the same value as a muted player.
        val volume = PlayerManager.getPlayer(identifier)?.volume ?: 0.0f
        result.a(volume)
    }

    private fun setVolume(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)
        val volume = ChannelArgs.getVolume(args)

        if (identifier.isNullOrBlank() || volume == null) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        // The value is converted with toFloat() and not clamped here; ExoPlayer treats 0 as
        // silence and 1 as full volume.
        PlayerManager.getPlayer(identifier)?.setVolume(volume.toFloat())
        result.a("Volume set")
    }

    private fun getCurrentTime(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        // The position is in milliseconds; only a missing player gives 0.
        val currentTime = PlayerManager.getPlayer(identifier)?.currentPosition ?: 0L
        result.a(currentTime)
    }

    private fun getDuration(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        // The duration is in milliseconds. While it is unknown, ExoPlayer returns C.TIME_UNSET, so
        // 0 comes only from a missing player.
        val duration = PlayerManager.getPlayer(identifier)?.duration ?: 0L
        result.a(duration)
    }

    private fun isPlaying(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        val playing = PlayerManager.getPlayer(identifier)?.isPlaying ?: false
        result.a(playing)
    }

    private fun seekToTime(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)
        val seekTime = ChannelArgs.getSeekTime(args)

        if (identifier.isNullOrBlank() || seekTime == null) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        // seekTo takes a position in milliseconds within the current media item.
        PlayerManager.getPlayer(identifier)?.seekTo(seekTime)
        result.a("Updated")
    }

    private fun getAudioTracks(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        val player = PlayerManager.getPlayer(identifier)
        // A missing player, a selector that is not a DefaultTrackSelector, or track info not
        // mapped yet leaves trackGroups null, and the reply is then an empty list.
        val trackSelector = player?.trackSelector as? DefaultTrackSelector
        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
        // renderer index 1 is the audio renderer
        val trackGroups = mappedTrackInfo?.getTrackGroups(1)

        val audioTracks =
            mutableListOf<Map<String, Any?>>().apply {
                // Each entry stands for a whole track group, labelled with the language of its
                // first format, which can be null. For example, groups en and de give
                // [{audioTrackIndex: 0, lang: en}, {audioTrackIndex: 1, lang: de}], and
                // setAudioTrack with 1 then picks the de group.
                if (trackGroups != null) {
                    (0 until trackGroups.length).forEach { groupIndex ->
                        add(
                            mapOf(
                                "audioTrackIndex" to groupIndex,
                                "lang" to trackGroups.get(groupIndex).getFormat(0).language,
                            ),
                        )
                    }
                }
            }

        result.a(audioTracks)
    }

    private fun getCurrentBitrate(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        val player = PlayerManager.getPlayer(identifier)
        // Null, not zero, is returned when there is no player or videoFormat is null.
        val bitrate = player?.videoFormat?.bitrate
        // A present format whose bitrate is unknown reports Format.NO_VALUE rather than null.
        result.a(bitrate)
    }

    private fun setVideoVariant(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)
        val height = ChannelArgs.getHeight(args)
        val width = ChannelArgs.getWidth(args)
        val bitrate = ChannelArgs.getBitrate(args)

        // height and width are optional, but setMaxVideoSize is called only when both are present;
        // one alone is ignored.
        if (identifier.isNullOrBlank() || bitrate == null) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        val player = PlayerManager.getPlayer(identifier)
        val trackSelector = player?.trackSelector as? DefaultTrackSelector
        // buildUponParameters starts from the current parameters. A size cap from an earlier call
        // therefore stays in force when this call omits width or height, while the bitrate cap is
        // replaced each time.
        val selectorParameters = trackSelector?.buildUponParameters()

        selectorParameters?.apply {
            // These are upper limits for the track selector, not a fixed choice of track.
            setMaxVideoBitrate(bitrate)
            if (height != null && width != null) {
                // toInt() drops any fractional part of width and height.
                setMaxVideoSize(width.toInt(), height.toInt())
            }
            trackSelector?.setParameters(this)
        }

        result.a("Video variant changed")
    }

    private fun setAudioTrack(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)
        val audioTrackIndex = ChannelArgs.getAudioTrackIndex(args)

        if (identifier.isNullOrBlank() || audioTrackIndex == null) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        val trackSelector = PlayerManager.getPlayer(identifier)?.trackSelector as? DefaultTrackSelector
        // No player, or no track info yet, is refused like a missing argument.
        val mappedTrackInfo: MappedTrackInfo =
            trackSelector?.currentMappedTrackInfo ?: return ChannelArgs.sendInvalidArguments(result)
        // mappedTrackInfo came from trackSelector, so trackSelector is non-null from here on
        // despite the ?. calls.
        val selectorParameters = trackSelector?.buildUponParameters()
        // renderer index 1 is the audio renderer
        val audioTrackGroups = mappedTrackInfo.getTrackGroups(1)
        // This selects track 0 inside group audioTrackIndex, so the value is a group index as
        // listed by getAudioTracks. It is not range-checked here.
        val selectionOverride = DefaultTrackSelector.SelectionOverride(audioTrackIndex, 0)

        // This re-enables the audio renderer, so a renderer disabled earlier does not block the
        // override.
        selectorParameters?.setRendererDisabled(
            1,
            false,
        )
        // The override is keyed to the current audioTrackGroups and only applies while renderer 1
        // maps an equal group array.
        selectorParameters?.setSelectionOverride(1, audioTrackGroups, selectionOverride)

        // Nothing is applied unless buildUponParameters() returned parameters; the reply is sent
        // either way.
        selectorParameters?.let { trackSelector?.setParameters(it) }
        result.a("Audio track changed")
    }

    private fun getSubtitleTracks(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)

        if (identifier.isNullOrBlank()) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        val player = PlayerManager.getPlayer(identifier)
        // The reply is an empty list when there is no player, the selector is not a
        // DefaultTrackSelector, or track info is not mapped yet.
        val mappedTrackInfo = (player?.trackSelector as? DefaultTrackSelector)?.currentMappedTrackInfo
        // renderer index 2 is the text renderer
        val subtitleTrackGroups = mappedTrackInfo?.getTrackGroups(2)

        val subtitleTracks =
            mutableListOf<Map<String, Any?>>().apply {
                // playerTrackIndex is the text group index; passing it to setSubtitleTrack selects
                // track 0 of that group.
                if (subtitleTrackGroups != null) {
                    (0 until subtitleTrackGroups.length).forEach { groupIndex ->
                        add(
                            mapOf(
                                "playerTrackIndex" to groupIndex,
                                "lang" to subtitleTrackGroups.get(groupIndex).getFormat(0).language,
                            ),
                        )
                    }
                }
            }

        result.a(subtitleTracks)
    }

    private fun setSubtitleTrack(
        args: Map<String, Any?>,
        result: j_2.d_2,
    ) {
        val identifier = ChannelArgs.getIdentifier(args)
        val playerTrackIndex = ChannelArgs.getPlayerTrackIndex(args)

        if (identifier.isNullOrBlank() || playerTrackIndex == null) {
            ChannelArgs.sendInvalidArguments(result)
            return
        }

        val player = PlayerManager.getPlayer(identifier)
        val trackSelector = player?.trackSelector as? DefaultTrackSelector
        val selectorParameters = trackSelector?.buildUponParameters()
        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
        // renderer index 2 is the text renderer
        val subtitleTrackGroups = mappedTrackInfo?.getTrackGroups(2)

        // A negative index, such as -1, never selects a group; only the setRendererDisabled(2, true)
        // and clearSelectionOverrides() calls apply.
        if (playerTrackIndex < 0) {
            selectorParameters?.setRendererDisabled(
                2,
                true,
            )
            // With no renderer index, this clears the overrides of every renderer, so an audio
            // choice made through setAudioTrack is removed too.
            selectorParameters?.clearSelectionOverrides()
        } else {
            // This undoes the disabling done by an earlier negative index.
            selectorParameters?.setRendererDisabled(
                2,
                false,
            )
            // Example: playerTrackIndex 1 selects track 0 of text group 1 from getSubtitleTracks.
            val selectionOverride = DefaultTrackSelector.SelectionOverride(playerTrackIndex, 0)
            selectorParameters?.apply {
                // Without text groups, only setRendererDisabled(2, false) is applied.
                if (subtitleTrackGroups != null) {
                    setSelectionOverride(
                        2,
                        subtitleTrackGroups,
                        selectionOverride,
                    )
                }
            }
        }

        selectorParameters?.let { trackSelector?.setParameters(it) }
        result.a("Subtitle track changed")
    }

    override fun create(
        context: Context,
        viewId: Int,
        args: Any?,
    ): PlatformView {
        // A missing or non-map argument, or a missing identifier, is passed on as an empty string.
        // Every handler refuses a blank identifier, so such a view cannot be driven through
        // dispatchCall.
        val arguments =
            (args as? Map<String, Any?>)
                ?: emptyMap()
        val identifier = ChannelArgs.getIdentifier(arguments)

        return DrmPlatformView(context, viewId, identifier ?: "")
    }

    /**
     * Called from DrmPlugin.onDetachedFromEngine. It gives channel.e null in place of the lambda
     * set in init, then has PlayerManager release every player.
     */
    fun release() {
        channel.e(null)
        PlayerManager.releaseAll()
    }
}
