/*
 * Loads the live channel list through ContentsManager, indexes each channel by id and sorts
 * channels into groups, checking each group against the group filter map. Three built-in groups
 * sit beside them: all channels, history and favorites. loadChannels rebuilds every collection
 * from the cached or fetched array, then calls refreshHistory and notifies listeners.
 * refreshHistory reads channelIndex, so it must run after the index is built. One shared instance
 * comes from getInstance.
 */
package app.channels

import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

class ChannelList {
    var liveChannels = JSONArray()
    var allChannels = ArrayList<JSONObject>()
    @JvmField
    var channels = ArrayList<JSONObject>()
    /**
     * Holds every parsed channel that has a readable id, including channels in groups the filter
     * rejects.
     */
    var channelsById = JSONObject()
    /**
     * Holds only channels whose group passed the filter, so lookups here miss filtered-out
     * channels.
     */
    @JvmField
    var channelIndex = JSONObject()
    var groups = JSONObject()
    @JvmField
    var selectedChannel = JSONObject()
    @JvmField
    var groupIds = ArrayList<String>()
    /**
     * Starts with "*", "*hist" and "*fav", then each allowed group in first-seen order, while
     * groupIds lists every group seen, allowed or not.
     */
    var groupOrder = ArrayList<String>()
    val listeners: CopyOnWriteArraySet<ChangeListener> = CopyOnWriteArraySet()

    interface ChangeListener {
        fun onGenresChanged()
        fun onGroupsChanged()
        fun onGenreFilterChanged()
    }

    companion object {
        @Volatile
        @JvmField
        var instance: ChannelList? = null
        /**
         * The volatile read skips locking once set, and the second check inside synchronized keeps
         * two threads from creating two instances.
         */
        fun getInstance(): ChannelList =
            instance ?: synchronized(this) {
                instance ?: ChannelList().also { instance = it }
            }
    }

    fun loadChannels(forceReload: Boolean): Boolean {
        // The fetched array is cached, so a call that is not forced reuses it and only rebuilds
        // the derived collections.
        if (liveChannels.length() == 0 || forceReload) {
            val json = ContentsManager.getInstance().fetchDirectory("mediaapp://sbox.patch.example/?function=LiveList&co=cot")
            if (json.length() == 0) return false
            try {
                liveChannels = json.getJSONArray("list")
            } catch (e: Exception) {
                return false
            }
        }
        if (liveChannels.length() == 0) return false

        // Collections are replaced rather than cleared, so references taken from an earlier load
        // keep their old contents.
        allChannels = ArrayList()
        channels = ArrayList()
        groups = JSONObject()
        groupOrder = ArrayList()
        groupIds = ArrayList()
        channelsById = JSONObject()
        channelIndex = JSONObject()

        // The "*" group is the same list object as channels, so channels appended later appear in
        // it.
        groups.put("*", channels)
        groupOrder.add("*")
        val history = ArrayList<JSONObject>()
        groupOrder.add("*hist")
        groups.put("*hist", history)
        val favorites = ArrayList<JSONObject>()
        groupOrder.add("*fav")
        groups.put("*fav", favorites)

        for (i in 0 until liveChannels.length()) {
            val data = try {
                if (liveChannels.isNull(i)) null else liveChannels.getJSONObject(i)
            } catch (e: Exception) {
                null
            }
            if ((data == null) || (data.length() == 0)) continue
            allChannels.add(data)
            // A missing groupId makes getString throw, leaving the channel in allChannels and
            // channelsById but in no group.
            try {
                // An entry without an id at position 3 gets the id "index3".
                if (!data.has("id")) data.put("id", "index$i")
                val id = data.getString("id")
                channelsById.put(id, data)
                val group = data.getString("groupId")
                var groupChannels = ArrayList<JSONObject>()
                if (!groups.has(group)) {
                    groups.put(group, groupChannels)
                    groupIds.add(group)
                    // Groups unknown to the filter map are stored as allowed, keyed in lowercase,
                    // so a new group shows by default.
                    if (!ContentsManager.getInstance().chGroupFilterMap.has(group.lowercase(Locale.getDefault()))) {
                        ContentsManager.getInstance().chGroupFilterMap.put(group.lowercase(Locale.getDefault()), true)
                    }
                    var isAllowed = true
                    try {
                        isAllowed = ContentsManager.getInstance().chGroupFilterMap.getBoolean(group.lowercase(Locale.getDefault()))
                    } catch (e: Exception) {}
                    // A disallowed new group keeps its empty list in groups and its id in groupIds
                    // but stays out of groupOrder. Its channel is left out of every list after
                    // channelsById.
                    if (!isAllowed) continue
                    groupOrder.add(group)
                } else {
                    var isAllowed = true
                    try {
                        isAllowed = ContentsManager.getInstance().chGroupFilterMap.getBoolean(group.lowercase(Locale.getDefault()))
                    } catch (e: Exception) {}
                    if (!isAllowed) continue
                    groupChannels = groups.get(group) as ArrayList<JSONObject>
                }
                channelIndex.put(id, data)
                if (ContentsManager.getInstance().isFavorite(data)) {
                    favorites.add(data)
                }
                groupChannels.add(data)
            } catch (e: Exception) {
                continue
            }
            channels.add(data)
        }
        refreshHistory()
        // The channel list and its groups were rebuilt (at start or after the group filter
        // changed), so listeners start again from the unfiltered list.
        for (listener in listeners) listener.onGenreFilterChanged()
        return true
    }

    fun refreshHistory() {
        try {
            val history = groups.get("*hist") as ArrayList<JSONObject>
            val recent = try {
                ContentsManager.getInstance().recentContents.getJSONObject("live").get("list") as ArrayList<String>
            } catch (e: Exception) {
                ArrayList<String>()
            }
            // Clearing in place keeps the list object stored under "*hist" the same.
            history.clear()
            for (i in 0 until recent.size) {
                try {
                    // Copies carry the isHistory flag without marking the originals in other
                    // groups, and ids missing from channelIndex are skipped.
                    val copy = JSONObject(channelIndex.getJSONObject(recent[i]).toString())
                    copy.put("isHistory", true)
                    history.add(copy)
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
            // No history group, skip
        }
    }

    fun getFirstChannel(): JSONObject {
        var first = JSONObject()
        try {
            val history = groups.get("*hist") as ArrayList<JSONObject>
            // An empty history makes history[0] throw, which falls back to the first channel, or
            // to an empty object when there are no channels.
            first = history[0]
        } catch (e: Exception) {
            if (channels.size > 0) first = channels[0]
        }
        return first
    }

    fun setSelectedChannel(channel: JSONObject) {
        selectedChannel = channel
    }
}
