/*
 * Hosts a browse screen that is described by a JSON object, and shows it in one of two child
 * fragments: a paged card grid when viewType is "grid", otherwise a stack of card rows. The host
 * registers itself as the child's selection listener. onItemSelected uses the selected position to
 * show or hide a spacer view, and asks the child for the next page when focus nears the end of the
 * loaded cards. Each child keeps its paging state (isLoading, nextPage, pageInfo) inside JSON
 * objects and hands the fetching to loader coroutines started on the main dispatcher. The rows
 * child also listens to ContentsManager, rebuilds its history and favourites rows in place, and
 * both children pass D-pad focus back to the main list at their left edge.
 */
package app.sbox.leanback.catchontv.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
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
import addons.AddonClient
import content.RecentHistory
import content.SeriesProvider
import content.MovieProvider
import presenters.KeywordCardPresenter
import com.bumptech.glide.Glide
import rows.CardListRow
import com.synedor.leanback.fragment.GridFragment
import app.livetv.guide.CardActionHandler
import app.livetv.guide.ContextMenuItemClickListener
import java.util.ArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import guide.FocusRestoreListener
import app.channels.ChannelList
import app.channels.ContentsManager
import app.channels.EventCatalog
import guide2.MenuItemHandler
import org.json.JSONObject
import rows.CardRowPresenter

/**
 * contents is handed to the child fragment as it is, so the grid child writes its isLoading flag
 * into this same object.
 */
class RowBrowseFragment(
    val contents:JSONObject
): Fragment(), OnItemViewSelectedListener {
    /**
     * Set in onCreateView to the child placed into rbFragmentLay. It is a platform
     * android.app.Fragment because it goes through the activity's platform fragmentManager, not
     * the androidx child manager.
     */
    var currentFragment: android.app.Fragment?=null
    /**
     * Spacer that is visible only while the first row of the rows layout is selected; the grid
     * layout hides it for good.
     */
    lateinit var spaceView: ViewGroup

    /**
     * onResume reads the keys layMgr, parcelable and view from this object to restore scroll
     * position and focus, then replaces it with an empty object, so a saved state is applied at
     * most once.
     */
    var savedState= JSONObject()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reset on each view creation so that state saved for an earlier view is never applied to
        // the new one.
        savedState= JSONObject()
        val root= inflater.inflate(R.layout.row_browse_fragment, container,false)
        val rbHeaderLay=root.findViewById<FrameLayout>(R.id.rbHeaderLay)
        spaceView=root.findViewById<ViewGroup>(R.id.rbSpaceView)
        // A missing or null viewType gives an empty string, which selects the rows layout; only
        // the exact string "grid" selects the grid.
        val viewType= try { if(!contents.isNull("viewType")) contents.getString("viewType") else "" }catch (ex:Exception){""}
        // The grid has no use for the spacer, so it is hidden before the grid fragment is built.
        if(viewType=="grid") {
            spaceView.visibility=View.GONE
            val gridFragment = ContentGridFragment(this,contents)
            currentFragment = gridFragment
            gridFragment.setOnItemViewSelectedListener(this)
        }else {
            // Both children get this host as owner, and they reach the Android context through
            // owner.requireContext().
            val rowsFragment = ContentRowsFragment(this, contents)
            currentFragment = rowsFragment
            rowsFragment.setOnItemViewSelectedListener(this)
        }
        // The child fragment goes into the rbFragmentLay container through the activity's fragment
        // manager. Calling replace means a recreated view swaps in a fresh child instead of
        // stacking a second one.
        requireActivity().fragmentManager.beginTransaction()
            .replace(R.id.rbFragmentLay,currentFragment!!)
            .commit()

        return root
    }

    /**
     * Each restore step sits in its own try block, so a missing or wrongly typed key skips only
     * that step. For example, with no layMgr saved, the JSONObject lookup throws and scroll
     * restore is skipped, while focus restore still runs.
     */
    override fun onResume() {
        super.onResume()
        try{
            val layMgr=savedState["layMgr"] as RecyclerView.LayoutManager
            val ps= savedState["parcelable"] as Parcelable
            layMgr.onRestoreInstanceState(ps)
        }catch (ex:Exception){}
        try{
            (savedState["view"] as View).requestFocus()
        }catch (ex:Exception){}
        // Cleared after use so that a later resume without a fresh save does not restore old
        // scroll or focus.
        savedState= JSONObject()
    }

    /**
     * Hides the activity's busy indicator when this screen stops, so an indicator that a child's
     * loader switched on does not stay up after the screen is gone.
     */
    override fun onStop() {
        super.onStop()
        val mainActivity= SboxApplication.mainActivity!!
        mainActivity.setBusyVisible(false)
    }

    /**
     * Receives selection changes from whichever child is active: the rows child pages horizontally
     * within a row, and the grid child pages vertically through its single list.
     */
    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        val fragment=currentFragment
        if(fragment is ContentRowsFragment){
            // selectedPosition here is the row index, so the spacer shows only while the top row
            // has focus.
            if(fragment.selectedPosition==0){
                spaceView.visibility=View.VISIBLE
            }else{
                spaceView.visibility=View.GONE
            }
            // Rows in the rows child are CardListRow instances, and their extra JSON holds the
            // paging state that loadRow reads.
            val cardRow=row as CardListRow
            val adapter=cardRow.adapter as ArrayObjectAdapter
            val index=adapter.indexOf(item)
            // load the next page when the selection gets close to the end of the row
            if(adapter.size()>=10 && adapter.size()-index<10){
                // Example: with 25 cards loaded and the selected card at index 16, 25 - 16 = 9 is
                // below 10, so the next page is requested. A row holding fewer than 10 cards is
                // never paged from here. loadRow returns at once while that row's isLoading flag
                // is set, so repeated selections do not stack requests.
                fragment.loadRow(cardRow,false)
            }
        }else if(fragment is ContentGridFragment){
            // Integer division drops a partial last row. Example: 45 cards with 7 columns gives 6
            // rows. Selecting position 30 puts focus in row 30 / 7 = 4, and 6 - 4 = 2 is under 3,
            // so the next page loads.
            val rowCount=fragment.rowAdapter.size()/ContentGridFragment.maxColumns
            if(rowCount-fragment.gridViewHolder!!.gridView.selectedPosition/ContentGridFragment.maxColumns<3){
                fragment.loadPage(false)
            }
        }
    }

    /**
     * Shows the contents as a vertical grid of cards and fetches it page by page. The presenter,
     * adapter and click handler are set up in init, so they exist before the base class builds the
     * view.
     */
    @SuppressLint("ValidFragment")
    class ContentGridFragment(
        val owner:RowBrowseFragment,
        val contents:JSONObject
    ) :GridFragment(),View.OnKeyListener{
        /**
         * One flat adapter holds every loaded card. The host divides its size by maxColumns to
         * estimate how many grid rows are loaded.
         */
        val rowAdapter:ArrayObjectAdapter
        init {
            val mainActivity= SboxApplication.mainActivity!!
            val rowPresenter=KeywordCardPresenter(mainActivity,this)
            rowAdapter= ArrayObjectAdapter(rowPresenter)

            // The 3 columns passed here are overwritten by maxColumns two lines later.
            val gridPresenter= VerticalGridPresenter(3, false)
            // maxColumns lives in the companion object, so the most recently constructed grid sets
            // it for every instance. A missing or non-integer gridMaxCol gives 7.
            maxColumns= try{ contents.getInt("gridMaxCol") }catch (ex:Exception){7}
            gridPresenter.numberOfColumns = maxColumns
            gridPresenter.enableChildRoundedCorners(false)
            setGridPresenter(gridPresenter)
            setAdapter(rowAdapter)
            // Card clicks go to CardActionHandler, which is given this fragment.
            setOnItemViewClickedListener(CardActionHandler(this))}
        /**
         * Column of the selection at the last LEFT key-down. The matching key-up reads it to tell
         * whether focus was already in column 0 before the press.
         */
        var lastColumn=0
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val root= super.onCreateView(inflater, container, savedInstanceState)
            // The first page is requested as soon as the view exists. That call shows the busy
            // indicator and loads from contents.url.
            loadPage(true)
            // The key listener is attached through a callback posted with a 100 ms delay rather
            // than straight away.
            Handler().postDelayed({
                view!!.setOnKeyListener(this)
            },100)
            return root
        }

        /**
         * Keeps D-pad focus inside the grid at its top, left and last-item edges, and hands focus
         * to the main list when LEFT is pressed again from column 0. Returning true consumes the
         * key; returning false lets normal focus search go on.
         */
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
                    // Example with 7 columns: position 14 gives 14 % 7 = 0, the first column, so
                    // the press is swallowed and focus stays put.
                    val pos=gridViewHolder!!.gridView.selectedPosition%maxColumns
                    lastColumn=pos
                    if(pos==0) return true
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                    val pos=gridViewHolder!!.gridView.selectedPosition
                    // RIGHT on the last loaded item is swallowed, so focus does not run off the
                    // end of the grid.
                    if(pos>=gridViewHolder!!.gridView.adapter!!.itemCount-1) return true
                }else if(keyCode==KeyEvent.KEYCODE_DPAD_UP){
                    val pos=gridViewHolder!!.gridView.selectedPosition
                    // Any position below maxColumns is in the top row, so UP is blocked there.
                    if(pos<maxColumns) return true
                }
            }else if(event.action == KeyEvent.ACTION_UP){
                if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
                    val pos=gridViewHolder!!.gridView.selectedPosition%maxColumns
                    // Both the column before the press and the column now must be 0. A LEFT that
                    // only moved focus into column 0 therefore stays in the grid, and only a
                    // further LEFT from column 0 jumps to the main list.
                    if((lastColumn)==0 &&(pos)==0 ){
                        val mainActivity= SboxApplication.mainActivity!!
                        mainActivity.mainFragment!!.mainList.requestFocus()
                        return true
                    }
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                    // The key-up checks repeat the key-down ones, so the release of a swallowed
                    // press is consumed too.
                    val pos=gridViewHolder!!.gridView.selectedPosition
                    if(pos>=gridViewHolder!!.gridView.adapter!!.itemCount-1) return true
                }else if(keyCode==KeyEvent.KEYCODE_DPAD_UP) {
                    val pos = gridViewHolder!!.gridView.selectedPosition
                    if (pos < maxColumns) return true
                }
            }
            return false
        }

        companion object{
            /**
             * Read by the host to turn flat positions into grid row numbers.
             */
            var maxColumns=7
        }

        /**
         * Fetches one page into the grid. The isLoading flag in contents guards against
         * overlapping loads: it is set here and cleared here when there is nothing to fetch; after
         * a launch this method leaves it set.
         */
        fun loadPage(isFirstPage:Boolean){
            if(contents.has("isLoading")){
                if(contents.getBoolean("isLoading")) return
            }
            contents.put("isLoading",true)
            // Two paging styles are read: a nextPage URL string, or a numeric pageInfo.nextPage.
            // When no URL is present, a positive number sets nextPage to the marker "*" only so
            // that the check below passes, and nextPageNo carries the number forward.
            var nextPage= try{if(!contents.isNull("nextPage")) contents.getString("nextPage") else ""}catch (ex:Exception){""}
            var nextPageNo=0
            if(nextPage=="") {
                // Example: pageInfo.nextPage = 3 gives nextPageNo 3 and nextPage "*". A value of
                // 0, a negative value or a missing pageInfo gives nextPageNo 0 and no further
                // page.
                nextPageNo=try{ contents.getJSONObject("pageInfo").getInt("nextPage") }catch (ex:Exception){0}
                if(nextPageNo<=0){
                    nextPage=""
                }else{
                    nextPage="*"
                }
            }
            // The first page always loads; later pages load only when one of the two paging styles
            // reported one.
            if(isFirstPage || nextPage!=""){
                var targetUrl=""
                if(isFirstPage){
                    val mainActivity= SboxApplication.mainActivity!!
                    mainActivity.setBusyVisible(true)
                    targetUrl= try{if(!contents.isNull("url")) contents.getString("url") else ""}catch (ex:Exception){""}
                }else{
                    // With numeric paging, nextPage is absent, so targetUrl is empty and the page
                    // number travels only in nextPageNo.
                    targetUrl= try{if(!contents.isNull("nextPage")) contents.getString("nextPage") else ""}catch (ex:Exception){""}
                }
                // Each call builds its own scope on the main dispatcher, and this fragment keeps
                // no handle to the job.
                CoroutineScope(Dispatchers.Main).launch {
                    updateContents(targetUrl,contents,isFirstPage,nextPageNo,this@ContentGridFragment)
                }
            }else{
                // Nothing to fetch, so the flag is released at once and a later call can try
                // again.
                contents.put("isLoading",false)
            }
        }
    }

    /**
     * Shows the contents as a stack of horizontal card rows. onCreateView picks a loader by
     * contents.type; most branches show the busy indicator and launch a loader coroutine that
     * receives this fragment. Plain collections instead create one row each and page them through
     * loadRow.
     */
    @SuppressLint("ValidFragment")
    class ContentRowsFragment(
        val owner:RowBrowseFragment,
        val contents:JSONObject
    ):
        RowsFragment(),View.OnKeyListener, ContentsManager.RefreshListener,
        ContentsManager.ChangeListener {
        /**
         * Adapter of the rows themselves. Each entry is a CardListRow whose own adapter holds the
         * cards.
         */
        val rowsAdapter : ArrayObjectAdapter
        /**
         * Kept so that onChanged can refill or remove the same row instead of adding another; null
         * means the row is not shown.
         */
        var historyRow:CardListRow?=null
        var favoritesRow:CardListRow?=null
        /**
         * Favourites folder row for Xtream screens. onRefresh keeps it in step with a *fav card at
         * the front of the first row.
         */
        var favoritesFolderRow:CardListRow?=null
        init {
            val rowPresenter= CardRowPresenter()
            rowsAdapter = ArrayObjectAdapter(rowPresenter)

            adapter = rowsAdapter
            val clickHandler= CardActionHandler(this)
            setOnItemViewClickedListener(clickHandler)

        }

        companion object {
            const val BASE_INDEX = 0
        }

        /**
         * A view of Dispatchers.IO that runs at most 5 tasks at a time. Each fragment instance
         * builds its own.
         */
        val ioDispatcher:CoroutineDispatcher=Dispatchers.IO.limitedParallelism(5)
        /**
         * Holds the jobs that loadRow launches for addon rows; onDestroyView cancels those still
         * active. The other launches in this class are not added here.
         */
        val pendingJobs=ArrayList<Job>()

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // The base RowsFragment builds the vertical grid first; the rows added below are shown
            // in it through rowsAdapter.
            val root= super.onCreateView(inflater, container, savedInstanceState)
            try{
                // type is required. If it is missing, getString throws, the outer catch skips all
                // branch selection, and the fragment stays empty.
                val contentType=contents.getString("type").toLowerCase()
                var url= try { if(!contents.isNull("url")) contents.getString("url") else "" }catch (ex:Exception){""}
                // The home screen subscribes to change events before building its local rows, so
                // onChanged can later rebuild history and favourites.
                if(contentType.equals("home",true)){
                    ContentsManager.getInstance().changeListeners.add(this)
                    loadLocalRows()
                }else if(contentType.equals("webcast",true)){
                    // The webcast, omnievent, cocoaevt and adultxtream branches each show the busy
                    // indicator and start a dedicated loader with a fresh KeywordCardPresenter
                    // bound to this fragment.
                    val presenter=
                        KeywordCardPresenter(owner.requireContext(),this)
                    val mainActivity= SboxApplication.mainActivity!!
                    mainActivity.setBusyVisible(true)
                    CoroutineScope(Dispatchers.Main).launch(
                        block = CreateWebCastRowsCoroutine(presenter,this)
                    )
                }else if(contentType.equals("omnievent",true)){
                    val presenter= KeywordCardPresenter(owner.requireContext(), this)
                    val mainActivity= SboxApplication.mainActivity!!
                    mainActivity.setBusyVisible(true)
                    CoroutineScope(Dispatchers.Main).launch(
                        block = OmniEventRowsLoader(presenter,this)
                    )
                }else if(contentType.equals("cocoaevt",true)){
                    val presenter= KeywordCardPresenter(owner.requireContext(), this )
                    val mainActivity= SboxApplication.mainActivity!!
                    mainActivity.setBusyVisible(true)
                    CoroutineScope(Dispatchers.Main).launch(
                        block = CocoaHotEventRowsLoader(presenter,this)
                    )
                }else if(contentType.equals("xtreamvod",true)){
                    val contentsManager=ContentsManager.getInstance()
                    // Xtream screens subscribe to change events only while isExiting is set, yet
                    // always subscribe to refresh events. onRefresh relies on the same flag to
                    // decide where the favourites row goes.
                    if(contentsManager.isExiting){
                        contentsManager.changeListeners.add(this)
                    }
                    contentsManager.refreshListeners.add(this)
                    loadXtreamVod()
                }else if(contentType.equals("xtreamseries",true)){
                    val contentsManager=ContentsManager.getInstance()
                    if(contentsManager.isExiting){
                        contentsManager.changeListeners.add(this)
                    }
                    contentsManager.refreshListeners.add(this)
                    loadXtreamSeries()
                }else if(contentType.equals("adultxtream",true)){
                    // Adult Xtream screens subscribe to refresh events only, never to change
                    // events, whatever isExiting is.
                    val contentsManager=ContentsManager.getInstance()
                    contentsManager.refreshListeners.add(this)
                    val presenter= KeywordCardPresenter(owner.requireContext(), this )
                    val mainActivity= SboxApplication.mainActivity!!
                    mainActivity.setBusyVisible(true)
                    CoroutineScope(Dispatchers.Main).launch(
                        block = AdultXtreamRowsLoader(presenter,this)
                    )
                }
                else if(contentType.equals("group",true)){
                    // Group screens build their rows from the services listed in collections.
                    loadCollections()
                }else{
                    // Fallback order for any other type: an addon key wins; otherwise a non-empty
                    // url builds rows from that URL; otherwise the inline collections array makes
                    // one row per entry.
                    if(contents.has("addon")) {
                        val presenter= KeywordCardPresenter(owner.requireContext(), this )
                        val mainActivity= SboxApplication.mainActivity!!
                        mainActivity.setBusyVisible(true)
                        CoroutineScope(Dispatchers.Main).launch(
                            block = AddonRowsLoader(this, presenter)
                        )
                    } else if (url.isNotEmpty()) {
                        val mainActivity= SboxApplication.mainActivity!!
                        mainActivity.setBusyVisible(true)
                        CoroutineScope(Dispatchers.Main).launch(
                            block = CreateRowsCoroutine(url,this ))
                    } else {
                        val rowPresenter= KeywordCardPresenter(owner.requireContext(), this )
                        // A missing collections array throws here, and the outer catch leaves the
                        // screen with no rows.
                        val collections=contents.getJSONArray("collections")
                        var isAdult=false
                        // isAdult stays false when it is missing or not a boolean.
                        try{isAdult=contents.getBoolean("isAdult")}catch (ex:Exception){}
                        for(i in 0 until collections.length()){
                            val collection=collections.getJSONObject(i)
                            // The row title falls back from label to title to name; if all three
                            // are missing, the header is empty.
                            var listName= try { if(!collection.isNull("label")) collection.getString("label") else "" }catch (ex:Exception){""}
                            if(listName.isEmpty()) listName= try { if(!collection.isNull("title")) collection.getString("title") else "" }catch (ex:Exception){""}
                            if(listName.isEmpty()) listName= try { if(!collection.isNull("name")) collection.getString("name") else "" }catch (ex:Exception){""}
                            var collectionType= try { if(!collection.isNull("type")) collection.getString("type") else "" }catch (ex:Exception){""}
                            collectionType=collectionType.toLowerCase()
                            // Folder entries inherit the screen's adult flag, and live entries on
                            // an adult screen are retyped to webcast before their row loads.
                            if(collectionType=="folder")
                                collection.put("isAdult",isAdult)
                            if(collectionType=="live"&&isAdult){
                                collection.put("type","webcast")
                            }
                            // The header id is the entry's index in collections, so ids are
                            // distinct within this screen.
                            val headerItem = HeaderItem(i.toLong(), listName)
                            val listRowAdapter = ArrayObjectAdapter(rowPresenter)
                            val row = CardListRow(headerItem, listRowAdapter, collection)
                            rowsAdapter.add(rowsAdapter.size(),row)
                            // Each row starts loading as soon as it is added. For rows without an
                            // addon, loadRow puts a loading card in first.
                            loadRow(row,true)
                        }
                    }
                }

            }catch (ex:Exception){}
            // Attached after 100 ms, like the grid's key listener; view? skips it if the view is
            // already gone.
            Handler().postDelayed({
                view?.setOnKeyListener(this)
            },100)
            return root
        }

        /**
         * Cancels loadRow's addon jobs and unsubscribes from both ContentsManager listener lists,
         * so their callbacks stop reaching this fragment once its view is gone.
         */
        override fun onDestroyView() {
            try {
                // Only jobs that are still active are cancelled.
                pendingJobs.forEach {
                    if(it.isActive)
                        it.cancel()
                }
            }catch (e:Exception){}
            ContentsManager.getInstance().changeListeners.remove(this)
            ContentsManager.getInstance().removeRefreshListener(this)
            super.onDestroyView()

        }

        /**
         * Starts the series loader for the Xtream client named by xtKey; a missing key is passed
         * on as an empty string.
         */
        fun loadXtreamSeries(){
            val presenterSelector=  KeywordCardPresenter(owner.requireContext(), this )
            val mainActivity= SboxApplication.mainActivity!!
            mainActivity.setBusyVisible(true)
            val data=contents
            val xtKey= try{if(!data.isNull("xtKey")) data.getString("xtKey") else ""}catch (ex:Exception){""}
            CoroutineScope(Dispatchers.Main).launch(
                block = XtreamSeriesRowsLoader(xtKey,presenterSelector,this)
            )
        }
        /**
         * Same as loadXtreamSeries, but starts the VOD loader.
         */
        fun loadXtreamVod(){
            val presenterSelector=  KeywordCardPresenter(owner.requireContext(), this )
            val mainActivity= SboxApplication.mainActivity!!
            mainActivity.setBusyVisible(true)
            val data=contents
            val xtKey= try{if(!data.isNull("xtKey")) data.getString("xtKey") else ""}catch (ex:Exception){""}
            CoroutineScope(Dispatchers.Main).launch(
                block = CreateXtreamVodRowsCoroutine(xtKey,presenterSelector,this)
            )
        }

        /**
         * Fetches the first or next page of one row, using that row's extra JSON as paging state,
         * so each row pages on its own. The isLoading flag in that JSON stops a second load from
         * starting while one is running.
         */
        fun loadRow(row:CardListRow,isFirstPage:Boolean){
            val contents=row.extra!!
            if(contents.has("isLoading")){
                if(contents.getBoolean("isLoading")) return
            }

            contents.put("isLoading",true)
            try{
                // Addon rows page by URL only. The first page uses url, later pages use nextUrl,
                // and an empty nextUrl means the row is complete.
                if(contents.has("addon")){
                    val adtNextUrl=try{if(!contents.isNull("nextUrl")) contents.getString("nextUrl") else ""}catch (ex:Exception){""}
                    // A missing url throws here. The catch below then lets the row continue into
                    // the non-addon paging path with isLoading already set.
                    var url= contents.getString("url")
                    if(!isFirstPage){
                        if(adtNextUrl.isEmpty()) {
                            contents.put("isLoading", false)
                            return
                        }
                        url=adtNextUrl
                    }
                    // This addon launch is the only one stored in pendingJobs, so it is the only
                    // one onDestroyView cancels. Values are passed in through ref holders.
                    val job= CoroutineScope(Dispatchers.Main).launch {
                        updateRow(this,this@ContentRowsFragment,ref(contents),isFirstPage,row,ref(url))
                    }
                    pendingJobs.add(job)
                    return
                }
            }catch (ex:Exception){}
            var nextPage= try{if(!contents.isNull("nextPage")) contents.getString("nextPage") else ""}catch (ex:Exception){""}
            var nextPageNo=0
            // Same two paging styles as the grid: a nextPage URL, or a positive pageInfo.nextPage
            // number marked by "*".
            if(nextPage=="") {
                nextPageNo=try{ contents.getJSONObject("pageInfo").getInt("nextPage") }catch (ex:Exception){0}
                if(nextPageNo<=0){
                    nextPage=""
                }else{
                    nextPage="*"
                }
            }
            if(isFirstPage || nextPage!=""){
                val targetUrl= if(isFirstPage) try{if(!contents.isNull("url")) contents.getString("url") else ""}catch (ex:Exception){""} else try{if(!contents.isNull("nextPage")) contents.getString("nextPage") else ""}catch (ex:Exception){""}
                val adapter=row.adapter as ArrayObjectAdapter
                // Only the first page adds a placeholder card, with type loading and isShow true,
                // at the end of the row; later pages add none.
                if(isFirstPage){
                    val item=JSONObject()
                    item.put("type","loading")
                    item.put("isShow",true)
                    adapter.add(adapter.size(),item)
                }
                // Every value reaches the loader wrapped in a Ref holder, and the page number in
                // an IntRef.
                CoroutineScope(Dispatchers.Main).launch(
                    block = UpdateContentsCoroutine(ref(targetUrl),ref(contents),isFirstPage,Ref.IntRef().apply { element = nextPageNo },ref(adapter),this,row)
                )
            }else{
                // Nothing to fetch, so the row's flag is released right away.
                contents.put("isLoading",false)
            }
        }
        /**
         * Card index at the last LEFT key-down within the selected row. The key-up checks it in
         * the same way the grid checks lastColumn.
         */
        var focusedIndex=0
        /**
         * Blocks UP on the first row, DOWN on the last row and LEFT on the first card. A further
         * LEFT from the first card hands focus to the main list. A long centre press, or the
         * release of MENU, opens the item menu.
         */
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                if(keyCode==KeyEvent.KEYCODE_DPAD_UP){
                    val pos=selectedPosition
                    if(pos==0) return true
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                    val pos=selectedPosition
                    if(pos==rowsAdapter.size()-1) return true
                }else if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
                    // The view is cast to BaseCardView, so this branch expects the key on a card.
                    // The card's tag is its data object, looked up in the selected row's adapter.
                    val cardView=v as BaseCardView
                    val row=rowsAdapter.get(selectedPosition)as CardListRow
                    val adapter=row.adapter as ArrayObjectAdapter
                    val targetTag=cardView.getTag()
                    focusedIndex=adapter.indexOf(targetTag)
                    // Example: a tag found at index 0 gives focusedIndex 0, so the press is
                    // swallowed. A tag not found gives -1, and the key passes through.
                    if(focusedIndex==0) return true
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.isLongPress){
                    try{
                        showItemMenu((v as BaseCardView).tag as JSONObject,v)
                    }catch (ex:Exception){}
                }
            }else if(event.action == KeyEvent.ACTION_UP){
                // MENU release is always consumed, even when no menu can be built for the card.
                if(keyCode==KeyEvent.KEYCODE_MENU){
                    try{
                        showItemMenu((v as BaseCardView).tag as JSONObject,v)
                    }catch (ex:Exception){}
                    return true
                }
                if(keyCode==KeyEvent.KEYCODE_DPAD_UP){
                    val pos=selectedPosition
                    if(pos==0) return true
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                    val pos=selectedPosition
                    if(pos==rowsAdapter.size()-1) return true
                }else if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
                    val cardView=v as BaseCardView
                    val row=rowsAdapter.get(selectedPosition)as CardListRow
                    val adapter=row.adapter as ArrayObjectAdapter
                    val targetTag=cardView.getTag()
                    val currentIndex=adapter.indexOf(targetTag)
                    // As in the grid, focus leaves for the main list only when the card was first
                    // in its row both before and after the press.
                    if(focusedIndex==0&&currentIndex==0) {
                        val mainActivity= SboxApplication.mainActivity!!
                        mainActivity.mainFragment!!.mainList.requestFocus()
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Rebuilds the history and favourites rows from the current lists. For home, both come
         * from the ChannelList groups *hist and *fav, and a clear event does nothing. For screens
         * with xtKey, only history is read, from that client's RecentHistory. A row is created
         * when its list becomes non-empty, refilled when already shown, and removed when its list
         * is empty.
         */
        override fun onChanged(isCleared:Boolean) {
            val rowPresenter= KeywordCardPresenter(owner.requireContext(), this )
            var favListArray= ArrayList<JSONObject>()
            var historyListArray= ArrayList<JSONObject>()
            try{
                val contentType=contents.getString("type").toLowerCase()
                var nameRes=R.string.ch_history
                var rowIndex=0
                if(contentType=="home"){
                    if(isCleared) return
                    val list= ChannelList.getInstance()
                    // Unchecked casts to the group lists. addAll below copies their current items
                    // into the row adapter.
                    historyListArray= list.groups["*hist"] as ArrayList<JSONObject>
                    favListArray= list.groups["*fav"] as ArrayList<JSONObject>
                }else if(contents.has("xtKey")){
                    val xtreamClient=try{if(!contents.isNull("xtKey")) contents.getString("xtKey") else ""}catch (ex:Exception){""}
                    val xtreamHistory=ContentsManager.getInstance().xtreamClients[xtreamClient] as RecentHistory
                    historyListArray= xtreamHistory.history
                    nameRes=R.string.history
                    rowIndex=1
                }
                if(historyListArray.size>0) {
                    var rowAdapter: ArrayObjectAdapter?
                    if(historyRow==null){
                        // Home places history at index 0; Xtream screens place it at index 1,
                        // below the row that is already first.
                        val header = HeaderItem(0L, owner.requireContext().resources.getString(nameRes))
                        rowAdapter = ArrayObjectAdapter(rowPresenter)
                        historyRow= CardListRow(header, rowAdapter, JSONObject())
                        rowsAdapter.add(rowIndex,historyRow)
                    }else{
                        rowAdapter = historyRow!!.adapter as ArrayObjectAdapter
                        rowAdapter!!.clear()

                    }
                    // The adapter was cleared just above (or is new), so this replaces the row's
                    // cards with the list's current items.
                    rowAdapter!!.addAll(0,historyListArray)
                }else{
                    if(historyRow!=null) {
                        rowsAdapter.remove(historyRow)
                    }
                    historyRow=null
                }
            }catch (ex:Exception){}
            try{
                if(favListArray.size>0) {
                    var rowAdapter: ArrayObjectAdapter?
                    if(favoritesRow==null){
                        val header = HeaderItem(1L, owner.requireContext().resources.getString(R.string.ch_fav))
                        rowAdapter = ArrayObjectAdapter(rowPresenter)
                        favoritesRow= CardListRow(header, rowAdapter, JSONObject())
                        // On home, favourites go directly below history when history is shown, and
                        // to the top otherwise, matching the order that loadLocalRows builds.
                        if(historyRow==null){
                            rowsAdapter.add(0,favoritesRow)
                        }else{
                            rowsAdapter.add(1,favoritesRow)
                        }
                    }else{
                        rowAdapter = favoritesRow!!.adapter as ArrayObjectAdapter
                        rowAdapter!!.clear()
                    }
                    rowAdapter!!.addAll(0,favListArray)
                }else{
                    if(favoritesRow!=null) {
                        rowsAdapter.remove(favoritesRow)
                    }
                    favoritesRow=null
                }
            }catch (ex:Exception){}
            try{
                // Forces a layout pass and a full data refresh so that rows inserted, refilled or
                // removed above are redrawn; each step is skipped if the grid view is not ready.
                val layMngr=verticalGridView.layoutManager
                layMngr!!.requestLayout()
            }catch (ex:Exception){}
            try{
                val adapter=verticalGridView.adapter
                adapter!!.notifyDataSetChanged()
            }catch (ex:Exception){}

        }

        /**
         * Rebuilds the favourites folder for Xtream VOD and series screens from the client's
         * favourites. Two things are kept in step: a *fav card at the front of the first row, and
         * a row listing the favourites inserted at rowIndex.
         */
        override fun onRefresh() {
            try{
                val contentType=contents.getString("type").toLowerCase()
                val xtreamCode=try{if(!contents.isNull("xtKey")) contents.getString("xtKey") else ""}catch (ex:Exception){""}
                var favList=ArrayList<JSONObject>()
                var mType="movie"
                // rowIndex is 2 only when isExiting is set and the client has history, which is
                // when onChanged may have put a history row at index 1; in every other case it is
                // 1.
                var rowIndex=2
                try {
                    if(contentType=="xtreamvod"){
                        val xtreamClient = ContentsManager.getInstance().xtreamClients[xtreamCode]
                        val movieProvider=xtreamClient as MovieProvider
                        favList=movieProvider.favorites
                        if(!ContentsManager.getInstance().isExiting || movieProvider.history.size<=0) rowIndex=1

                    }else if(contentType=="xtreamseries"){
                        mType="series"
                        val xtreamClient = ContentsManager.getInstance().xtreamClients[xtreamCode]
                        val seriesProvider=xtreamClient as SeriesProvider
                        favList=seriesProvider.favorites
                        if(!ContentsManager.getInstance().isExiting || seriesProvider.history.size<=0) rowIndex=1
                    }else{
                        rowIndex=1
                    }

                }catch (ex:Exception){
                    rowIndex=1
                }
                // An existing folder row is cleared first. When favourites are now empty, the
                // first row is searched for the *fav card; once it is found, both that card and
                // the folder row are dropped.
                if(favoritesFolderRow!=null) {
                    val rowAdapter:ArrayObjectAdapter? = favoritesFolderRow!!.adapter as ArrayObjectAdapter
                    rowAdapter!!.clear()
                    if(favList.size<=0){
                        val folderRow = rowsAdapter.get(0) as CardListRow
                        val folderAdapter: ArrayObjectAdapter? = folderRow.adapter as ArrayObjectAdapter

                        for(i in 0 until folderAdapter!!.size()){
                            val card = folderAdapter.get(i)as JSONObject
                            val id= try{ if(!card.isNull("id")) card.getString("id") else ""}catch (ex:Exception){""}
                            if(id.equals("*fav",true)){
                                folderAdapter.remove(card)
                                rowsAdapter.remove(favoritesFolderRow)
                                favoritesFolderRow =null
                                break
                            }
                        }
                    }else{
                        rowAdapter!!.addAll(0,favList)
                    }
                }else if(favList.size>0){
                    // With no folder row yet and some favourites, a grid-type folder card is put
                    // first in row 0 and a matching row is inserted at rowIndex. mType records
                    // movie or series.
                    val folderRow = rowsAdapter.get(0) as CardListRow
                    val folderAdapter: ArrayObjectAdapter? = folderRow.adapter as ArrayObjectAdapter

                    val folderJson= JSONObject()
                    folderJson.put("type","xtFolder")
                    folderJson.put("viewType","grid")
                    folderJson.put("mType",mType)
                    folderJson.put("name",SboxApplication.appContext.resources.getString(R.string.fav))
                    folderJson.put("id","*fav")
                    folderJson.put("list",favList)

                    folderAdapter!!.add(0,folderJson)
                    val contents=JSONObject()
                    contents.put("type","Folder")
                    contents.put("id",id)
                    contents.put("name",SboxApplication.appContext.resources.getString(R.string.fav))
                    contents.put("list", favList)
                    val rowPresenter= KeywordCardPresenter(owner.requireContext(), this@ContentRowsFragment )

                    var header = HeaderItem(1L,contents.getString("name"))
                    var listRowAdapter = ArrayObjectAdapter(rowPresenter)
                    favoritesFolderRow = CardListRow(header, listRowAdapter, contents)
                    rowsAdapter.add(rowIndex,favoritesFolderRow)

                    listRowAdapter.addAll(0,favList)
                }
                // A full refresh so the inserted, refilled or removed row and card are redrawn.
                val adapter=verticalGridView.adapter
                adapter!!.notifyDataSetChanged()
            }catch (ex:Exception){}
        }

        /**
         * Builds the list for a group screen. The first entry, Services, collects a folder card
         * for each YouTube service; after it comes one entry per service that points at its
         * videos. Each base URL reuses a single AddonClient through ContentsManager.addons, and
         * the finished list is handed to createGroupRows.
         */
        fun loadCollections(){
            val presenter= KeywordCardPresenter(owner.requireContext(), this)
            var addons=ArrayList<JSONObject>()
            try{
                val services=contents.getJSONArray("collections")
                val folderList=JSONObject()
                val folderItems=ArrayList<JSONObject>()
                folderList.put("name",SboxApplication.appContext.getString(R.string.services))
                folderList.put("list",folderItems)
                addons.add(folderList)
                for(i in 0 until services.length()){
                    try{
                        val item=services.getJSONObject(i)
                        // Copied through toString so that the type and url rewritten below do not
                        // change the caller's collections JSON.
                        val service=JSONObject(item.toString())
                        var stype=service.getString("type")
                        stype=stype.lowercase()
                        // Only services of type youtube are used. The inner catch skips a bad
                        // entry without stopping the rest.
                        if(stype=="youtube"){
                            val baseURL=service.getString("url")
                            val addonClient=ContentsManager.getInstance().addons.getOrPut(baseURL) { AddonClient(baseURL) }

                            val contents=JSONObject()
                            contents.put("name",service.getString("name"))

                            val initialUrl=JSONObject()
                            initialUrl.put("type","videos")
                            contents.put("addon",addonClient)
                            // The url fields carry a small JSON request rather than an address:
                            // videos for the service's row, playlists for its folder card.
                            contents.put("url",initialUrl.toString())
                            addons.add(contents)

                            val folderUrl=JSONObject()
                            folderUrl.put("type","playlists")
                            service.put("type","folder")
                            service.put("addon",addonClient)
                            service.put("url",folderUrl.toString())
                            folderItems.add(service)
                        }
                    }catch (ex: Exception){
                    }
                }
            }catch (ex:Exception){
                // If collections is missing, the list is emptied, so even the Services entry is
                // dropped and createGroupRows receives nothing.
                addons=ArrayList<JSONObject>()
            }
            try{
                CoroutineScope(Dispatchers.Main).launch {
                    createGroupRows(addons,presenter,this@ContentRowsFragment)
                }
            }catch (ex:Exception){}
        }

        /**
         * Builds the home screen as a history row, then a favourites row, then one row per entry
         * in contents.list. Each block has its own try, so a failure in one leaves the others.
         * Entries of a special type get a loading card and a dedicated loader; the rest page
         * through loadRow.
         */
        fun loadLocalRows(){
            val rowPresenter= KeywordCardPresenter(owner.requireContext(), this )
            try{
                val list= ChannelList.getInstance()
                val historyListArray= list.groups["*hist"] as ArrayList<JSONObject>
                if(historyListArray.size>0) {
                    val header = HeaderItem(0, owner.requireContext().resources.getString(R.string.ch_history))
                    val listRowAdapter = ArrayObjectAdapter(rowPresenter)
                    historyRow= CardListRow(header, listRowAdapter, JSONObject())
                    rowsAdapter.add(rowsAdapter.size(),historyRow)
                    listRowAdapter.addAll(0,historyListArray)
                }
            }catch (ex:Exception){}
            try{
                val list= ChannelList.getInstance()
                val favListArray= list.groups["*fav"] as ArrayList<JSONObject>
                if(favListArray.size>0) {
                    val header = HeaderItem(1, owner.requireContext().resources.getString(R.string.ch_fav))
                    val listRowAdapter = ArrayObjectAdapter(rowPresenter)

                    favoritesRow= CardListRow(header, listRowAdapter, JSONObject())
                    rowsAdapter.add(rowsAdapter.size(),favoritesRow)
                    listRowAdapter.addAll(0,favListArray)
                }
            }catch (ex:Exception){}
            try{
                val services=contents.getJSONArray("list")

                for(i in 0 until services.length()){
                    try{
                        val item=services.getJSONObject(i)
                        // Every list row shares header id 1 with favourites. title is required,
                        // and an entry without it is skipped.
                        val header = HeaderItem(1, item.getString("title"))
                        val listRowAdapter = ArrayObjectAdapter(rowPresenter)
                        val row = CardListRow(header, listRowAdapter, item)
                        rowsAdapter.add(rowsAdapter.size(),row)

                        // Types are compared case-sensitively here, unlike the lowercased checks
                        // in onCreateView.
                        var type= try{ if(!item.isNull("type")) item.getString("type") else ""}catch (ex:Exception){""}
                        if(type=="omniEvent") {
                            val loadingItem = JSONObject()
                            loadingItem.put("type", "loading")
                            loadingItem.put("isShow", true)
                            listRowAdapter.add(listRowAdapter.size(), loadingItem)
                            CoroutineScope(Dispatchers.Main).launch(
                                block = HomeRowsLoader(listRowAdapter, item)
                            )
                        }else if(type=="cocoaEvt") {
                            val loadingItem = JSONObject()
                            loadingItem.put("type", "loading")
                            loadingItem.put("isShow", true)
                            listRowAdapter.add(listRowAdapter.size(), loadingItem)
                            CoroutineScope(Dispatchers.Main).launch(
                                block = ExpiredFilterRowLoader(listRowAdapter,this@ContentRowsFragment,row)
                            )
                        }else if(type=="xtreamVod"){
                            val loadingItem = JSONObject()
                            loadingItem.put("type", "loading")
                            loadingItem.put("isShow", true)
                            listRowAdapter.add(listRowAdapter.size(), loadingItem)
                            CoroutineScope(Dispatchers.Main).launch(
                                block = VodCategoryRowLoader(item,listRowAdapter,this@ContentRowsFragment,row)
                            )
                        }else if(type=="xtreamSeries"){
                            val loadingItem = JSONObject()
                            loadingItem.put("type", "loading")
                            loadingItem.put("isShow", true)
                            listRowAdapter.add(listRowAdapter.size(), loadingItem)
                            CoroutineScope(Dispatchers.Main).launch(
                                block = SeriesRowLoader(item,listRowAdapter,this@ContentRowsFragment,row)
                            )
                        } else{
                            loadRow(row,true)
                        }

                    }catch (ex:Exception){}
                }
            }catch (ex:Exception){}
        }
        /**
         * Opens a popup with Delete and Delete all, but only for cards marked isHistory; any other
         * card, or a card without the flag, gets no menu. Clicks go to MenuItemHandler together
         * with the card and this fragment.
         */
        fun showItemMenu(obj:JSONObject,clickedView: View){
            val activity= SboxApplication.mainActivity!!
            val context: Context = ContextThemeWrapper(activity, R.style.SboxPopupMenu)
            val popup = PopupMenu(context , clickedView, Gravity.CENTER, 0, R.style.SboxPopupMenu)
            var isHistory=false
            try{
                try{
                    isHistory=obj.getBoolean("isHistory")
                }catch (ex:Exception){}
                if(isHistory){
                    val menu=popup.menu
                    var deleteItem=menu.add(R.string.delete)
                    deleteItem.setIcon(R.drawable.ic_baseline_delete_forever_w)
                    deleteItem=menu.add(R.string.delete_all)
                    deleteItem.setIcon(R.drawable.ic_baseline_delete_forever_w)
                }else
                    return
            }catch (ex:Exception){
                return
            }
            // force the popup to show the item icons
            try{
                val fields = popup.javaClass.declaredFields
                for (field in fields) {
                    if ("mPopup" == field.name) {
                        field.isAccessible = true
                        val menuPopupHelper = field[popup]
                        val classPopupHelper = Class.forName(menuPopupHelper
                            .javaClass.name)
                        val setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", Boolean::class.javaPrimitiveType)
                        setForceIcons.invoke(menuPopupHelper, true)
                        break
                    }
                }
            }catch (ex:Exception){}

            popup.show()
            popup.setOnMenuItemClickListener(MenuItemHandler(activity,obj,this))
        }
        /**
         * Lists the card's urls as popup items, using each entry's index in urls as the item id so
         * the click listener can map it back. Items that name a team get that team's icon, loaded
         * through Glide into the item after the menu is built. On dismiss, FocusRestoreListener is
         * given the clicked view.
         */
        fun showUrlMenu(obj:JSONObject,clickedView: View){
            val activity= SboxApplication.mainActivity!!
            val context: Context = ContextThemeWrapper(activity, R.style.SboxPopupMenu)
            val popup = PopupMenu(context , clickedView, Gravity.BOTTOM, 0, R.style.SboxPopupMenu)
            try{

                val urls=obj.getJSONArray("urls")
                // A missing urls key throws and the outer catch shows nothing; an empty array
                // returns before the popup is built.
                if(urls==null||urls.length()==0) return
                val menu=popup.menu
                val urlCount=urls.length()
                for(i in 0 until urlCount){
                    try{
                        val url=urls.getJSONObject(i)
                        val menuItem=menu.add(Menu.NONE, i, Menu.NONE, url.getString("label"))

                        val teamId=try{if(!url.isNull("team")) url.getString("team") else ""}catch (ex:Exception){""}
                        if(teamId.isNotEmpty()){
                            // A team id that is not in teamsById throws here. The inner catch then
                            // skips only the icon, because the item has already been added.
                            val team=EventCatalog.getInstance().teamsById.getJSONObject(teamId)
                            var imagePath= try { if(!team.isNull("icon")) team.getString("icon") else "" }catch (ex:Exception){""}
                            Glide.with(activity)
                                .asBitmap()
                                .load(imagePath)
                                .into(MenuIconTarget(menuItem,this))

                        }

                    }catch (ex:Exception){}
                }
                // force the popup to show the item icons
                val fields = popup.javaClass.declaredFields
                for (field in fields) {
                    if ("mPopup" == field.name) {
                        field.isAccessible = true
                        val menuPopupHelper = field[popup]
                        val classPopupHelper = Class.forName(menuPopupHelper
                            .javaClass.name)
                        val setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", Boolean::class.javaPrimitiveType)
                        setForceIcons.invoke(menuPopupHelper, true)
                        break
                    }
                }

                popup.show()
                popup.setOnMenuItemClickListener(ContextMenuItemClickListener(urls,obj,clickedView,this))
                popup.setOnDismissListener(FocusRestoreListener(
                    clickedView,2))
            }catch (ex: Exception){}
        }
    }

    /**
     * Reports whether the child's recycler adapter holds any item. For the rows child this counts
     * rows; for the grid child it counts cards. No child, no adapter or no grid holder all count
     * as no content.
     */
    fun hasContent():Boolean{
        return try{
            val adapter=when(currentFragment){
                is ContentRowsFragment ->{
                    (currentFragment as ContentRowsFragment).verticalGridView.adapter
                }
                is ContentGridFragment ->{
                    (currentFragment as ContentGridFragment).gridViewHolder!!.gridView.adapter
                }
                else-> return false
            }
            adapter!!.itemCount!=0
        }catch (ex: Exception){
            false
        }
    }

}

/** A holder of value, the form in which the loaders share their values. */
internal fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }
