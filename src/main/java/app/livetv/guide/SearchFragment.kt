/*
 * Runs a search screen on top of a base search fragment, whose results adapter starts with a row
 * of recent keywords. Each new query text is stored as a keyword and refills that row. It also
 * drops the older result rows and starts a search coroutine on the IO dispatcher, cancelling the
 * previous one. Key events arrive through the main activity's key listener list while the fragment
 * is started, and onKey keeps focus from leaving the edges of the rows. A long center press or a
 * menu key release opens a delete menu for keyword cards, and a full Back press removes the
 * fragment.
 */
package app.livetv.guide

import android.os.Bundle
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.SpeechOrbView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.channels.ContentsManager
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.ui.ContentsDetailFragment
import rows.CardListRow
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter
import content.JsonBuilder
import guide2.MenuItemHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import presenters.KeywordCardPresenter
import rows.CardRowPresenter
import search.SearchFragment as BaseSearchFragment
import java.lang.reflect.Method

/** Search screen that lists the recent keywords above the search results. */
class SearchFragment : BaseSearchFragment(), BaseSearchFragment.SearchQueryListener, View.OnKeyListener,
ContentsManager.RefreshListener {

    /**
     * The last query acted on. onQueryTextChange ignores text equal to it, so a repeated callback
     * with the same text neither re-adds the keyword nor restarts the search.
     */
    var lastKeyword = ""
    /**
     * Only items whose type is "keyword" get a menu, holding the remove and remove-all entries.
     * Any other type, a missing type or an error returns without showing anything. MenuItemHandler
     * receives the click together with the item and this fragment.
     */
    fun showItemMenu(item: JSONObject, v: View) {
        val activity = SboxApplication.mainActivity!!
        val context = ContextThemeWrapper(activity, R.style.SboxPopupMenu)
        val menu = PopupMenu(context, v, Gravity.CENTER, 0,
            R.style.SboxPopupMenu)
        try {
            var type = ""
            try {
                if (!item.isNull("type")) {
                    type = item.getString("type")
                }
            } catch (ex: Exception) {
            }
            if (type == "keyword") {
                val menuItem = menu.menu
                menuItem.add(R.string.rm_keyword).setIcon(R.drawable.ic_baseline_delete_forever_w)
                menuItem.add(R.string.rm_all_keyword).setIcon(R.drawable.ic_baseline_delete_forever_w)
            } else {
                return
            }
        } catch (ex: Exception) {
            return
        }

        //show icons in popup menu
        try {
            // PopupMenu does not show item icons on its own. The private mPopup helper is reached
            // by reflection and its setForceShowIcon(true) is called. If the field or method is
            // missing, the exception is swallowed and the menu shows without icons.
            val popup = menu.javaClass.declaredFields.find { it.name == "mPopup" }
            if (popup != null) {
                popup.isAccessible = true
                val menuPopupHelper = popup[menu]
                val classPopupHelper =
                    Class.forName(menuPopupHelper.javaClass.name)
                val setForceIcons: Method = classPopupHelper.getMethod("setForceShowIcon",
                    Boolean::class.javaPrimitiveType)
                setForceIcons.invoke(menuPopupHelper, true)
            }
        } catch (ex: Exception) {
        }
        menu.show()
        menu.setOnMenuItemClickListener(MenuItemHandler(activity, item, this))
    }
    /**
     * Created directly rather than through a ViewModelProvider. Its viewModelScope runs the search
     * coroutines, and onDestroy cancels the last job itself.
     */
    inner class KeywordViewModel : ViewModel() {
        var searchJob: Job? = null
    }
    val keywordViewModel = KeywordViewModel()
    /**
     * Set by a Back key down and read by the Back key up, which then closes the fragment. Every
     * key down first clears it, so another key pressed in between stops the close.
     */
    var backToDetail = false
    /**
     * The view that got the last key down. A DPAD Up release acts on a keyword card only when the
     * same card took the press.
     */
    var lastFocusedView: View? = null
    /**
     * Rows of the results. Index 0 is the recent keywords row added in onCreateView, and
     * onQueryTextChange removes only the rows after it.
     */
    var rowAdapter: ArrayObjectAdapter? = null
    /**
     * onRefresh repaints this detail fragment's card. While it is null, the resulting exception is
     * caught and nothing is drawn.
     */
    var detailFragment: ContentsDetailFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val layout = super.onCreateView(inflater, container, savedInstanceState)
        layout.setBackgroundResource(R.drawable.background)
        rowAdapter = ArrayObjectAdapter(CardRowPresenter())
        // This fragment answers its own query callbacks, so every text change reaches
        // onQueryTextChange below.
        setSearchQueryListener(this)
        // Sets the inherited status flags to 1 while this screen is built.
        pendingFocusFlags = 1

        // Show recent keywords
        val resultsHeader = requireActivity().resources.getString(
            R.string.recent_keyword)
        val header = HeaderItem(1, resultsHeader)
        val presenter = KeywordCardPresenter(requireActivity(), null)
        // recentRow is kept in a field so later queries can clear and refill the keyword row in
        // place.
        recentRow = ArrayObjectAdapter(presenter)
        val json = JSONObject()
        val listRowAdapter = rowAdapter!!
        val row = CardListRow(header, recentRow!!, json)
        // The new adapter is empty, so adding at its size puts the keyword row at index 0, the
        // index that result clearing skips.
        listRowAdapter.add(listRowAdapter.size(), row)
        addRecentItems(recentRow, ContentsManager.getInstance().recentKeywords)
        setOnItemViewClickedListener(CardActionHandler(this))
        // The detail card is redrawn on refreshes until the view goes (onDestroyView).
        ContentsManager.getInstance().addRefreshListener(this)

        // Focus setup runs 100 ms later on this thread's looper, after the layout returned here
        // has been attached.
        Handler().postDelayed(DelayedFocusRunnable(this, 0), 100)
        return layout
    }
    /**
     * Each keyword object gets the search icon as resId before it is added. The objects in the
     * given array are changed themselves, and a null adapter or array adds nothing.
     */
    fun addRecentItems(adapter: ArrayObjectAdapter?, items: JSONArray?) {
        if (adapter != null && items != null) {
            for (i in 0 until items.length()) {
                items.getJSONObject(i).put("resId", R.drawable.ic_baseline_search_w)
                adapter.add(items.getJSONObject(i))
            }
        }
    }
    /**
     * Undoes the registration made in onCreateView, so each created view registers once and
     * unregisters once.
     */
    override fun onDestroyView() {
        ContentsManager.getInstance().removeRefreshListener(this)
        super.onDestroyView()
    }

    /** A search still running when the screen goes ends with it. */
    override fun onDestroy() {
        keywordViewModel.searchJob?.cancel()
        super.onDestroy()
    }

    companion object {
        var sShowRecent = true
    }
    var recentRow: ArrayObjectAdapter? = null
    /**
     * onKey only receives keys between onStart and onStop, as the fragment joins the activity's
     * key listener list here and leaves it in onStop.
     */
    override fun onStart() {
        super.onStart()
        SboxApplication.mainActivity!!.keyListeners.add(this)
    }
    override fun onStop() {
        SboxApplication.mainActivity!!.keyListeners.remove(this)
        super.onStop()
        val activity = SboxApplication.mainActivity!!
        // The activity's busy indicator is hidden whenever this screen stops.
        activity.setBusyVisible(false)
    }

    /**
     * Submitting starts nothing, since searches already start on each text change. Returning true
     * marks the event handled.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return true
    }

    /**
     * Empty text, and text equal to lastKeyword, is ignored. Otherwise the text is stored as a
     * keyword, the recent row is rebuilt, the rows after index 0 are dropped, and a new search
     * replaces any running one. For example, typing "ne" then "new" starts two searches, and the
     * second cancels the first.
     */
    override fun onQueryTextChange(newQuery: String): Boolean {
        if (newQuery != null && newQuery.isNotEmpty() && lastKeyword != newQuery) {
            lastKeyword = newQuery
            val keyword = JsonBuilder.of(
                "type", "keyword",
                "name", newQuery)
            ContentsManager.getInstance().addKeyword(keyword)
            recentRow!!.clear()
            addRecentItems(recentRow,
                ContentsManager.getInstance().recentKeywords)

            if (!newQuery.isNullOrEmpty()) {
                // Removes all but the first row. To make sure the recent row is not modified
                try {
                    val categoryRowAdapter = rowAdapter!!
                    // Removes size - 1 rows from index 1, so row 0 stays. With only the keyword
                    // row the count is 0, and any failure is ignored.
                    categoryRowAdapter.removeItems(1, categoryRowAdapter.size() - 1)
                } catch (ex: Exception) {

                }

                // Try abandon ongoing search job
                keywordViewModel.searchJob?.cancel()
                try {
                    // The job is kept so the next text change and onDestroy can cancel it.
                    // SearchModelsCoroutine gets this coroutine's scope as its argument.
                    keywordViewModel.searchJob = keywordViewModel.viewModelScope.launch(Dispatchers.IO) {
                        SearchModelsCoroutine(this@SearchFragment, newQuery).run(this)
                    }
                }catch(e : Exception) {
                }
            }
        }
        return true
    }
    /**
     * Key downs record the view and return true to swallow moves past an edge, while key ups carry
     * out the actions. Returning false leaves the key to normal focus handling.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        when(event!!.action) {
            KeyEvent.ACTION_DOWN -> {
                backToDetail = false
                lastFocusedView = v
                when(keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        // Back is consumed on key down, and closing waits for the matching key up.
                        backToDetail = true
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if(v is SpeechOrbView) {
                            return true
                        }
                        // Down is swallowed when the last row is selected, so focus stays in the
                        // results at the bottom.
                        if(resultsFragment!!.verticalGridView.selectedPosition == rowAdapter!!.size() - 1) {
                            return true
                        }

                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Up from a keyword card, the speech orb or the keyword row is swallowed
                        // here. For keyword cards and the keyword row, the key up then moves focus
                        // to the text editor.
                        if(v is BaseCardView) {
                            try {
                                val item = v.tag as JSONObject
                                if(item.getString("type") == "keyword") {
                                    return true
                                }
                            }catch(ex : Exception) {

                            }
                        }else if(v is SpeechOrbView) {
                            return true
                        }else if(v is HorizontalGridView) {
                            // The keyword row's grid is recognised by a content description equal
                            // to the recent keyword title.
                            val description = resources.getString(R.string.recent_keyword)
                            if(v.contentDescription.equals(description)) {
                                return true
                            }
                        }

                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if(v is BaseCardView) {
                            // This is the card's index within the currently selected row. At index
                            // 0, Left is swallowed so focus stays on the first card; for example,
                            // the first card of row 2 gives 0 and the key is consumed.
                            val index = ((rowAdapter!![resultsFragment!!.verticalGridView.selectedPosition] as CardListRow)
                                .adapter as ArrayObjectAdapter).indexOf(v.tag)
                            if(index == 0) {
                                return true
                            }
                        }else if(v is HorizontalGridView) {
                            return true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        // A long center press opens the card's item menu. A view that is not a
                        // card makes the cast throw, which is caught, and the key is consumed
                        // either way.
                        if(event.isLongPress) {
                            try {
                                showItemMenu(((v as BaseCardView).tag as JSONObject), v)
                            }catch(e : Exception) {
                            }
                            return true
                        }
                    }
                }
            }
            KeyEvent.ACTION_UP -> {
                when(keyCode) {
                    // On release, the Menu key opens the focused card's menu with the same catch,
                    // and it is always consumed.
                    KeyEvent.KEYCODE_MENU -> {
                        try {
                            showItemMenu(((v as BaseCardView).tag as JSONObject), v)
                        }catch(e : Exception) {
                        }
                        return true
                    }

                    KeyEvent.KEYCODE_BACK -> {
                        // Only a Back down followed by its up, with no key between, closes the
                        // screen. The fragment is removed with a slide animation, and focus
                        // returns to the main fragment's search view.
                        if(backToDetail) {
                            backToDetail = false
                            val activity = SboxApplication.mainActivity!!
                            val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
                            fragmentTransaction.setCustomAnimations(
                                R.anim.slide_in_right,
                                R.anim.slide_out_right
                            )
                            fragmentTransaction.remove(this)
                            fragmentTransaction.commit()
                            activity.mainFragment!!.searchView.requestFocus()
                            return true
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Down from the speech orb was swallowed on key down, so the release moves
                        // focus to the results grid.
                        if(v is SpeechOrbView) {
                            resultsFragment!!.verticalGridView.requestFocus()
                            return true
                        }
                        if(resultsFragment!!.verticalGridView.selectedPosition == rowAdapter!!.size() - 1) {
                            return true
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Up on a keyword card counts only when the same card took the key down,
                        // and then focus goes to the search text editor.
                        if(lastFocusedView==v && v is BaseCardView) {
                            try {
                                val item = v.tag as JSONObject
                                if(item.getString("type") == "keyword") {
                                    searchBar!!.requestFocus(R.id.lb_search_text_editor)
                                    return true
                                }
                            }catch(ex : Exception) {

                            }
                        }else if(v is HorizontalGridView) {
                            val description = resources.getString(R.string.recent_keyword)
                            if(v.contentDescription.equals(description)) {
                                searchBar!!.requestFocus(R.id.lb_search_text_editor)
                                return true
                            }
                        }

                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if(v is BaseCardView) {
                            val index = ((rowAdapter!![resultsFragment!!.verticalGridView.selectedPosition] as CardListRow)
                                .adapter as ArrayObjectAdapter).indexOf(v.tag)
                            if(index == 0) {
                                return true
                            }
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * The base fragment shows rowAdapter, which is only set in onCreateView. A call before that
     * throws.
     */
    override fun getResultsAdapter(): ObjectAdapter {
        return rowAdapter!!
    }

    /**
     * Repaints the detail fragment's card from its contents. When there is no detail fragment or
     * card, the exception is ignored.
     */
    override fun onRefresh() {
        try {
            SboxPosterCardPresenter.populateCard(SboxApplication.appContext,
                detailFragment!!.contents, detailFragment!!.cardView!! as BaseCardView)
        }catch(e : Exception) {
        }
    }
}
