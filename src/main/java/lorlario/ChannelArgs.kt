/*
 * Turns a method call's argument map into typed values for the plugin's handlers, and sends the
 * shared error reply when a needed argument is absent. Numeric arguments go through number, so any
 * Number is accepted and then converted: an Int 800 for seekTime reads as 800L, while a Double 0.9
 * for bitrate truncates to 0.
 */
package lorlario

import p5.j_2

/**
 * Reads each call argument by its name; a missing or mistyped one reads as null.
 */
object ChannelArgs {
    fun getIdentifier(args: Map<String, Any?>) = args["identifier"] as? String

    fun getUrl(args: Map<String, Any?>) = args["url"] as? String

    fun getLicenseUrl(args: Map<String, Any?>) = args["licenseUrl"] as? String

    fun getDrmKey(args: Map<String, Any?>) = args["drmKey"] as? String

    fun getVolume(args: Map<String, Any?>) = number(args, "volume")?.toDouble()

    fun getSeekTime(args: Map<String, Any?>) = number(args, "seekTime")?.toLong()

    fun getHeight(args: Map<String, Any?>) = number(args, "height")?.toDouble()

    fun getWidth(args: Map<String, Any?>) = number(args, "width")?.toDouble()

    fun getBitrate(args: Map<String, Any?>) = number(args, "bitrate")?.toInt()

    fun getAudioTrackIndex(args: Map<String, Any?>) = number(args, "audioTrackIndex")?.toInt()

    fun getPlayerTrackIndex(args: Map<String, Any?>) = number(args, "playerTrackIndex")?.toInt()

    /**
     * Replies on the error path with code INVALID_ARGUMENTS; the test Reply shows it as "error
     * INVALID_ARGUMENTS: Invalid arguments".
     */
    fun sendInvalidArguments(result: j_2.d_2) = result.b("INVALID_ARGUMENTS", "Invalid arguments", null)

    private fun number(args: Map<String, Any?>, name: String) = args[name] as? Number
}
