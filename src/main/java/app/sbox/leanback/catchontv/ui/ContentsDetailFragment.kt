/*
 * Builds a TV details screen for one content item held as a JSONObject. The outer fragment
 * inflates a layout, shows the item in an SboxDetailsView, and places a nested ContentRowsFragment
 * into the layout's container. The nested fragment builds an action row from the item's type and
 * flags, then starts coroutines that load the rest of the rows. The outer fragment is in the main
 * activity's keyListeners only between onResume and onPause, and it removes itself when BACK is
 * released. The nested fragment's onKey keeps focus inside the rows and switches what the owner's
 * detailView shows as focus moves.
 */
package app.sbox.leanback.catchontv.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.recyclerview.widget.RecyclerView

import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.widget.SboxDetailsView

import presenters.KeywordCardPresenter

import rows.CardListRow
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter

import app.channels.ContentsManager

import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import app.livetv.guide.CardActionHandler

import org.json.JSONObject

import rows.CardRowPresenter

import j2.JsonUtils

/**
 * Holds the item JSON and the caller's card view, and owns detailView, which the nested rows
 * fragment updates through its owner reference. detailView is lateinit, so onCreateView must run
 * before any nested key handling reaches it.
 */
class ContentsDetailFragment : Fragment, View.OnKeyListener, OnItemViewSelectedListener {

    /**
     * This is the view passed to the constructor. onStart casts it to BaseCardView to fill it in
     * again, and it is handed on to ContentRowsFragment.
     */
    var cardView: View?
    var contents: JSONObject
    /**
     * onCreateView sets this to contents. onResume falls back to it when the focused row is not an
     * episode row.
     */
    var pendingContents: JSONObject = JSONObject()
    var contentRows: ContentRowsFragment? = null
    lateinit var detailView: SboxDetailsView
    /**
     * onStop reads the raw objects stored under "layMgr", "parcelable" and "view", then replaces
     * this with an empty object. Each saved state is therefore applied at most once.
     */
    var savedState = JSONObject()

    /**
     * Only mContents and view are kept.
     */
    constructor(mContents: JSONObject, view: View?, extra: JSONObject?) : super() {
        contents = mContents
        cardView = view
    }

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val root = inflater.inflate(
            R.layout.contents_detail_fragment,
            container,
            false
        )

        // keep the content
        pendingContents = contents

        // setup the detail view
        detailView = root.findViewById(R.id.contentsDetailView)
        detailView.setViewType(1)
        // The details view gets the item before the rows fragment exists. That way it shows
        // something while the rows are still loading.
        detailView.setContents(contents)

        // setup the rows view
        contentRows = ContentRowsFragment(this, cardView, contents)

        // RowsFragment is a platform android.app.Fragment, so it must go through the activity's
        // framework fragmentManager, not supportFragmentManager. commit() is asynchronous, but
        // contentRows is already non-null once this method returns, and onResume relies on that.
        SboxApplication.mainActivity!!.fragmentManager.beginTransaction().replace(
            R.id.contentsDetailFragmentLay,
            contentRows!!
        ).commit()

        return root
    }

    override fun onStart() {

        try {

            // getString throws if "type" is missing. The catch then skips the card update without
            // affecting onStart.
            val type = contents.getString("type")
            if (type.equals("xtMovie", true) || type.equals(
                    "xtSeries",
                    true
                )
            ) {
                // Only xtMovie and xtSeries items, matched ignoring case, fill the card again. If
                // cardView is null or is not a BaseCardView, the cast throws, the catch swallows
                // it, and no card is updated.
                SboxPosterCardPresenter.populateCard(
                    SboxApplication.appContext,
                    contents,
                    cardView as BaseCardView
                )
            }
        } catch (_: Exception) {
        }

        super.onStart()
    }

    override fun onStop() {

        super.onStop()

        try {

            // JSONObject.get throws when a key is absent, and the cast throws on a wrong type.
            // Either way the catch skips only this restore step, because focus is tried separately
            // below.
            val layMgr = savedState.get("layMgr") as RecyclerView.LayoutManager
            val parcelable = savedState.get("parcelable") as Parcelable
            layMgr.onRestoreInstanceState(parcelable)
        } catch (_: Exception) {
        }

        try {

            // This has its own try, so focus is still requested even when the layout-manager
            // restore failed.
            val view = savedState.get("view") as View
            view.requestFocus()
        } catch (_: Exception) {
        }

        savedState = JSONObject()
    }

    override fun onResume() {
        super.onResume()

        try {

            // The resumed contents are chosen as follows. If a card has focus and the selected
            // row's extra "type" is xtEpisode, that row's extra is used. In every other case
            // pendingContents is used. For example, with focus on a card in the action row, whose
            // extra type is "action", detailView resumes with pendingContents.
            var resumeContents: JSONObject
            if (requireActivity().currentFocus is BaseCardView) {

                val focusedCard = requireActivity().currentFocus as BaseCardView
                // If contentRows is null, the selected row is not a CardListRow, extra is null, or
                // "type" is missing, this throws. Control then jumps to the catch and
                // detailView.resume is not called at all.
                val row = contentRows!!.rowsAdapter.get(contentRows!!.selectedPosition) as CardListRow
                val extra = row.extra!!
                val type = extra.getString("type")!!
                if (type.equals("xtEpisode", true)) {

                    resumeContents = row.extra!!
                    detailView.resume(resumeContents)
                } else {

                    resumeContents = pendingContents
                    detailView.resume(resumeContents)
                }
            } else {

                resumeContents = pendingContents
                detailView.resume(resumeContents)
            }
        } catch (_: Exception) {
        }

        // This sits outside the try, so the listener is always registered. onPause removes it,
        // keeping at most one registration per resume.
        val activity = SboxApplication.mainActivity!!
        activity.keyListeners.add(this)
    }

    override fun onPause() {

        // Unregistering first stops keys from reaching this fragment while it pauses.
        // setBusyVisible(false) clears the busy indicator that ContentRowsFragment turns on for
        // "dynamic" items.
        val activity = SboxApplication.mainActivity!!
        activity.keyListeners.remove(this)
        detailView.pause()

        super.onPause()

        SboxApplication.mainActivity!!.setBusyVisible(false)
    }

    /**
     * event!! throws if the event is null. Only BACK is handled. It returns true on both down and
     * up so the activity does not treat it as its own back press. All other keys return false.
     */
    public override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {

        var ret = false

        if (event!!.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {

                KeyEvent.KEYCODE_BACK -> {
                    ret = true
                }
            }
        } else if (event.action == KeyEvent.ACTION_UP) {
            when (keyCode) {

                KeyEvent.KEYCODE_BACK -> {

                    val activity = SboxApplication.mainActivity!!
                    // Removal goes through supportFragmentManager, with slide animations for
                    // entering and leaving.
                    val fragmentManager = activity.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                    fragmentTransaction.remove(this).commit()
                    ret = true
                }
            }
        }

        return ret
    }

    /**
     * A leanback rows fragment whose rows live in rowsAdapter. For non-dynamic items, onCreate
     * appends one action row and then starts a loader for movie URLs or series data. For "dynamic"
     * items it launches createDynamicRows instead.
     */
    @SuppressLint("ValidFragment")
    class ContentRowsFragment(
        val owner: ContentsDetailFragment,
        val cardView: View?,
        val contents: JSONObject
    ) : RowsFragment(), CoroutineScope, View.OnKeyListener {

        /**
         * Created in onCreate and cancelled in onDestroy. coroutineContext reads it, so launch on
         * this scope before onCreate would hit an uninitialized lateinit. Only coroutines launched
         * on this scope are cancelled with it. The loaders started through
         * CoroutineScope(Dispatchers.Main) have their own scope.
         */
        private lateinit var job: Job
        /**
         * The outer fragment's onResume reads rows from here by selectedPosition and expects
         * CardListRow entries. Each row's adapter is expected to hold JSONObject items.
         */
        val rowsAdapter = ArrayObjectAdapter(CardRowPresenter())
        var actionAdapter: ArrayObjectAdapter? = null

        init {
            // The adapter and click listener are set in init, so they are already in place before
            // onCreate builds any row.
            adapter = rowsAdapter
            setOnItemViewClickedListener(CardActionHandler(this))
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            job = Job()

            val type = contents.getString("type")
            // "dynamic" is matched exactly and is case-sensitive, while the other type checks
            // ignore case. The busy indicator turned on here is turned off in the owner's onPause.
            if (type == "dynamic") {

                SboxApplication.mainActivity!!.setBusyVisible(true)
                launch {
                    createDynamicRows(this@ContentRowsFragment)
                }
            } else {

                // Add action rows
                var isSeries = false
                try {
                    // A missing or non-boolean "isSeries" leaves this false. An xtSeries type
                    // forces it to true either way.
                    isSeries = contents.getBoolean("isSeries")
                } catch (e: Exception) {
                }

                if (type.equals("xtSeries", true)) {
                    isSeries = true
                }

                val actions: MutableList<JSONObject> = ArrayList()
                var isCocoa = false
                try {

                    // A missing flag counts as false, so the type-based branch below is used.
                    isCocoa = contents.getBoolean("isCocoa")
                } catch (e: Exception) {
                }
                // Traces of the resulting ids: an xtMovie not in favorites gives [1, 2]. An
                // xtSeries already in favorites gives [3, 4]. A 19Vod item gives [1]. An isCocoa
                // item gives [1], plus 4 if it is a series. A non-cocoa item of any other type
                // gets no type-based action, so its list is empty unless it is a series.
                if (!isCocoa) {

                    if (type.equals("xtMovie", true)) {

                        val actionObj = JsonUtils.singleJson(
                            "type",
                            "action"
                        )
                        actionObj.put("id", 1L) // Watch Now
                        actionObj.put("name", getString(R.string.watch_now))
                        actionObj.put("resId", R.drawable.ic_baseline_play_arrow_w)
                        actions.add(actionObj)

                        val favoriteAction = JSONObject()
                        favoriteAction.put("type", "action")
                        val cm = ContentsManager.getInstance()
                        // Favorite state is read once while the row is built. The choice between
                        // id 2 and id 3 is not recomputed in this file afterwards.
                        if (!cm.isFavorite(contents)) {
                            favoriteAction.put("id", 2L) // Add To Fav
                            favoriteAction.put("name", getString(R.string.add_fav))
                            favoriteAction.put(
                                "resId",
                                R.drawable.ic_baseline_favorite_w
                            )
                        } else {
                            favoriteAction.put("id", 3L) // Remove From Fav
                            favoriteAction.put("name", getString(R.string.rm_fav))
                            favoriteAction.put(
                                "resId",
                                R.drawable.ic_baseline_favorite_border_w
                            )
                        }
                        actions.add(favoriteAction)
                    } else if (type.equals("xtSeries", true)) {

                        val actionObj = JsonUtils.singleJson(
                            "type",
                            "action"
                        )

                        val cm = ContentsManager.getInstance()
                        if (!cm.isFavorite(contents)) {
                            actionObj.put("id", 2L) // Add To Fav
                            actionObj.put("name", getString(R.string.add_fav))
                            actionObj.put(
                                "resId",
                                R.drawable.ic_baseline_favorite_w
                            )
                        } else {
                            actionObj.put("id", 3L) // Remove From Fav
                            actionObj.put("name", getString(R.string.rm_fav))
                            actionObj.put(
                                "resId",
                                R.drawable.ic_baseline_favorite_border_w
                            )
                        }
                        actions.add(actionObj)
                    } else if (type.equals("19Vod", true)) {

                        val actionObj = JsonUtils.singleJson(
                            "type",
                            "action"
                        )

                        actionObj.put("id", 1L)
                        actionObj.put("name", getString(R.string.watch_now))
                        actionObj.put("resId", R.drawable.ic_baseline_play_arrow_w)
                        actions.add(actionObj)
                    }
                } else {

                    val actionObj = JsonUtils.singleJson(
                        "type",
                        "action"
                    )
                    actionObj.put("id", 1L) // Watch Now
                    actionObj.put("name", getString(R.string.watch_now))
                    actionObj.put("resId", R.drawable.ic_baseline_play_arrow_w)
                    actions.add(actionObj)
                }

                // series get a "close" item appended to the end of the action list
                if (isSeries) {
                    val actionObj = JsonUtils.singleJson(
                        "type",
                        "action"
                    )
                    actionObj.put("id", 4L) // Close
                    actionObj.put("name", getString(R.string.close))
                    actionObj.put("resId", R.drawable.ic_baseline_close_w)
                    actions.add(actionObj)
                }

                // The row extra has type "action". onResume compares row extras against
                // "xtEpisode", so this row always resumes the owner's pendingContents.
                val actionRowExtra = JsonUtils.singleJson("type", "action")
                actionRowExtra.put("name", getString(R.string.close))
                val actionPresenter =
                    KeywordCardPresenter(SboxApplication.mainActivity!!, this)
                actionAdapter = ArrayObjectAdapter(actionPresenter)
                // The action row is appended at rowsAdapter.size(). Nothing has been added before
                // this, so it becomes row 0, which the onKey UP checks treat as the top edge.
                actionAdapter!!.addAll(0, actions)
                val headerItem = HeaderItem(2000L, null)
                rowsAdapter.add(
                    rowsAdapter.size(),
                    CardListRow(headerItem, actionAdapter!!, actionRowExtra)
                )

                if (!isSeries) {

                    // This shadows the outer type and is lower-cased before it goes to the loader.
                    val type = contents.getString("type").toLowerCase()
                    var url: String? = ""
                    try {
                        // isNull covers both a missing key and a JSON null, giving "". Any other
                        // failure leaves the initial "".
                        url = if (contents.isNull("url")) "" else contents.getString("url")!!
                    } catch (_: Exception) {
                    }
                    var xtKey: String? = ""
                    try {
                        xtKey = if (contents.isNull("xtKey")) "" else contents.getString("xtKey")!!
                    } catch (_: Exception) {
                    }
                    var label: String? = ""
                    try {
                        label =
                            if (contents.isNull("label")) "" else contents.getString("label")!!
                    } catch (_: Exception) {
                    }
                    // The display name is the first non-empty value of label, title and name. For
                    // example, with label "", no title and name "Movie A", the name becomes "Movie
                    // A". If all three are empty it stays "".
                    var name = label
                    if (name!!.isEmpty()) {

                        try {
                            name =
                                if (contents.isNull("title")) "" else contents.getString(
                                    "title"
                                )
                        } catch (_: Exception) {
                        }
                    }
                    if (name!!.isEmpty()) {

                        try {
                            name =
                                if (contents.isNull("name")) "" else contents.getString("name")!!
                        } catch (_: Exception) {
                        }
                    }

                    // The loader runs in a new main-thread scope that is not tied to job. It
                    // receives this fragment along with the derived type, key, url and name.
                    CoroutineScope(Dispatchers.Main).launch {
                        with(LoadMovieUrlsCoroutine(
                            type,
                            xtKey!!,
                            this@ContentRowsFragment,
                            url!!,
                            ref(name!!),
                            contents
                        )) { loadMovieUrls() }
                    }
                } else {

                    // The series branch collects only xtKey and url and does not derive a name.
                    val type = contents.getString("type").toLowerCase()
                    var xtKey: String? = ""
                    var url: String? = ""
                    try {
                        xtKey = if (contents.isNull("xtKey")) "" else contents.getString("xtKey")!!
                    } catch (_: Exception) {
                    }
                    try {
                        url = if (contents.isNull("url")) "" else contents.getString("url")!!
                    } catch (_: Exception) {
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        loadSeriesData(type, contents, this@ContentRowsFragment, url!!, xtKey!!)
                    }
                    // DetailRowsFocusRunnable is posted 200 ms after the series loader starts, on a
                    // Handler bound to the current thread's looper.
                    Handler().postDelayed(
                        DetailRowsFocusRunnable(this),
                        200
                    )
                }
            }
        }

        override fun onDestroy() {

            try {
                // If onCreate never ran, job is uninitialized and accessing it throws. The catch
                // lets onDestroy still reach super.onDestroy.
                job.cancel(null)
            } catch (e: Exception) {
            }

            super.onDestroy()
        }

        override val coroutineContext: CoroutineContext
            get() = Dispatchers.Main + job

        companion object {
            /** The position of no item. */
            const val NO_INDEX = -1
        }

        /**
         * On key down it returns true to stop focus going past an edge: LEFT on the first card of
         * the selected row, UP on row 0, DOWN on the last row. On key up, arrow keys update
         * owner.detailView before the same edge checks. Any exception consumes the key by
         * returning true.
         */
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {

            try {
                if (event!!.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> {

                            // The cast is unconditional, so LEFT on a view that is not a card
                            // throws. The key is then swallowed by the catch.
                            val card = v as BaseCardView
                            val pos = selectedPosition
                            val row = rowsAdapter.get(pos) as CardListRow
                            val rowAdapter = row.adapter as ArrayObjectAdapter
                            // indexOf looks up the card's tag and returns -1 if the tag is not in
                            // this row. Here -1 simply falls through and does not block the move.
                            val index = rowAdapter.indexOf(card.tag)
                            if (index == 0) {
                                return true
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            val pos = selectedPosition
                            if (pos == 0) {
                                return true
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            val pos = selectedPosition
                            if (pos == rowsAdapter.size() - 1) {
                                return true
                            }
                        }
                    }
                } else if (event.action == KeyEvent.ACTION_UP) {

                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {

                            if (v is BaseCardView) {

                                val pos = selectedPosition
                                val row = rowsAdapter.get(pos) as CardListRow
                                val rowAdapter = row.adapter as ArrayObjectAdapter
                                val index = rowAdapter.indexOf(v.tag)
                                // An index of -1 makes get throw, so an untagged card consumes the
                                // key without updating the details view.
                                val item = rowAdapter.get(index) as JSONObject
                                val type = contents.getString("type")
                                // For a root item of type xtMovie the details view is left
                                // unchanged. For other root types, a focused item whose "type" is
                                // not exactly "action" is shown. Otherwise the root contents are
                                // shown again.
                                if (!type.equals("xtMovie", true)) {

                                    if (!item.getString("type").equals("action")) {
                                        owner.detailView.setContents(item)
                                    } else {
                                        owner.detailView.setContents(contents)
                                    }
                                }
                            } else {
                                // When focus lands on something other than a card, the details
                                // view goes back to the root item.
                                owner.detailView.setContents(contents)
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {

                            val card = v as BaseCardView
                            val pos = selectedPosition
                            val row = rowsAdapter.get(pos) as CardListRow
                            val rowAdapter = row.adapter as ArrayObjectAdapter
                            val index = rowAdapter.indexOf(card.tag)
                            val item = rowAdapter.get(index) as JSONObject
                            val type = contents.getString("type")
                            if (!type.equals("xtMovie", true)) {

                                if (!item.getString("type").equals("action")) {
                                    owner.detailView.setContents(item)
                                } else {
                                    owner.detailView.setContents(contents)
                                }
                            }

                            // On the first card, LEFT is consumed after the details view has been
                            // updated.
                            if (index == 0) {
                                return true
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_UP -> {

                            if (v is BaseCardView) {

                                val pos = selectedPosition
                                val row = rowsAdapter.get(pos) as CardListRow
                                val rowAdapter = row.adapter as ArrayObjectAdapter
                                val index = rowAdapter.indexOf(v.tag)
                                val item = rowAdapter.get(index) as JSONObject
                                val type = contents.getString("type")
                                if (!type.equals("xtMovie", true)) {

                                    if (!item.getString("type").equals("action")) {
                                        owner.detailView.setContents(item)
                                    } else {
                                        owner.detailView.setContents(contents)
                                    }
                                }
                            } else {
                                owner.detailView.setContents(contents)
                            }

                            // selectedPosition is read again after the update, and row 0 stops UP
                            // just as on key down.
                            val pos = selectedPosition
                            if (pos == 0) {
                                return true
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {

                            if (v is BaseCardView) {

                                val pos = selectedPosition
                                val row = rowsAdapter.get(pos) as CardListRow
                                val rowAdapter = row.adapter as ArrayObjectAdapter
                                val index = rowAdapter.indexOf(v.tag)
                                val item = rowAdapter.get(index) as JSONObject
                                val type = contents.getString("type")
                                if (!type.equals("xtMovie", true)) {

                                    if (!item.getString("type").equals("action")) {
                                        owner.detailView.setContents(item)
                                    } else {
                                        owner.detailView.setContents(contents)
                                    }
                                }
                            } else {
                                owner.detailView.setContents(contents)
                            }

                            val pos = selectedPosition
                            // The last row stops DOWN. For example, with three rows, position 2
                            // returns true.
                            if (pos == rowsAdapter.size() - 1) {
                                return true
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Swallowing every failure means a failed lookup never lets focus leave the rows
                // unexpectedly.
                return true
            }

            // Keys that are not handled, or moves not at an edge, return false so leanback moves
            // focus as usual.
            return false
        }
    }
}
