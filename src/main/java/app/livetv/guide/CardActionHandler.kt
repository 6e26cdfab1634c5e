/*
 * Routes clicks on the app's browse, detail and search cards according to the item's JSON fields.
 * Each public constructor ties one fragment type to a numeric kind, and onItemClicked switches on
 * that kind to cast target back to the right fragment. Each branch reads the clicked card's
 * JSONObject, chiefly its type, and then does one of four things: it starts PlayerActivity, adds a
 * detail or sub-browse fragment over R.id.main_frame, loads PlaylistManager, or toggles an
 * AlarmManager alarm and rebinds the card in place. Several branches also save the grid's layout
 * state and focused view into the owning fragment's savedState first.
 */
package app.livetv.guide

import android.content.Intent
import android.os.Handler
import android.os.Parcelable
import androidx.fragment.app.FragmentTransaction
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.manager.AlarmManager
import app.sbox.leanback.catchontv.ui.ContentsDetailFragment
import app.sbox.leanback.catchontv.ui.RowBrowseFragment
import app.sbox.leanback.catchontv.ui.SubRowBrowseFragment
import app.sbox.leanback.catchontv.ui.UrlListCoroutine
import rows.CardListRow
import com.synedor.leanback.cards.presenters.SboxEventBCardPresenter
import com.synedor.leanback.cards.presenters.SboxEventBSubCardPresenter
import com.synedor.leanback.cards.presenters.SboxIconCardPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.channels.ContentsManager
import app.channels.PlaylistManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * An OnItemViewClickedListener that handles item clicks for the browse, detail and search fragments.
 */
class CardActionHandler private constructor(
    // selects which kind of fragment target is
    @JvmField val kind: Int,
    @JvmField val target: Any
) : OnItemViewClickedListener {
    /**
     * Each constructor fixes kind so that onItemClicked can cast target safely: 0 is the detail
     * rows, 1 the RowBrowseFragment grid, 2 the RowBrowseFragment rows, 3 search, 4 the
     * SubRowBrowseFragment grid and 5 the SubRowBrowseFragment rows.
     */
    @Suppress("unused")
    constructor(target: ContentsDetailFragment.ContentRowsFragment) : this(0, target)
    @Suppress("unused")
    constructor(target: RowBrowseFragment.ContentGridFragment) : this(1, target)
    @Suppress("unused")
    constructor(target: RowBrowseFragment.ContentRowsFragment) : this(2, target)
    /**
     * Search is kind 3 even though its branch comes after kind 4 in the when; branch order in the
     * when does not affect dispatch.
     */
    @Suppress("unused")
    constructor(target: SearchFragment) : this(3, target)
    @Suppress("unused")
    constructor(target: SubRowBrowseFragment.ContentGridFragment) : this(4, target)
    /**
     * Kind 5 has no branch of its own in onItemClicked, so its clicks reach handleCardClick
     * through the else arm.
     */
    @Suppress("unused")
    constructor(target: SubRowBrowseFragment.ContentRowsFragment) : this(5, target)

    /**
     * Handles clicks for kind 5. The flow matches the kind 2 rows branch, except that a plain
     * folder is pushed onto the owning fragment's history instead of opening a new
     * SubRowBrowseFragment. The xtfolder, 19folder, 19Itv and cocoaevt cases are not recognised
     * here.
     */
    private fun handleCardClick(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        // The cast is valid only because onItemClicked calls this for kind 5 alone; any other
        // target would throw ClassCastException.
        val fragment = target as SubRowBrowseFragment.ContentRowsFragment
        val contents = item as JSONObject
        var parcelable: Parcelable? = null
        // If the grid has no layout manager, the !! throws and the catch swallows it, so
        // parcelable stays null and no scroll position is recorded.
        try {
            val lm: RecyclerView.LayoutManager? = fragment.verticalGridView.layoutManager
            parcelable = lm!!.onSaveInstanceState()
        }
        catch (e: Exception) {
        }
        // The layout manager, its saved parcelable and the focused view are stored together, and
        // only when the parcelable exists. Otherwise an empty object is stored, replacing any
        // earlier saved state.
        val savedState = JSONObject()
        if (parcelable != null) {
            savedState.put("layMgr", fragment.verticalGridView.layoutManager)
            savedState.put("parcelable", parcelable)
            savedState.put("view", fragment.activity!!.currentFocus)
        }
        // The state is assigned before the type is examined, so it is updated even for clicks that
        // only toggle an alarm.
        fragment.mFragment.savedState = savedState

        var rawType = ""
        try {
            if (!contents.isNull("type"))
                rawType = contents.getString("type")
        }
        catch (e: Exception) {
        }
        // The type is lowercased so that comparisons with lowercase literals match mixed-case
        // values; for example "Live" becomes "live". A missing or null type stays empty and falls
        // through to the addon check.
        val type = rawType.lowercase(Locale.getDefault())

        // A missing or non-boolean isSeries leaves false, so only an explicit true keeps a folder
        // from being treated as a plain folder.
        var isSeries = false
        try {
            isSeries = contents.getBoolean("isSeries")
        }
        catch (e: Exception) {
        }

        // A non-series folder does not open a new fragment; it is pushed onto the owning
        // fragment's history.
        if (isSeries == false && type == "folder") {
            val position = fragment.verticalGridView.selectedPosition
            val rowAdapter: ArrayObjectAdapter = (row as CardListRow).adapter as ArrayObjectAdapter
            val index = rowAdapter.indexOf(item)
            fragment.mFragment.pushHistory(contents)
        }
        else if (type == "live") {
            // A live channel is played by id alone; the player receives isLive plus chId rather
            // than the whole contents JSON.
            val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
            intent.putExtra("isLive", true)

            // A missing, null or unreadable id becomes an empty chId instead of aborting the
            // launch.
            val chId = try {
                if (!contents.isNull("id")) contents.getString("id") else ""
            } catch (e: Exception) {
                ""
            }
            intent.putExtra("chId", chId)
            fragment.startActivity(intent)
        }
        else if (type == "webcast") {
            // Webcasts pass the full item serialised as a string, because the extra carries text
            // rather than the JSONObject itself.
            val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
            intent.putExtra("contents", contents.toString())
            fragment.startActivity(intent)
        }
        else if (type == "event") {
            try {
                // The start time is compared with the current wall-clock time in milliseconds. A
                // missing or non-numeric startUtcMs reads as 0, which counts as no start time.
                var time = System.currentTimeMillis()
                var startTime = try {
                    contents.getLong("startUtcMs")
                }
                catch (e: Exception) {
                    0L
                }

                // For example, with now = 1000 and startUtcMs = 5000 the event is upcoming, so the
                // click toggles its alarm instead of playing. With startUtcMs = 0 or 900,
                // execution falls through to the player.
                if (startTime != 0L && time < startTime) {
                    if (AlarmManager.getInstance().hasAlarm(contents))
                        AlarmManager.getInstance().removeAlarm(contents)
                    else
                        AlarmManager.getInstance().addAlarm(contents)

                    // The card view is rebound from the same contents so that it reflects the
                    // alarm state just changed. The return stops the player from starting.
                    SboxEventBCardPresenter.bindCardContent(SboxApplication.appContext, contents, itemViewHolder!!.view as BaseCardView)
                    return
                }
            }
            catch (e: Exception) {
            }

            // Reached for past events, events with no start time, and any exception thrown while
            // toggling the alarm.
            val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
            intent.putExtra("contents", contents.toString())
            fragment.startActivity(intent)
        }
        else if (!contents.has("addon")) {
            // A deep copy made by round-tripping through a string, so the detail fragment can
            // change its JSON without touching the row's item.
            val copy = JSONObject(contents.toString())
            val newFragment =
                ContentsDetailFragment(
                    copy,
                    fragment.activity!!.currentFocus,
                    savedState
                )
            // The detail fragment is added over main_frame, not swapped in, so the browse fragment
            // underneath stays alive. The fragment's savedState is also passed to it.
            val transaction: FragmentTransaction =
                SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
            transaction.add(R.id.main_frame, newFragment)
            transaction.commit()
        }
        else {
            // The item carries an addon, so it is played through the playlist manager rather than
            // shown in a detail screen.
            val copy = JSONObject(contents.toString())
            try {
                if (contents.has("addon")) {
                    // Puts the original addon value back into the copy, replacing the reparsed
                    // one, so the copy holds the same addon object as the source item.
                    copy.put("addon", contents.get("addon"))
                }
            }
            catch (e: Exception) {
            }
            // The shared playlist singleton is cleared and its listener removed before setContent,
            // so nothing from a previous playback stays attached. PlayerActivity then reads it
            // because usePlayList is true.
            PlaylistManager.getInstance().clear()
            PlaylistManager.getInstance().listener = null
            PlaylistManager.getInstance().setContent(copy)

            val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
            intent.putExtra("usePlayList", true)
            fragment.startActivity(intent)
        }
    }//end of handleCardClick

    /**
     * Dispatches on kind. Every branch assumes item is a JSONObject and throws ClassCastException
     * otherwise. Most branches end by starting an activity or committing a fragment transaction; a
     * few only rebind the clicked card.
     */
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        when (kind) {
            0 -> {
                // Kind 0 covers the row fragment inside a ContentsDetailFragment. Its cards are
                // either action buttons (back, play all, favourite) or related items such as
                // episodes and movies.
                val fragment = target as ContentsDetailFragment.ContentRowsFragment
                val contents = item as JSONObject

                var parcelable: Parcelable? = null
                try {
                    val lm: RecyclerView.LayoutManager? = fragment.verticalGridView.layoutManager
                    parcelable = lm!!.onSaveInstanceState()
                }
                catch (e: Exception) {
                }

                val savedState = JSONObject()
                if (parcelable != null) {
                    savedState.put("layMgr", fragment.verticalGridView.layoutManager)
                    savedState.put("parcelable", parcelable)
                    savedState.put("view", fragment.activity!!.currentFocus)
                }
                // The state goes to the owning detail fragment, so navigating back can restore the
                // row position.
                fragment.owner.savedState = savedState

                // Unlike the other branches, this type is not lowercased, so "action" and
                // "xtEpisode" below must match case exactly.
                var type = ""
                try {
                    if (!contents.isNull("type"))
                        type = contents.getString("type")
                }
                catch (e: Exception) {
                }

                if (type == "action") {
                    // A missing id leaves cmd at 0, which matches no command, so the click does
                    // nothing and the branch returns.
                    var cmd = 0L
                    try {
                        cmd = contents.getLong("id")
                    }
                    catch (e: Exception) {
                    }

                    // Removes the owning detail fragment and moves focus back to the card that
                    // opened it. Focus is requested right after commit, which only schedules the
                    // removal.
                    if (cmd == 4L) { //back
                        val transaction: FragmentTransaction =
                            SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)

                        transaction.remove(fragment.owner)
                        transaction.commit()
                        // The anchor may be null, for example when no card view was supplied, and
                        // then no focus is requested.
                        val anchorView = fragment.cardView
                        anchorView?.requestFocus()
                    }
                    else if (cmd == 1L) { //play all
                        // The detail view is prepared before the playlist is replaced and the
                        // player is launched.
                        fragment.owner.detailView.prepareForPlayback()

                        // The flag is read from the detail fragment's own contents, not from the
                        // clicked action card.
                        val isCocoa = try {
                            fragment.contents.getBoolean("isCocoa")
                        }
                        catch (e: Exception) {
                            false
                        }

                        if (isCocoa) {
                            try {
                                PlaylistManager.getInstance().clear()
                                PlaylistManager.getInstance().listener = null
                                PlaylistManager.getInstance().setContent(fragment.contents)
                                val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                                intent.putExtra("usePlayList", true)
                                fragment.startActivity(intent)
                            }
                            catch (e: Exception) {
                            }
                        }
                        else {
                            // An action card may carry its own "contents" object to play. Without
                            // one, the detail fragment's contents becomes the playlist source.
                            val haveItem = contents.has("contents")
                            if (haveItem == false) {
                                PlaylistManager.getInstance().clear()
                                PlaylistManager.getInstance().listener = null
                                PlaylistManager.getInstance().setContent(fragment.contents)
                                val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                                intent.putExtra("usePlayList", true)
                                fragment.startActivity(intent)
                            }
                            else {
                                try {
                                    PlaylistManager.getInstance().clear()
                                    PlaylistManager.getInstance().listener = null
                                    // A null or missing "contents" value turns into a
                                    // NullPointerException at the !!. The surrounding catch then
                                    // skips both setContent and the player launch.
                                    PlaylistManager.getInstance().setContent(
                                        (try {
                                            if (!contents.isNull("contents")) contents.getJSONObject("contents") else null
                                        }
                                        catch (e: Exception) {
                                            null
                                        })!!
                                    )
                                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                                    intent.putExtra("usePlayList", true)
                                    fragment.startActivity(intent)

                                }
                                catch (e: Exception) {
                                }
                            }
                        }
                    }
                    else if (cmd == 2L) {
                        // After adding the favourite, the same card is rewritten in place to
                        // become a remove button (id 3). The next click therefore takes the cmd ==
                        // 3 path, which flips it back to id 2.
                        ContentsManager.getInstance().addFavorite(fragment.contents)
                        contents.put("id", 3L)
                        contents.put("name", fragment.getString(R.string.rm_fav))
                        contents.put("resId", R.drawable.ic_baseline_favorite_border_w)
                        SboxIconCardPresenter.populateCard(SboxApplication.appContext, contents, itemViewHolder!!.view as BaseCardView)
                    }
                    else if (cmd == 3L) {
                        ContentsManager.getInstance().removeFavorite(fragment.contents)
                        contents.put("id", 2L)
                        contents.put("name", fragment.getString(R.string.add_fav))
                        contents.put("resId", R.drawable.ic_baseline_favorite_w)
                        SboxIconCardPresenter.populateCard(SboxApplication.appContext, contents, itemViewHolder!!.view as BaseCardView)
                    }
                    // Action cards never fall through to the playback logic below, whatever cmd
                    // was.
                    return
                }

                // This requires the row to be a CardListRow backed by an ArrayObjectAdapter; other
                // row types throw at the cast.
                val rowAdapter: ArrayObjectAdapter = (row as CardListRow).adapter as ArrayObjectAdapter
                val index = rowAdapter.indexOf(item)
                // The playlist's adapter link is cleared for every non-action click. It is set
                // again only in the xtEpisode path.
                PlaylistManager.getInstance().adapter = null

                type = if (!contents.isNull("type")) contents.getString("type") else ""
                // The playlist is built from every card in the row, starting at the clicked one.
                // For example, a row of 5 episodes clicked on the third gives a 5-item playList
                // with currentIndex 2.
                if (type == "xtEpisode") {
                    fragment.owner.detailView.prepareForPlayback()
                    PlaylistManager.getInstance().clear()
                    PlaylistManager.getInstance().listener = null

                    // the playlist holds every item of the clicked row
                    val array = JSONArray()
                    val count = rowAdapter.size()
                    for (i in 0 until count) {
                        array.put(rowAdapter.get(i) as JSONObject)
                    }
                    val playlist = PlaylistManager.getInstance()
                    playlist.playList = array
                    playlist.currentIndex = index
                    // Keeping the row adapter lets the playlist refer back to the row it was built
                    // from.
                    PlaylistManager.getInstance().adapter = rowAdapter

                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("usePlayList", true)
                    fragment.startActivity(intent)
                }
                else if (type.contains("xtMovie", ignoreCase = true)) {
                    // A movie does not open a new screen. The owning detail fragment is repointed
                    // at the movie, and its content rows are rebuilt and swapped in below the
                    // detail view.
                    val owner = fragment.owner
                    owner.pendingContents = contents
                    owner.detailView.setContents(owner.pendingContents)
                    owner.contentRows = ContentsDetailFragment.ContentRowsFragment(owner, owner.cardView, owner.pendingContents)
                    // This uses the framework fragmentManager and android.app.FragmentTransaction,
                    // not the support manager used elsewhere in this class, to replace the rows
                    // container.
                    val transaction: android.app.FragmentTransaction =
                        SboxApplication.mainActivity!!.fragmentManager.beginTransaction()
                    transaction.replace(R.id.contentsDetailFragmentLay, owner.contentRows!!)
                    transaction.commit()
                    return
                }

                // A missing or non-boolean isEp counts as false, and the click then has no effect.
                val isEp = try {
                    contents.getBoolean("isEp")
                }
                catch (e: Exception) {
                    false
                }
                if (isEp) {
                    val list = ArrayList<JSONObject>()

                    val url = try {
                        if (!contents.isNull("url")) contents.getString("url") else ""
                    }
                    catch (e: Exception) {
                        ""
                    }
                    // The URL list is filled by UrlListCoroutine on the main dispatcher; the list
                    // starts empty and is handed to it with the fragment. An unreadable url
                    // becomes the empty string.
                    CoroutineScope(Dispatchers.Main).launch {
                        UrlListCoroutine(url, list, fragment)(this)
                    }
                }
            }

            1 -> {
                // Kind 1 is the RowBrowseFragment grid. No layout parcelable is saved here, only
                // the focused view.
                val fragment = target as RowBrowseFragment.ContentGridFragment
                val contents = item as JSONObject

                // Only the focused view is recorded, and this state is not passed to the detail
                // fragment opened below, which receives null.
                val savedState = JSONObject()
                savedState.put("view", fragment.activity!!.currentFocus)
                fragment.owner.savedState = savedState

                var rawType = ""
                try {
                    if (!contents.isNull("type"))
                        rawType = contents.getString("type")
                }
                catch (e: Exception) {
                }
                val type = rawType.lowercase(Locale.getDefault())

                var isSeries = false
                try {
                    isSeries = contents.getBoolean("isSeries")
                }
                catch (e: Exception) {
                }

                // Live and webcast are checked before the folder test, so a live item with
                // isSeries false still plays.
                if (type == "live") {
                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("isLive", true)

                    val chId = try {
                        if (!contents.isNull("id")) contents.getString("id") else ""
                    } catch (e: Exception) {
                        ""
                    }
                    intent.putExtra("chId", chId)
                    fragment.startActivity(intent)
                }
                else if (type == "webcast") {
                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("contents", contents.toString())
                    fragment.startActivity(intent)
                }
                else if (isSeries == false && type == "folder") {
                    // A non-series folder opens a new SubRowBrowseFragment over main_frame. It is
                    // given the focused view so that focus can return to it.
                    val newFragment: SubRowBrowseFragment =
                        SubRowBrowseFragment(
                            contents,
                            fragment.activity!!.currentFocus
                        )
                    val transaction: FragmentTransaction =
                        SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    transaction.add(R.id.main_frame, newFragment)
                    transaction.commit()
                }
                else {
                    // Everything else, series folders included, opens a detail screen on a copy of
                    // the item.
                    val copy = JSONObject(contents.toString())
                    val newFragment: ContentsDetailFragment =
                        ContentsDetailFragment(
                            copy,
                            fragment.activity!!.currentFocus,
                            null
                        )
                    val transaction: FragmentTransaction =
                        SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    transaction.add(R.id.main_frame, newFragment)
                    transaction.commit()
                }
            }

            2 -> {
                // Kind 2 is the RowBrowseFragment rows view. It covers the most types: live,
                // webcast and 19Itv, event, cocoaevt, the folder variants, detail, and addon
                // playback.
                val fragment = target as RowBrowseFragment.ContentRowsFragment
                val contents = item as JSONObject
                var parcelable: Parcelable? = null
                try {
                    val lm: RecyclerView.LayoutManager? = fragment.verticalGridView.layoutManager
                    parcelable = lm!!.onSaveInstanceState()
                }
                catch (e: Exception) {
                }

                val savedState = JSONObject()
                if (parcelable != null) {
                    savedState.put("layMgr", fragment.verticalGridView.layoutManager)
                    savedState.put("parcelable", parcelable)
                    savedState.put("view", fragment.activity!!.currentFocus)
                }
                fragment.owner.savedState = savedState

                var rawType = ""
                try {
                    if (!contents.isNull("type"))
                        rawType = contents.getString("type")
                }
                catch (e: Exception) {
                }
                // The Kotlin lowercase() with no argument does not depend on the device locale.
                // The later contains checks ignore case anyway.
                val type = rawType.lowercase()

                var isSeries = false
                try {
                    isSeries = contents.getBoolean("isSeries")
                }
                catch (e: Exception) {
                }

                if (type == "live") {
                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("isLive", true)

                    val chId = try {
                        if (!contents.isNull("id")) contents.getString("id") else ""
                    } catch (e: Exception) {
                        ""
                    }
                    intent.putExtra("chId", chId)
                    fragment.startActivity(intent)
                }
                else if (type == "webcast" || type.contains("19Itv", ignoreCase = true)) {
                    // Any type containing 19Itv is played directly like a webcast, with the whole
                    // item passed as a string.
                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("contents", contents.toString())
                    fragment.startActivity(intent)
                }
                else if (type == "event") {
                    // This works like handleCardClick's event case: an upcoming start toggles the
                    // alarm and rebinds the card; otherwise, or on error, the item plays.
                    try {
                        var time = System.currentTimeMillis()
                        var startTime = try {
                            contents.getLong("startUtcMs")
                        }
                        catch (e: Exception) {
                            0L
                        }

                        if (startTime != 0L && time < startTime) {
                            if (AlarmManager.getInstance().hasAlarm(contents))
                                AlarmManager.getInstance().removeAlarm(contents)
                            else
                                AlarmManager.getInstance().addAlarm(contents)

                            SboxEventBCardPresenter.bindCardContent(SboxApplication.appContext, contents, itemViewHolder!!.view as BaseCardView)
                            return
                        }
                    }
                    catch (e: Exception) {
                    }

                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("contents", contents.toString())
                    fragment.startActivity(intent)
                }
                else if (type == "cocoaevt") {
                    // First pass: an upcoming event that already has an alarm only loses it, and
                    // the method returns without looking at urls.
                    try {
                        var time = System.currentTimeMillis()
                        var startTime = try {
                            contents.getLong("startUtcMs")
                        }
                        catch (e: Exception) {
                            0L
                        }

                        // clicking an upcoming event that already has an alarm only cancels the alarm
                        if (startTime != 0L && time < startTime) {
                            if (AlarmManager.getInstance().hasAlarm(contents)) {
                                AlarmManager.getInstance().removeAlarm(contents)
                                SboxEventBCardPresenter.bindCardContent(SboxApplication.appContext, contents, itemViewHolder!!.view as BaseCardView)
                                return
                            }
                        }

                        // getJSONArray throws when urls is missing, so execution goes to the catch
                        // below and returns without playing. An empty array also returns.
                        val urls = contents.getJSONArray("urls")
                        if (urls == null || urls.length() == 0)
                            return

                        // With exactly one entry, its url is copied into contents.url before the
                        // alarm check and the player launch.
                        if (urls.length() == 1) {
                            contents.put("url", urls.getJSONObject(0).getString("url"))
                        }
                        else if (urls.length() > 1) {
                            // With two or more urls the user chooses from a menu anchored on the
                            // focused view, and nothing else happens here.
                            fragment.showUrlMenu(contents, SboxApplication.mainActivity!!.currentFocus!!)
                            return
                        }
                    }
                    catch (e: Exception) {
                        // Any failure in URL selection, including a missing currentFocus, ends the
                        // click silently.
                        return
                    }

                    // Second pass: for an upcoming event with one url, the first pass has already
                    // returned whenever hasAlarm was true for this object, so this toggle normally
                    // adds an alarm. Past events go on to the player.
                    try {
                        var time = System.currentTimeMillis()
                        var startTime = try {
                            contents.getLong("startUtcMs")
                        }
                        catch (e: Exception) {
                            0L
                        }

                        if (startTime != 0L && time < startTime) {
                            if (AlarmManager.getInstance().hasAlarm(contents))
                                AlarmManager.getInstance().removeAlarm(contents)
                            else
                                AlarmManager.getInstance().addAlarm(contents)

                            SboxEventBCardPresenter.bindCardContent(SboxApplication.appContext, contents, itemViewHolder!!.view as BaseCardView)
                            return
                        }
                    }
                    catch (e: Exception) {
                    }

                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("contents", contents.toString())
                    fragment.startActivity(intent)
                }
                else if (isSeries == false && type == "folder" || type.contains("xtfolder", ignoreCase = true) || type.contains("19folder", ignoreCase = true)) {
                    // The && binds tighter than ||, so an xtfolder or 19folder type opens as a
                    // sub-browse even when isSeries is true. Only the plain "folder" needs
                    // isSeries false. isLoading is reset on the item first.
                    contents.put("isLoading", false)
                    val newFragment: SubRowBrowseFragment =
                        SubRowBrowseFragment(
                            contents,
                            fragment.activity!!.currentFocus
                        )

                    val transaction: FragmentTransaction =
                        SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    transaction.add(R.id.main_frame, newFragment)
                    transaction.commit()
                }
                else if (!contents.has("addon")) {
                    // Unlike kind 1, the detail fragment receives the saved layout state so that
                    // the rows can be restored later.
                    val copy = JSONObject(contents.toString())
                    val newFragment: ContentsDetailFragment =
                        ContentsDetailFragment (
                            copy,
                            fragment.activity!!.currentFocus,
                            savedState
                        )
                    val transaction: FragmentTransaction =
                        SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    transaction.add(R.id.main_frame, newFragment)
                    transaction.commit()
                }
                else {
                    // The addon path matches handleCardClick: a string copy with the original
                    // addon value put back, then playback through a freshly cleared playlist.
                    val copy = JSONObject(contents.toString())
                    try {
                        if (contents.has("addon")) {
                            copy.put("addon", contents.get("addon"))
                        }
                    }
                    catch (e: Exception) {
                    }
                    PlaylistManager.getInstance().clear()
                    PlaylistManager.getInstance().listener = null
                    PlaylistManager.getInstance().setContent(copy)

                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("usePlayList", true)
                    fragment.startActivity(intent)
                }
            }

            4 -> {
                // Kind 4 is the SubRowBrowseFragment grid. Folders navigate within the same
                // fragment through its history instead of opening a new one.
                val fragment = target as SubRowBrowseFragment.ContentGridFragment
                val contents = item as JSONObject

                // As in kind 1, only the focused view is stored, this time on the sub-browse
                // fragment's mFragment.
                val savedState = JSONObject()
                savedState.put("view", fragment.activity!!.currentFocus)
                fragment.mFragment.savedState = savedState

                var rawType = ""
                try {
                    if (!contents.isNull("type"))
                        rawType = contents.getString("type")
                }
                catch (e: Exception) {
                }
                val type = rawType.lowercase()

                var isSeries = false
                try {
                    isSeries = contents.getBoolean("isSeries")
                }
                catch (e: Exception) {
                }

                // Pushing onto history lets the sub-browse show the folder's children in place.
                if (isSeries == false && type == "folder") {
                    fragment.mFragment.pushHistory(contents)
                }
                else {
                    // Unlike the other kinds, live returns explicitly because the remaining checks
                    // follow as separate statements rather than an else-if chain.
                    if (type == "live") {
                        val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                        intent.putExtra("isLive", true)

                        val chId = try {
                            if (!contents.isNull("id")) contents.getString("id") else ""
                        } catch (e: Exception) {
                            ""
                        }
                        intent.putExtra("chId", chId)
                        fragment.startActivity(intent)
                        return
                    }

                    // This has no separate event case, so a plain "event" type is handled by the
                    // detail-fragment else arm.
                    if (type == "webcast" || type.contains("19Itv", ignoreCase = true)) {
                        val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                        intent.putExtra("contents", contents.toString())
                        fragment.startActivity(intent)
                    }
                    else if (type == "cocoaevt") {
                        // The same two-pass cocoaevt flow as kind 2, but cards are rebound with
                        // the sub-card presenter, and the main browse's rows are also refreshed.
                        try {
                            var time = System.currentTimeMillis()
                            var startTime = try {
                                contents.getLong("startUtcMs")
                            }
                            catch (e: Exception) {
                                0L
                            }

                            // clicking an upcoming event that already has an alarm only cancels the alarm
                            if (startTime != 0L && time < startTime) {
                                if (AlarmManager.getInstance().hasAlarm(contents)) {
                                    AlarmManager.getInstance().removeAlarm(contents)
                                    SboxEventBSubCardPresenter.bindCardContent(SboxApplication.appContext, contents, itemViewHolder!!.view as BaseCardView)
                                    // A change to an alarm made here also redraws the main
                                    // RowBrowseFragment's rows, so that copies of the event shown
                                    // there pick up the new state. Here a null in the chain throws
                                    // into the outer catch, which returns.
                                    val currentFragment = SboxApplication.mainActivity!!.mainFragment!!.rowBrowseFragment!!.currentFragment
                                    if (currentFragment is RowBrowseFragment.ContentRowsFragment) {
                                        currentFragment.verticalGridView.adapter!!.notifyDataSetChanged()
                                    }
                                    return
                                }
                            }

                            // A missing urls array throws into the catch below and ends the click.
                            // An empty one returns directly.
                            val urls = contents.getJSONArray("urls")
                            if (urls == null || urls.length() == 0)
                                return

                            if (urls.length() == 1) {
                                contents.put("url", urls.getJSONObject(0).getString("url"))
                            }
                            else if (urls.length() > 1) {
                                fragment.showUrlMenu(contents, SboxApplication.mainActivity!!.currentFocus!!)
                                return
                            }
                        }
                        catch (e: Exception) {
                            return
                        }

                        // Reaching an upcoming start here means the first pass found no alarm to
                        // cancel, so this toggle normally adds one and then rebinds the card.
                        try {
                            var time = System.currentTimeMillis()
                            var startTime = try {
                                contents.getLong("startUtcMs")
                            }
                            catch (e: Exception) {
                                0L
                            }

                            if (startTime != 0L && time < startTime) {
                                if (AlarmManager.getInstance().hasAlarm(contents)) {
                                    AlarmManager.getInstance().removeAlarm(contents)
                                }
                                else {
                                    AlarmManager.getInstance().addAlarm(contents)
                                }
                                SboxEventBSubCardPresenter.bindCardContent(SboxApplication.appContext, contents, itemViewHolder!!.view as BaseCardView)
                                // The refresh of the main rows has its own try, so a missing main
                                // fragment does not undo the alarm change or cause playback.
                                try {
                                    val currentFragment = SboxApplication.mainActivity!!.mainFragment!!.rowBrowseFragment!!.currentFragment
                                    if (currentFragment is RowBrowseFragment.ContentRowsFragment) {
                                        currentFragment.verticalGridView.adapter!!.notifyDataSetChanged()
                                    }
                                }
                                catch (e: Exception) {
                                }
                                return
                            }
                        }
                        catch (e: Exception) {
                        }

                        // Past events, events with no start time, and events whose alarm handling
                        // threw are played with their contents.
                        val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                        intent.putExtra("contents", contents.toString())
                        fragment.startActivity(intent)
                    }
                    else {
                        // Any other type opens a detail screen with no saved state.
                        val copy = JSONObject(contents.toString())
                        val newFragment: ContentsDetailFragment =
                            ContentsDetailFragment(copy, fragment.activity!!.currentFocus, null)
                        // The sub-browse grid keeps a reference to the detail fragment it opened.
                        fragment.detailFragment = newFragment
                        val transaction: FragmentTransaction =
                            SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                        transaction.add(R.id.main_frame, newFragment)
                        transaction.commit()
                    }
                }
            }

            3 -> {
                // Kind 3 is search. Results are read from resultsFragment's grid, and a keyword
                // card reruns the query instead of opening anything.
                val fragment = target as SearchFragment

                val contents = item as JSONObject
                var rawType = ""
                try {
                    if (!contents.isNull("type"))
                        rawType = contents.getString("type")
                }
                catch (e: Exception) {
                }
                val type = rawType.lowercase(Locale.getDefault())
                // The layout state is captured up front but used only in the detail-screen path
                // below. A null resultsFragment or layout manager leaves it null.
                var parcelable: Parcelable? = null
                try {
                    val lm: RecyclerView.LayoutManager? = fragment.resultsFragment!!.verticalGridView.layoutManager
                    parcelable = lm!!.onSaveInstanceState()
                }
                catch (e: Exception) {
                }

                // A keyword card's name becomes the new query text, as if it had been typed.
                if (type == "keyword") {
                    val title = contents.getString("name")
                    fragment.onQueryTextChange(title)
                    // Focus is moved 200 ms later on the Handler of the current thread, giving the
                    // new results time to appear.
                    Handler().postDelayed(DelayedFocusRunnable(fragment, 1), 200)
                }
                else if (type == "live") {
                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("isLive", true)

                    val chId = try {
                        if (!contents.isNull("id")) contents.getString("id") else ""
                    } catch (e: Exception) {
                        ""
                    }
                    intent.putExtra("chId", chId)
                    fragment.startActivity(intent)
                }
                else if (type == "webcast" || type == "event") {
                    // Search plays events directly, with no check of their start time and no alarm
                    // toggle, unlike the browse fragments.
                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("contents", contents.toString())
                    fragment.startActivity(intent)
                }
                else if (!contents.has("addon")) {
                    // This saved state holds only the layout manager and parcelable, not the
                    // focused view; the focused view is passed to the constructor separately.
                    val savedState = JSONObject()
                    if (parcelable != null) {
                        savedState.put("layMgr", fragment.resultsFragment!!.verticalGridView.layoutManager)
                        savedState.put("parcelable", parcelable)
                    }
                    val copy = JSONObject(contents.toString())
                    val newFragment: ContentsDetailFragment =
                        ContentsDetailFragment(
                            copy,
                            fragment.requireActivity().currentFocus,
                            savedState
                        )
                    // For movies and series the search fragment keeps the detail screen and
                    // registers for content refreshes. For any other type it clears the reference
                    // and unregisters, so only the latest detail screen of these types is tracked.
                    if (type.contains("xtMovie", ignoreCase = true) || type.contains("xtSeries", ignoreCase = true)) {
                        fragment.detailFragment = newFragment
                        ContentsManager.getInstance().addRefreshListener(fragment)
                    }
                    else {
                        fragment.detailFragment = null
                        ContentsManager.getInstance().removeRefreshListener(fragment)
                    }

                    // The detail screen is added on top of the search screen, not swapped in, so
                    // search stays in place below it.
                    val transaction: FragmentTransaction =
                        SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    transaction.add(R.id.main_frame, newFragment)
                    transaction.commit()
                }
                else {
                    // Addon results are played through PlaylistManager just like the browse
                    // fragments' addon path.
                    val copy = JSONObject(contents.toString())
                    try {
                        if (contents.has("addon")) {
                            copy.put("addon", contents.get("addon"))
                        }
                    }
                    catch (e: Exception) {
                    }
                    PlaylistManager.getInstance().clear()
                    PlaylistManager.getInstance().listener = null
                    PlaylistManager.getInstance().setContent(copy)

                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("usePlayList", true)
                    fragment.startActivity(intent)
                }
            }

            else -> handleCardClick(itemViewHolder, item, rowViewHolder, row)
        }
    }

}
