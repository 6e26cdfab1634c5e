/*
 * Runs a drill-down browser over a JSON content description. Each level shows either as rows of
 * cards or as a paged grid inside R.id.subFragmentLay, and a stack of visited levels lets Back
 * step out again. onCreate builds the first history entry, onCreateView starts loading it, and
 * pushHistory adds deeper levels; loaders run as Main-dispatcher coroutines that receive this
 * fragment and values wrapped with ref(). Selection callbacks from the inner fragments trigger
 * paging through loadRow or updateContents, while JSON keys on each source item (isLoading,
 * nextPage, nextUrl) carry paging state between calls. Key events reach onKey through the main
 * activity's keyListeners, only between onStart and onStop.
 */
package app.sbox.leanback.catchontv.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import content.SeriesProvider
import content.MovieProvider
import com.bumptech.glide.Glide
import rows.CardListRow
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter
import com.synedor.leanback.fragment.GridFragment
import app.livetv.guide.CardActionHandler
import app.livetv.guide.ContextMenuItemClickListener
import app.livetv.guide.GridFocusRunnable
import app.livetv.guide.RowsFocusRunnable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import guide.FocusRestoreListener
import app.channels.ContentsManager
import app.channels.EventCatalog
import org.json.JSONObject
import presenters.KeywordCardPresenter
import rows.CardRowPresenter
import java.util.Date

/**
 * contents is the JSON for the first level, and anchorView is the view that gets focus back when
 * the last level is closed with Back.
 */
class SubRowBrowseFragment(val contents: JSONObject, val anchorView: View?): Fragment(), View.OnKeyListener, OnItemViewSelectedListener {
    lateinit var headerView: FrameLayout
    lateinit var spaceView: ViewGroup
    /**
     * Platform (android.app) fragment shown for the top history entry; pushHistory stores it into
     * that entry before adding a level, and onKey restores it from the entry below on Back.
     */
    var contentsFragment: android.app.Fragment? = null
    /**
     * Stack of levels, each a JSONObject with contents and title, plus contentsFragment and
     * focusView once a deeper level has been pushed over it; the last element is the level on
     * screen.
     */
    val history = ArrayList<JSONObject>();

    /**
     * Optional keys layMgr, parcelable and view, read by onResume to restore scroll position and
     * focus; it is emptied after each resume and on each loadContents, so a stored restore is
     * applied at most once.
     */
    var savedState = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The root title is the first non-empty of label, title and name; a JSON null or a failed
        // lookup moves on to the next key, and if all fail the title stays empty.
        val hisItem = JSONObject();
        hisItem.put("contents", contents);
        var title = "";
        try {if (!contents.isNull("label")) title = contents.getString("label")} catch (_:Exception) {};
        if (title.isEmpty()) {
            try {if (!contents.isNull("title")) title = contents.getString("title")} catch (_:Exception) {};
        }
        if (title.isEmpty()) {
            try {if (!contents.isNull("name")) title = contents.getString("name")} catch (_:Exception) {};
        }
        hisItem.put("title", title);
        history.add(hisItem);
    }

    override fun onResume() {
        super.onResume()
        // Each restore step has its own try, so an absent key (JSONObject.get throws) or a value
        // of another type (the cast throws) skips only that step.
        try {
            (savedState.get("layMgr") as RecyclerView.LayoutManager).onRestoreInstanceState(savedState.get("parcelable") as Parcelable)
        } catch (_: Exception) {}
        try {
            (savedState.get("view") as View).requestFocus()
        } catch (_: Exception) {}
        savedState = JSONObject()
    }

    override fun onStart() {
        super.onStart();
        // Joining the activity's keyListeners is what routes keys, Back included, to onKey;
        // mainActivity must already be set or the !! throws.
        val activity = SboxApplication.mainActivity!!;
        activity.keyListeners.add(this);
    }

    override fun onStop() {
        val activity = SboxApplication.mainActivity!!;
        // The listener is removed before super.onStop, and the busy indicator is hidden afterwards
        // so one shown by a load does not outlive the stopped browser.
        activity.keyListeners.remove(this);
        super.onStop();
        activity.setBusyVisible( false );
    }

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        // A grid's selection comes with no row (null); a rows level's row is a CardListRow.
        val crow = row as CardListRow?;
        // Copied to a local val so the smart casts below work on a var property.
        val fragment = contentsFragment;
        if (fragment is ContentRowsFragment) {
            // spaceView is visible only while the first row is selected.
            if (fragment.selectedPosition == 0) {
                spaceView.visibility = View.VISIBLE;
            } else {
                spaceView.visibility = View.GONE;
            }
            val adapter = crow!!.adapter as ArrayObjectAdapter;
            val selIndex = adapter.indexOf(item);
            // Rows of at least 10 cards page when one of the last 9 is selected: with 20 cards,
            // index 11 gives 20 - 11 = 9 < 10 and calls loadRow with reset false, while index 10
            // gives 10 and does nothing; shorter rows never page from here.
            if (adapter.size() >= 10 && adapter.size() - selIndex < 10) {
                fragment.loadRow(crow, false);
            }
        } else if (fragment is ContentGridFragment) {
            // Integer division compares grid rows: with 8 columns and 40 items (5 rows), selection
            // 17 is row 2 and 5 - 2 = 3 does not page, but selection 24 is row 3 and 2 < 3 fetches
            // the next page.
            if (fragment.adapter.size() / ContentGridFragment.gridColumns - fragment.gridViewHolder!!.gridView.selectedPosition / ContentGridFragment.gridColumns < 3) {
                fragment.updateContents(false)
            }
        }
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed on ACTION_DOWN, so only the ACTION_UP branch acts on it, once per
        // press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // With one level or none left, the whole browser is removed with a slide-out
                // animation and focus returns to anchorView; since history is cleared first,
                // another Back before removal completes takes this branch again.
                if (history.count() <= 1) {
                    history.clear();
                    val activity = SboxApplication.mainActivity!!;
                    val mgr = activity.supportFragmentManager;
                    val transaction = mgr.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                    transaction.remove(this);
                    transaction.commit();
                    anchorView?.requestFocus();
                    return true;
                }
                // Otherwise the top level is dropped and the fragment saved in the entry below
                // replaces the shown one; this relies on pushHistory having stored
                // contentsFragment in every entry under the top.
                history.removeAt(history.count() - 1);
                val theItem = history[history.count() - 1];
                contentsFragment = (theItem["contentsFragment"] as android.app.Fragment);
                val activity = SboxApplication.mainActivity!!;
                // Inner levels go through the platform fragmentManager, while this fragment itself
                // is removed through supportFragmentManager.
                activity.fragmentManager.beginTransaction()
                        .replace(R.id.subFragmentLay, contentsFragment!!).commit()
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current inner fragment and the activity's focused view into the top entry, pushes
     * a new entry for contents, shows the header and loads the new level.
     */
    fun pushHistory(contents: JSONObject) {
        history.get(history.count() - 1).put("contentsFragment", contentsFragment);
        val activity = SboxApplication.mainActivity!!;
        history.get(history.count() - 1).put("focusView", activity.currentFocus);

        // The title is taken from this fragment's own contents.
        val hisItem = JSONObject();
        var title = "";
        try {if (!this.contents.isNull("label")) title = this.contents.getString("label")} catch (_:Exception) {};
        if (title.isEmpty()) {
            try {if (!this.contents.isNull("title")) title = this.contents.getString("title")} catch (_:Exception) {};
        }
        if (title.isEmpty()) {
            try {if (!this.contents.isNull("name")) title = this.contents.getString("name")} catch (_:Exception) {};
        }
        hisItem.put("title", title);
        hisItem.put("contents", contents);
        history.add(hisItem)
        headerView.visibility = View.VISIBLE;
        loadContents(history[history.count() - 1])
    }

    /**
     * Clears savedState so a restore meant for the previous level is not applied, then starts
     * ContentsLoaderCoroutine with the level's contents and an empty list; which inner fragment
     * appears is decided by that loader. The entry must hold a contents object, or getJSONObject
     * throws.
     */
    fun loadContents(theItem: JSONObject) {
        val cList = ArrayList<JSONObject>()
        val contentJson = theItem.getJSONObject("contents")
        savedState = JSONObject()
        // A new scope is made on each call, not tied to this fragment's lifecycle.
        CoroutineScope(Dispatchers.Main).launch { ContentsLoaderCoroutine(ref(contentJson), ref(cList), this@SubRowBrowseFragment)(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.sub_row_fragment, container, false)
        // headerView and spaceView are assigned here before any level loads, since pushHistory and
        // onItemSelected use them.
        headerView = root.findViewById(R.id.subHeaderLay);
        spaceView = root.findViewById(R.id.subSpaceView);

        // The first load happens at view creation, from the last history entry, which is the root
        // entry made in onCreate.
        loadContents(history[history.count() - 1])
        return root;
    }

    @SuppressLint("ValidFragment")
    class ContentGridFragment(val mFragment: SubRowBrowseFragment, val items: List<JSONObject>, val contents: JSONObject): GridFragment(), View.OnKeyListener, ContentsManager.RefreshListener {
        var detailFragment: ContentsDetailFragment? = null
        val adapter: ArrayObjectAdapter = ArrayObjectAdapter(KeywordCardPresenter(SboxApplication.mainActivity!!, this))
        companion object {
            // Shared by all grids: each new grid overwrites it in init, and the paging check in
            // onItemSelected and the key handling in onKey read it.
            var gridColumns = 8
        }


        init {
            // Missing options fall back to focus highlight 3 and 8 columns, because getInt throws
            // for absent keys and the catch keeps the default.
            var focusHighlight = 3;
            try { focusHighlight = contents.getInt("focusHighlight") } catch (_: Exception) {}
            val gridPresenter = VerticalGridPresenter(focusHighlight, false);
            var maxCol = 8;
            try { maxCol = contents.getInt("gridMaxCol") } catch (_: Exception) {}
            gridColumns = maxCol;
            gridPresenter.numberOfColumns = gridColumns;
            gridPresenter.enableChildRoundedCorners(false);
            setGridPresenter(gridPresenter);
            setAdapter(adapter);
            val clickHandler = CardActionHandler(this);
            setOnItemViewClickedListener(clickHandler);
        }

        /**
         * Used as a ContentsManager refresh listener, which only xtFolder grids register in
         * updateContents; for the *fav id it reloads the favourites, otherwise it repaints
         * detailFragment's card from its contents.
         */
        override fun onRefresh() {
            try {
                var contentsId = "";
                try {if (!contents.isNull("id")) contentsId = contents.getString("id")} catch (_:Exception) {};
                if (contentsId == "*fav") {
                    val domain = contents.getString("type");
                    var xtKey = "";
                    try {if (!contents.isNull("xtKey")) xtKey = contents.getString("xtKey")} catch (_:Exception) {};
                    var mType = "";
                    try {if (!contents.isNull("mType")) mType = contents.getString("mType")} catch (_:Exception) {};
                    var favs = ArrayList<JSONObject>();
                    try {
                        // mType picks the provider class the client under xtKey is cast to; any
                        // other value, a missing client or a failed cast leaves favs empty.
                        if (mType.equals("movie", true)) {
                            favs = (ContentsManager.getInstance().xtreamClients[xtKey] as MovieProvider).favorites
                        } else if (mType.equals("series", true)) {
                            favs = (ContentsManager.getInstance().xtreamClients[xtKey] as SeriesProvider).favorites;
                        }
                    } catch (_:Exception) {}
                    adapter.clear();
                    // An emptied favourites list removes the whole browser and points
                    // detailFragment's cardView at anchorView; without a detailFragment the !!
                    // throws into the outer catch.
                    if (favs.count() == 0) {
                        mFragment.history.clear();
                        val activity = SboxApplication.mainActivity!!;
                        val mgr = activity.supportFragmentManager;
                        val transaction = mgr.beginTransaction();
                        transaction.remove(mFragment);
                        transaction.commit();
                        detailFragment!!.cardView = mFragment.anchorView;
                    } else {
                        // Otherwise the grid is refilled from the favourites and focus goes back
                        // into it.
                        adapter.addAll(0, favs);
                        gridViewHolder!!.gridView.requestFocus();
                    }
                    return;
                }

                // With no detail fragment or a card view of another type, the !! or the cast
                // throws into the outer catch and the refresh does nothing.
                val detailView = detailFragment!!.cardView as BaseCardView;
                SboxPosterCardPresenter.populateCard(SboxApplication.appContext, detailFragment!!.contents, detailView);
            } catch (_: Exception) {}
        }

        /**
         * Builds a popup listing theItem's urls by label, with each menu item id set to its array
         * index so ContextMenuItemClickListener can map a click back to urls; an absent or empty
         * urls array shows nothing.
         */
        fun showUrlMenu(theItem: JSONObject, view: View) {
            val wrapper = ContextThemeWrapper(SboxApplication.mainActivity!!, R.style.SboxPopupMenu)
            val popup = PopupMenu(wrapper, view, Gravity.END, 0, R.style.SboxPopupMenu)

            try {
                val urls = theItem.getJSONArray("urls")
                if (urls == null || urls.length() == 0) return;

                val menu = popup.menu

                for (i in 0..<urls.length()) {
                    try {
                        val item = urls.getJSONObject(i)
                        val urlItem = menu.add(0, i, 0, item.getString("label"))
                        var teamId = "";
                        try {if (!item.isNull("team")) teamId = item.getString("team")} catch (_:Exception) {};
                        // Entries with a team id get that team's icon, loaded by Glide as a bitmap
                        // into the menu item through MenuIconTarget; an error in one entry leaves
                        // the other entries.
                        if (teamId.isNotEmpty()) {
                            val teamsMap = EventCatalog.getInstance().teamsById;
                            val team = teamsMap.getJSONObject(teamId);
                            var iconURL = ""
                            try {if (!team.isNull("icon")) iconURL = team.getString("icon")} catch (_:Exception) {};
                            Glide.with(SboxApplication.mainActivity!!)
                                    .asBitmap()
                                    .load(iconURL)
                                    .into(MenuIconTarget(urlItem, this))
                        }
                    } catch (_:Exception) {}
                }
                // Force the popup to show the menu item icons.
                for (field in popup.javaClass.declaredFields) {
                    // PopupMenu offers no public icon switch, so its private mPopup field is read
                    // by reflection and setForceShowIcon(true) is called on it; if that method
                    // cannot be found, the exception jumps past show() and no popup appears.
                    if (field.name != "mPopup") continue;
                    field.isAccessible = true
                    val menuPopupHelper = field.get(popup)
                    val menuPopupHelperClass = Class.forName(menuPopupHelper.javaClass.name)
                    val setForceIcons = menuPopupHelperClass.getMethod("setForceShowIcon", Boolean::class.java)
                    setForceIcons.invoke(menuPopupHelper, true)
                    break
                }

                popup.show()
                popup.setOnMenuItemClickListener(ContextMenuItemClickListener(urls, theItem, view, this))
                popup.setOnDismissListener(FocusRestoreListener(view, 3))
            } catch (_:Exception) {}
        }

        /**
         * isFirstLoad true means a full first load, and false means fetching the next page. Only
         * the first item decides the source. Event, folder and plugin sources load once and never
         * page.
         */
        fun updateContents(isFirstLoad: Boolean) {
            val theItem = items.get(0)

            var isCocoaEvt = false
            // getBoolean throws for a missing key, which leaves isCocoaEvt false.
            try {isCocoaEvt = theItem.getBoolean("isCocoaEvt")} catch (_:Exception) {}
            if (isCocoaEvt) {
                if (!isFirstLoad) return;
                CoroutineScope(Dispatchers.Main).launch {
                    // Events load on the IO dispatcher; back on Main, events whose endUtcMs is at
                    // or before now are skipped, while one whose endUtcMs cannot be read is kept.
                    // Example: with now at 1000 ms, an event ending at 1000 is dropped and one
                    // ending at 1001 is added.
                    val eventItems = async(Dispatchers.IO) { EventItemsLoader(ref(theItem))() }.await();
                    if (eventItems.count() > 0) {
                        val curTime = Date().time;
                        for (i in 0..<eventItems.count()) {
                            try {
                                if (eventItems[i].getLong("endUtcMs") <= curTime) continue;
                            } catch (_:Exception) {}
                            adapter.add(eventItems[i]);
                        }
                    }
                }
                return
            }

            var itemType = "";
            try {if (!theItem.isNull("type")) itemType = theItem.getString("type")} catch (_:Exception) {};
            if (itemType == "xtFolder") {
                if (!isFirstLoad) return;
                // Only xtFolder grids register for refreshes, matching the removal in
                // onDestroyView; the folder's list already on the item is added without fetching.
                ContentsManager.getInstance().refreshListeners.add(this);
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        adapter.addAll(0, theItem.get("list") as ArrayList<JSONObject>);
                    } catch (_:Exception) {}
                }
                return;
            }
            // 19Folder is matched ignoring case, unlike xtFolder, and is likewise filled from its
            // list.
            if (itemType.equals("19Folder", true)) {
                if (!isFirstLoad) return
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        adapter.addAll(0, theItem.get("list") as ArrayList<JSONObject>);
                    } catch (_:Exception) {}
                }
                return
            }

            // Plugin groups load through PluginGroupLoader off the main thread; an empty result
            // leaves the grid empty.
            if (theItem.has("plugin")) {
                if (!isFirstLoad) return;
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val loadedGroup = async(Dispatchers.IO) { PluginGroupLoader(ref(theItem))() }.await()
                        if (loadedGroup.count() > 0) {
                            adapter.addAll(0, loadedGroup)
                        }
                    } catch (_:Exception) {}
                }
                return;
            }

            // isLoading on the source item stops overlapping page fetches, since onItemSelected
            // can call this on every selection near the end; each early return below clears it,
            // and after ContentGridUpdater is launched it is left set here.
            if (theItem.has("isLoading") && theItem.getBoolean("isLoading")) return;
            theItem.put("isLoading", true)

            var nextPage = "";
            try {if (!theItem.isNull("nextPage")) nextPage = theItem.getString("nextPage")} catch (_:Exception) {};
            // A paging call with no nextPage means there are no more pages.
            if (!isFirstLoad) {
                if (nextPage.isNullOrEmpty()) {
                    theItem.put("isLoading", false);
                    return;
                }
            }

            // First loads read url and show the busy indicator; later loads use the nextPage value
            // as the URL.
            val fieldName = if (isFirstLoad) "url" else "nextPage";
            if (isFirstLoad) {
                val activity = SboxApplication.mainActivity!!;
                activity.setBusyVisible( true );
            }

            var theURL = "";
            try {if (!theItem.isNull(fieldName)) theURL = theItem.getString(fieldName)} catch (_:Exception) {};
            // An empty URL undoes both the loading flag and, on a first load, the busy indicator.
            if (theURL.isEmpty()) {
                theItem.put("isLoading", false);
                if (isFirstLoad) SboxApplication.mainActivity!!.setBusyVisible( false );
                return;
            }
            CoroutineScope(Dispatchers.Main).launch { ContentGridUpdater(ref(theURL), this@ContentGridFragment, ref(theItem), isFirstLoad)() }
        }

        override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
            // Keeps the focus inside the grid at its top row, left column and last item.
            if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        val focusPos = gridViewHolder!!.gridView.selectedPosition
                        // With 8 columns, positions 0 to 7 form the top row, so Up there is
                        // consumed; Left is consumed at positions 0, 8, 16 and so on.
                        if (focusPos < gridColumns) {
                            return true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val focusPos = gridViewHolder!!.gridView.selectedPosition
                        if (focusPos % gridColumns == 0) {
                            return true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        val focusPos = gridViewHolder!!.gridView.selectedPosition
                        // Right is consumed on the last item; both key actions are checked, so the
                        // down and up of one press agree.
                        if (focusPos >= gridViewHolder!!.gridView.adapter!!.itemCount - 1) {
                            return true
                        }
                    }
                }
            }
            return false;
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState);
            // A grid whose adapter already has items only restores focus; otherwise it starts the
            // first load. Either way focus is set after 200 ms, with 0 or 1 passed to
            // GridFocusRunnable to tell the cases apart.
            if (adapter.size() > 0) {
                Handler().postDelayed(GridFocusRunnable(this, 0), 200)
            } else {
                updateContents(true)
                Handler().postDelayed(GridFocusRunnable(this, 1), 200)
            }
        }

        override fun onDestroyView() {
            // Every grid unregisters here, although only xtFolder grids register in
            // updateContents.
            ContentsManager.getInstance().removeRefreshListener(this)
            super.onDestroyView()
        }
    }

    @SuppressLint("ValidFragment")
    class ContentRowsFragment(val mFragment: SubRowBrowseFragment, val rowItems: List<JSONObject>, val contents: JSONObject): RowsFragment(), View.OnKeyListener {
        val rowsAdapter: ArrayObjectAdapter
        companion object {
            const val startRow = 0
        }
        /**
         * Card index recorded on a Left ACTION_DOWN and read on the matching ACTION_UP.
         */
        var focusedColumn = 0
        /**
         * A view of the IO dispatcher that runs at most 5 tasks at once.
         */
        val ioDispatcher = Dispatchers.IO.limitedParallelism(5)
        /**
         * Coroutines started for addon rows in loadRow.
         */
        val jobs = ArrayList<Job>();

        init {
            val presenter = CardRowPresenter();
            rowsAdapter = ArrayObjectAdapter(presenter);
            // The adapter is set in init, so the rows adapter exists before onCreate fills it.
            adapter = rowsAdapter;
            setOnItemViewClickedListener(CardActionHandler(this))
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState);
            try {
                // Addon contents are built entirely by SubRowAddonRowsLoader, so the rows below are
                // skipped.
                if (contents.has("addon")) {
                    val presenter = KeywordCardPresenter(SboxApplication.mainActivity!!, this)
                    SboxApplication.mainActivity!!.setBusyVisible(true)
                    CoroutineScope(Dispatchers.Main).launch { with(SubRowAddonRowsLoader(this@ContentRowsFragment, presenter)) { load() } }
                    return;
                }
            } catch (_:Exception) {};
            // If rows already exist only focus is restored; otherwise each rowItem becomes a row
            // whose header id is its index and whose title uses the label, title, name fallback,
            // and loadRow with reset true starts its first load.
            if (rowsAdapter.size() > 0) {
                Handler().postDelayed(RowsFocusRunnable(this, 0), 200)
            } else {
                val presenter = KeywordCardPresenter(SboxApplication.mainActivity!!, this);
                for (r in 0..<rowItems.count()) {
                    val theItem = rowItems[r];
                    var title = "";
                    try {if (!theItem.isNull("label")) title = theItem.getString("label")} catch (_:Exception) {};
                    if (title.isEmpty()) {
                        try {if (!theItem.isNull("title")) title = theItem.getString("title")} catch (_:Exception) {};
                    }
                    if (title.isEmpty()) {
                        try {if (!theItem.isNull("name")) title = theItem.getString("name")} catch (_:Exception) {};
                    }
                    val header = HeaderItem(r.toLong(), title);
                    val rowAdapter = ArrayObjectAdapter(presenter)
                    rowsAdapter.add(CardListRow(header, rowAdapter, theItem));
                    loadRow(rowsAdapter.get(rowsAdapter.size() - 1) as CardListRow, true);
                }
                Handler().postDelayed(RowsFocusRunnable(this, 1), 200);
            }
        }

        override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
            // Up is blocked on the first row and Down on the last, on both key actions. For Left,
            // ACTION_DOWN records the card index in focusedColumn, and ACTION_UP blocks only when
            // the recorded index and the current one are both 0, so the up of a move from index 1
            // to 0 is not consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (selectedPosition == 0) return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (selectedPosition == rowsAdapter.size() - 1) return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val cardView = view as BaseCardView
                        val row = rowsAdapter.get(selectedPosition) as CardListRow
                        val adapter = row.adapter as ArrayObjectAdapter
                        val selIndex = adapter.indexOf(cardView.tag)
                        focusedColumn = selIndex;
                        if (selIndex == 0) return true;
                    }
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (selectedPosition == 0) return true;
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (selectedPosition == rowsAdapter.size() - 1) return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val cardView = view as BaseCardView
                        val row = rowsAdapter.get(selectedPosition) as CardListRow
                        val adapter = row.adapter as ArrayObjectAdapter
                        val selIndex = adapter.indexOf(cardView.tag)
                        if (focusedColumn == 0 && selIndex == 0) return true
                    }
                }
            }
            return false;
        }

        /**
         * Fills or pages one row, chosen by its item's keys: plugin only when reset is true, then
         * addon, otherwise a URL-paged row; a plugin row asked to page falls through to the later
         * branches. reset true means the first load.
         */
        fun loadRow(crow: CardListRow, reset: Boolean) {
            val rowItem = crow.extra!!;
            if (reset && rowItem.has("plugin")) {
                val noCards = ArrayList<JSONObject>();
                val rowCards = try {
                    val providers = ContentsManager.getInstance().providersByName;
                    var pluginName = "";
                    try {if (!rowItem.isNull("plugin")) pluginName = rowItem.getString("plugin")} catch (_:Exception) {};
                    val plugin = providers[pluginName];
                    var groupId = "";
                    try {if (!rowItem.isNull("groupId")) groupId = rowItem.getString("groupId")} catch (_:Exception) {};
                    var genreId = "";
                    try {if (!rowItem.isNull("genreId")) genreId = rowItem.getString("genreId")} catch (_:Exception) {};
                    // groupId wins over genreId; with neither the row gets no cards, and any
                    // failed lookup or cast returns without touching the row.
                    if (!groupId.isNullOrEmpty()) {
                        plugin!!.groupMap.getJSONObject(groupId).get("list") as ArrayList<JSONObject>
                    } else if (!genreId.isNullOrEmpty()) {
                        rowItem.getJSONObject("genreMap").getJSONObject(genreId).get("list") as ArrayList<JSONObject>
                    } else {
                        noCards
                    }
                } catch (_: Exception) {
                    return
                }

                val rowAdapter = crow.adapter as ArrayObjectAdapter
                rowAdapter.addAll(0, rowCards)
            } else if (rowItem.has("addon")) {
                // Addon rows use the same isLoading guard and page through nextUrl; a paging call
                // with no nextUrl clears the flag and stops.
                if (rowItem.has("isLoading") && rowItem.getBoolean("isLoading")) return
                rowItem.put("isLoading", true);
                var nextUrl = "";
                try {if (!rowItem.isNull("nextUrl")) nextUrl = rowItem.getString("nextUrl")} catch (_:Exception) {};
                var theUrl = rowItem.getString("url");
                if (!reset) {
                    if (nextUrl.isEmpty()) {
                        rowItem.put("isLoading", false);
                        return;
                    }
                    theUrl = nextUrl;
                }
                val job = CoroutineScope(Dispatchers.Main).launch {
                    ContentRowUpdater(this, ref(rowItem), reset, this@ContentRowsFragment, crow, ref(theUrl))();
                }
                // The job is kept in jobs.
                jobs.add(job);
            } else if (rowItem.has("isLoading") && rowItem.getBoolean("isLoading")) {
                return
            } else {
                rowItem.put("isLoading", true);

                var nextPage = "";
                try {if (!rowItem.isNull("nextPage")) nextPage = rowItem.getString("nextPage")} catch (_:Exception) {};
                // A next page exists if nextPage is a non-empty string, or else if
                // pageInfo.nextPage is a number above 0. Example: with nextPage absent and
                // pageInfo holding nextPage 3, nextPageNum is 3 and paging goes ahead.
                var nextPageAt = nextPage.isNotEmpty();
                var nextPageNum = 0;
                if (!nextPageAt) {
                    try {nextPageNum = rowItem.getJSONObject("pageInfo").getInt("nextPage")} catch (_:Exception) {};
                    nextPageAt = nextPageNum > 0;
                }
                if (!reset && !nextPageAt) {
                    rowItem.put("isLoading", false);
                    return
                }

                // On reset the URL is url; when paging it is the nextPage string, which is empty
                // when only pageInfo showed more pages, so the page number reaches the loader
                // through nextPageNum instead.
                var pageUrl = "";
                if (reset) {
                    try {if (!rowItem.isNull("url")) pageUrl = rowItem.getString("url")} catch (_:Exception) {};
                } else {
                    try {if (!rowItem.isNull("nextPage")) pageUrl = rowItem.getString("nextPage")} catch (_:Exception) {};
                }
                val rowAdapter = crow.adapter as ArrayObjectAdapter;
                if (reset) {
                    //초기 로딩 시 로딩 아이템 추가
                    val loadingData = JSONObject();
                    loadingData.put("type", "loading");
                    loadingData.put("isShow", true);
                    rowAdapter.add(rowAdapter.size(), loadingData);
                }
                // isLoading stays set after the launch; the loader gets the row item, its adapter,
                // the page number and the URL.
                CoroutineScope(Dispatchers.Main).launch { UpdateContentsLoader(this, ref(rowItem), Ref.IntRef().apply { element = nextPageNum }, reset, ref(rowAdapter),this@ContentRowsFragment, crow, ref(pageUrl))() }
            }
        }
    }
}
