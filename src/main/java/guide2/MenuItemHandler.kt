/*
 * Turns a tapped popup-menu item into an action on the thing the menu was opened for. In the
 * player's guide and channel list it can play, add or remove a favourite, lock, or ask for a PIN
 * to unlock. On the main screen it deletes one or all recent items from the history row, and in
 * search it removes one or all saved keywords. Inside each kind, the action is chosen by comparing
 * the item's title with localized strings, so the menus must be built from the same resources.
 * After acting, each branch refreshes what it shows, and every path that completes returns true,
 * so the click counts as handled.
 */
package guide2

import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.leanback.widget.ArrayObjectAdapter
import app.channels.ChannelList
import app.channels.ContentsManager
import app.livetv.guide.SearchFragment
import app.sbox.leanback.catchontv.MainActivity
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.guide.ProgramUnlockCallback
import app.sbox.leanback.catchontv.guide.ProgramItemView
import app.sbox.leanback.catchontv.ui.RowBrowseFragment
import content.RecentHistory
import guide.ChannelListAdapter
import guide.ChannelRowHolder
import guide.ChannelUnlockCallback
import search.PinCodeDialogFragment
import files.FileUtils
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles popup menu clicks for four kinds of host. Each constructor sets kind, and
 * onMenuItemClick casts host and owner back to that constructor's types, so kind must always
 * match the constructor used.
 */
class MenuItemHandler : PopupMenu.OnMenuItemClickListener {
    private val host: Any
    private val owner: Any?
    private val payload: JSONObject
    private val kind: Int

    /**
     * For program cells in the guide; contentView must be a ProgramItemView, because every action
     * except watch now and unlock casts it when refreshing.
     */
    constructor(
        activity: PlayerActivity,
        contentView: View,
        channelData: JSONObject
    ) {
        kind = 0
        host = activity
        owner = contentView
        payload = channelData
    }

    /**
     * For channel rows; holder.fragment must be non-null by the time a click arrives.
     */
    constructor(
        activity: PlayerActivity,
        channelData: JSONObject,
        holder: ChannelRowHolder
    ) {
        kind = 1
        host = activity
        owner = holder
        payload = channelData
    }

    /**
     * For the history row on the main screen; payload is the recent item chosen.
     */
    constructor(
        activity: MainActivity,
        channelData: JSONObject,
        fragment: RowBrowseFragment.ContentRowsFragment
    ) {
        kind = 2
        host = activity
        owner = fragment
        payload = channelData
    }

    /**
     * For recent keywords in search; payload needs a "name" string for the single-keyword removal.
     */
    constructor(
        activity: MainActivity,
        channelData: JSONObject,
        fragment: SearchFragment
    ) {
        kind = 3
        host = activity
        owner = fragment
        payload = channelData
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (kind) {
            0 -> {
                val activity = host as PlayerActivity
                val contentView = owner as View
                // title!! throws if an item has no title.
                if (item.title!! == activity.resources.getString(R.string.watch_now)) {
                    // Delayed by 100 ms on the UI thread; this path returns straight away, without
                    // refreshing the cell.
                    contentView.postDelayed(
                        ChannelSwitchTask(payload, 1),
                        100L
                    )
                    return true
                } else if (item.title!! == activity.resources.getString(R.string.add_fav)) {
                    ContentsManager.getInstance().addFavorite(payload)
                } else if (item.title!! == activity.resources.getString(R.string.rm_fav)) {
                    ContentsManager.getInstance().removeFavorite(payload)
                } else if (item.title!! == activity.resources.getString(R.string.lock)) {
                    ContentsManager.getInstance().lockContent(payload)
                } else if (item.title!! == activity.resources.getString(R.string.unlock)) {
                    val fm = activity.supportFragmentManager
                    // Unlocking goes through the PIN dialog with a callback holding the payload
                    // and view, and this handler returns without refreshing.
                    PinCodeDialogFragment.PinGate.showIfRequired(
                        fm,
                        ProgramUnlockCallback(payload, contentView),
                        false
                    )
                    return true
                }
                // Favourite and lock changes, and any title not matched above, redraw the cell
                // with the timeline's current genre and window.
                val programItem = contentView as ProgramItemView
                val epgEntry = programItem.entry!!
                val guideTimeline = GuideTimeline.getInstance()
                programItem.setValues(
                    epgEntry,
                    guideTimeline.genreId,
                    guideTimeline.startMs,
                    guideTimeline.endMs,
                    ""
                )
                return true
            }
            1 -> {
                val activity = host as PlayerActivity
                val holder = owner as ChannelRowHolder
                if (item.title!! == activity.resources.getString(R.string.watch_now)) {
                    // Playback uses the global player activity rather than host, and throws if it
                    // is null. It then falls through to the grid refresh.
                    val playerActivity = SboxApplication.playerActivity!!
                    playerActivity.startPlayback(payload)
                    val fragment = holder.fragment!!
                    fragment.updateCurrentGroupId()
                    fragment.hide()
                } else if (item.title!! == activity.resources.getString(R.string.add_fav)) {
                    ContentsManager.getInstance().addFavorite(payload)
                } else if (item.title!! == activity.resources.getString(R.string.rm_fav)) {
                    ContentsManager.getInstance().removeFavorite(payload)
                } else if (item.title!! == activity.resources.getString(R.string.lock)) {
                    ContentsManager.getInstance().lockContent(payload)
                } else if (item.title!! == activity.resources.getString(R.string.unlock)) {
                    val fm = activity.supportFragmentManager
                    // As in the guide case, unlock leaves the grid untouched and returns.
                    PinCodeDialogFragment.PinGate.showIfRequired(fm, ChannelUnlockCallback(payload, holder), false)
                    return true
                }
                // Refresh the channel list
                val fragment = holder.fragment!!
                // Reached after watch now, the favourite and lock actions, and unmatched titles.
                val adapter = fragment.chGridView.adapter as ChannelListAdapter
                adapter.notifyDataSetChanged()
                return true
            }
            2 -> {
                val activity = host as MainActivity
                val fragment = owner as RowBrowseFragment.ContentRowsFragment
                // Any exception, such as a missing group, client or history row, is swallowed and
                // the click still returns true; by then the row may already be cleared but left in
                // rowsAdapter.
                try {
                    if (item.title!! == activity.resources.getString(R.string.delete)) {
                        ContentsManager.getInstance().removeRecentContents(payload)
                        val histRow = fragment.historyRow!!
                        val adapter = histRow.adapter as ArrayObjectAdapter
                        // The row is emptied first and then refilled from the source that matches
                        // this screen; returning after a refill keeps the row.
                        adapter.clear()
                        val type = fragment.contents.getString("type").lowercase()
                        // The home screen reads the full history from the "*hist" group; an empty
                        // group falls through and the row is removed.
                        if (type == "home") {
                            val fullHist = ChannelList.getInstance().groups["*hist"] as ArrayList<JSONObject>?
                            if (fullHist!!.isNotEmpty()) {
                                adapter.addAll(0, fullHist as Collection<JSONObject>?)
                                return true
                            }
                        } else {
                            // Without an xtKey on the screen contents, the row is left empty but
                            // kept.
                            if (!fragment.contents.has("xtKey")) {
                                return true
                            }
                            var xtKey = ""
                            try {
                                // A payload without xtKey uses "", so the client is looked up
                                // under that key.
                                if (!payload.isNull("xtKey")) {
                                    xtKey = payload.getString("xtKey")
                                }
                            } catch (ignored: Exception) {
                            }
                            // The client must exist and be a RecentHistory; otherwise the cast
                            // throws into the catch below.
                            val client = ContentsManager.getInstance().xtreamClients[xtKey] as RecentHistory
                            if (client.history.isNotEmpty()) {
                                adapter.addAll(0, client.history as Collection<JSONObject>?)
                                return true
                            }
                        }
                    } else if (item.title!! == activity.resources.getString(R.string.delete_all)) {
                        // The payload is copied through a JSON round trip, so adding rmAll does
                        // not change the caller's object.
                        val clone = JSONObject(payload.toString())
                        clone.put("rmAll", true)
                        ContentsManager.getInstance().removeRecentContents(clone)
                        val histRow = fragment.historyRow!!
                        val adapter = histRow.adapter as ArrayObjectAdapter
                        adapter.clear()
                    } else {
                        // Titles other than delete and delete all change nothing.
                        return true
                    }
                    // Reached when no history is left: the empty row leaves the screen, and
                    // historyRow is nulled so later code sees no row.
                    fragment.rowsAdapter.remove(fragment.historyRow)
                    fragment.historyRow = null
                } catch (ignored: Exception) {
                }
                return true
            }
            else -> {
                val activity = host as MainActivity
                val fragment = owner as SearchFragment
                if (item.title!! == activity.resources.getString(R.string.rm_keyword)) {
                    val instance = ContentsManager.getInstance()
                    val filesDir = SboxApplication.appContext.filesDir.absolutePath
                    val file = File("$filesDir/recentKeywords.dat")
                    val name = payload.getString("name")
                    val size = instance.recentKeywords.length()
                    // idx and i go up together, so found ends as the index of the first keyword
                    // whose name matches the payload, or −1.
                    var found = -1
                    var idx = 0
                    var i = 0
                    while (idx < size) {
                        if (instance.recentKeywords.getJSONObject(idx++).getString("name") == name) {
                            found = i
                            break
                        }
                        i++
                    }
                    if (found != -1) {
                        // JSONArray.remove(int) needs Android API level 19 or later.
                        instance.recentKeywords.remove(found)
                        try {
                            // A failed write is ignored, so the file can keep a keyword already
                            // removed in memory.
                            FileUtils.writeText(file, instance.recentKeywords.toString())
                        } catch (ignored: Exception) {
                        }
                    }
                } else {
                    if (item.title!! != activity.resources.getString(R.string.rm_all_keyword)) {
                        return true
                    }
                    val instance = ContentsManager.getInstance()
                    val filesDir = SboxApplication.appContext.filesDir.absolutePath
                    val file = File("$filesDir/recentKeywords.dat")
                    // Replacing the array clears every keyword, and the file is then written as an
                    // empty JSON array.
                    instance.recentKeywords = JSONArray()
                    try {
                        FileUtils.writeText(file, instance.recentKeywords.toString())
                    } catch (ignored: Exception) {
                    }
                }
                // The row is rebuilt from recentKeywords after either change, so it matches memory
                // even when the write failed.
                val recent = fragment.recentRow!!
                recent.clear()
                fragment.addRecentItems(recent, ContentsManager.getInstance().recentKeywords)
                return true
            }
        }
    }
}
