package q2

import org.json.JSONObject

/**
 * A source of web-cast channels (Pluto TV, Plex TV): its channels, its folders (regions and the
 * "*Regions" index) and the folders by group id.
 */
abstract class Plugin {
    val channels = ArrayList<JSONObject>()
    val folders = ArrayList<JSONObject>()
    /**
     * groupMap can be replaced whole, while the two lists can only be filled in place.
     */
    var groupMap = JSONObject()

    /** Fills channels, folders and groupMap; a plugin without a source of its own keeps them empty. */
    open fun loadChannels() {}

    abstract fun getName(): String

    /**
     * 0 unless a plugin overrides it.
     */
    open fun getIconResId(): Int = 0
}
