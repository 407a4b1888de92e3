/*
 * Holds one shared set of player state for the whole process. A player is built on the first
 * getPlayerForView for an identifier, and every later call hands that same player to every view
 * registered then. remove and releaseAll release players but leave view registrations as they are.
 * The DRM builder makes a Widevine item whose license requests carry the key under DRM_KEY_HEADER.
 */
package lorlario

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/**
 * Keeps one player per identifier and the views registered under each identifier.
 */
object PlayerManager {
    // Sent with each license request of a DRM media item.
    const val DRM_KEY_HEADER = "drmKey"

    /**
     * Building a player reads this, so setup must run first; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private val players = mutableMapOf<String, SimpleExoPlayer>()
    private val views = mutableMapOf<String, MutableSet<PlayerSurfaceAttacher>>()

    fun setup(context: Context) {
        this.context = context
    }

    fun register(view: PlayerSurfaceAttacher, identifier: String) {
        views.getOrPut(identifier) { mutableSetOf() }.add(view)
    }

    fun unregister(view: PlayerSurfaceAttacher, identifier: String) {
        views[identifier]?.remove(view)
    }

    fun getPlayer(identifier: String): SimpleExoPlayer? = players[identifier]

    /**
     * Every call re-attaches the player to every view currently registered, so a view registered
     * after the player exists gets a surface on the next call.
     */
    fun getPlayerForView(identifier: String): SimpleExoPlayer {
        val player =
            players.getOrPut(identifier) {
                SimpleExoPlayer.Builder(context).setTrackSelector(DefaultTrackSelector(context)).build()
            }
        views[identifier]?.forEach { it.attachSurface(player) }
        return player
    }

    fun remove(identifier: String) {
        players.remove(identifier)?.release()
    }

    fun releaseAll() {
        players.values.forEach { it.release() }
        players.clear()
    }

    fun createMediaItem(url: String): MediaItem = MediaItem.fromUri(url)

    fun createDrmMediaItem(url: String, licenseUrl: String, drmKey: String): MediaItem =
        MediaItem.Builder()
            .setUri(url)
            .setDrmUuid(C.WIDEVINE_UUID)
            .setDrmLicenseUri(licenseUrl)
            .setDrmLicenseRequestHeaders(mapOf(DRM_KEY_HEADER to drmKey))
            .build()
}
