package app.channels

import androidx.leanback.widget.ArrayObjectAdapter
import org.json.JSONArray
import org.json.JSONObject

/**
 * The list that the player plays in order (a row's episodes, a URL list or one content, set by
 * the browse screens), the index of the item playing, and the player as its listener.
 */
class PlaylistManager {
    interface Listener {
        fun onBeforeItemChange()
        fun playItem(contents: JSONObject, fromUser: Boolean)
        fun onPlaylistFinished()
    }

    @JvmField var playList = JSONArray()
    @JvmField var currentIndex = 0
    @JvmField var current: JSONObject? = null
    @JvmField var listener: Listener? = null
    // The row whose cards show the progress of the items played.
    @JvmField var adapter: ArrayObjectAdapter? = null

    /**
     * Only the list and index reset; current and listener are kept.
     */
    fun clear() {
        playList = JSONArray()
        currentIndex = 0
    }

    fun add(contents: JSONObject) {
        playList.put(contents)
    }

    fun setContent(contents: JSONObject) {
        clear()
        add(contents)
    }

    /** Plays the item at currentIndex, or tells the listener that the list has ended. */
    fun play() {
        // optJSONObject gives null past either end of the list or for a non-object entry, and that
        // ends playback.
        current = playList.optJSONObject(currentIndex)
        if (current == null) listener?.onPlaylistFinished() else listener?.playItem(current!!, false)
    }

    fun playNext() {
        // The listener hears of the change before currentIndex moves, while current still holds
        // the item leaving.
        listener?.onBeforeItemChange()
        currentIndex++
        play()
    }

    companion object {
        @Volatile
        private var instance: PlaylistManager? = null

        /**
         * Double-checked locking on the volatile instance, so only one manager is ever built.
         */
        @JvmStatic
        fun getInstance(): PlaylistManager = instance ?: synchronized(this) { instance ?: PlaylistManager().also { instance = it } }
    }
}
