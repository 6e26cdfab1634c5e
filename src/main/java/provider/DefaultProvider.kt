package provider

import q2.Plugin

/** The plugin registered between Pluto TV and Plex TV; it has no channel source of its own. */
class DefaultProvider : Plugin() {
    /**
     * Inherits the empty loadChannels, so its lists and groupMap stay empty.
     */
    override fun getName(): String = "Default"
}
