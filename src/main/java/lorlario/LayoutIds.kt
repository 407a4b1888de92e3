/*
 * Keeps the generated id of the player_view layout resource in one named property.
 */
package lorlario

object LayoutIds {
    val playerViewLayout = R.layout.player_view
}
