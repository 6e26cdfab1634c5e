/*
 * Hosts a leanback SearchBar above a child RowsSupportFragment of results, relaying the bar's text
 * to a SearchQueryListener and moving focus between the bar and the results. Text changes in the
 * bar go through onQuerySubmitted to onQueryTextSubmit. Submit and keyboard dismissal go through
 * onQueryChanged to onQueryTextChange and a delayed selectIndex. pendingFocusFlags holds two bits,
 * set when focus work is scheduled and cleared as it completes. The speech recognizer lives from
 * onResume to onPause, and a microphone grant that arrives while paused waits in
 * pendingSpeechStart for the next resume.
 */
package search

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import app.sbox.leanback.catchontv.R
import kotlin.jvm.internal.Ref
import permission.SearchPermissionListener

open class SearchFragment : Fragment() {

  @JvmField val searchDelayMs: Long = 300
  /**
   * These are distinct bits in pendingFocusFlags: selectIndex clears 1 once focus lands,
   * scheduleFocusUpdate sets 2 and onQuerySubmitted clears it.
   */
  @JvmField val focusPendingFlag = 1
  @JvmField val queryPendingFlag = 2
  var resultPosition: Int = 0
  @JvmField var resultsFragment: RowsSupportFragment? = null
  var speechRecognizer: SpeechRecognizer? = null
  @JvmField var searchQueryListener: SearchQueryListener? = null
  @JvmField var pendingQuery: String? = null
  @JvmField var searchBar: SearchBar? = null
  val simpleName = SearchSupportFragment::class.java.simpleName
  var itemClickedListener: OnItemViewClickedListener? = null
  var title: String? = null
  var badgeDrawable: Drawable? = null
  @JvmField var pendingFocusFlags: Int = 0
  var paused: Boolean = false
  var pendingSpeechStart: Boolean = false
  @JvmField val handler = Handler()
  @JvmField var resultsAdapter: ObjectAdapter? = null
  @JvmField var firstCreate: Boolean = true

  val queryKey = SearchSupportFragment::class.java.canonicalName + ".query"
  val titleKey = SearchSupportFragment::class.java.canonicalName + ".title"
  /**
   * This is a case-insensitive prefix test on the device model; when it is true, onResume and
   * onRequestPermissionsResult never start or stop recognition.
   */
  @JvmField var isAmazonFireTv = Build.MODEL.startsWith("AFT", true)
  val permissionListener = SearchPermissionListener(this)
  val dataUpdateRunnable = SearchRunnable(this, 0)
  val pendingQueryRunnable = SearchRunnable(this, 1)
  @JvmField val focusRunnable = SearchRunnable(this, 2)

  @JvmField val adapterDataObserver = object : ObjectAdapter.DataObserver() {
    // Removing before posting merges a burst of change notifications within one looper pass into a
    // single dataUpdateRunnable run.
    override fun onChanged() {
      handler.removeCallbacks(dataUpdateRunnable)
      handler.post(dataUpdateRunnable)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    group: ViewGroup?,
    bundle: Bundle?
  ): View {
    val root = inflater.inflate(R.layout.lb_search_fragment, group, false)
    val frame = root.findViewById<View>(R.id.lb_search_frame) as FrameLayout
    searchBar = frame.findViewById<View>(R.id.lb_search_bar) as SearchBar
    searchBar!!.setSearchBarListener(object : SearchBar.SearchBarListener {
      // Until a listener exists, the text is kept in pendingQuery rather than dropped.
      override fun onSearchQueryChange(query: String) {
        if (searchQueryListener != null) {
          this@SearchFragment.onQuerySubmitted(query)
        } else {
          pendingQuery = query
        }
      }

      override fun onSearchQuerySubmit(query: String) {
        this@SearchFragment.onQueryChanged(query)
      }

      override fun onKeyboardDismiss(query: String) {
        this@SearchFragment.onQueryChanged(query)
      }
    })
    searchBar!!.setSpeechRecognitionCallback(null)
    searchBar!!.setPermissionListener(permissionListener)
    val args = arguments
    if (args != null) {
      if (args.containsKey(queryKey)) {
        searchBar!!.setSearchQuery(args.getString(queryKey))
      }
      if (args.containsKey(titleKey)) {
        val title = args.getString(titleKey)
        this.title = title
        searchBar?.setTitle(title)
      }
    }
    if (badgeDrawable != null) {
      badgeDrawable = badgeDrawable
      searchBar?.setBadgeDrawable(badgeDrawable)
    }
    if (title != null) {
      this.title = title
      searchBar?.setTitle(title)
    }
    // A results fragment the child fragment manager already holds, as after recreation, is reused
    // so that a second one is not added to the frame.
    if (childFragmentManager.findFragmentById(R.id.lb_results_frame) == null) {
      resultsFragment = RowsSupportFragment()
      val transaction = childFragmentManager.beginTransaction()
      transaction.replace(R.id.lb_results_frame, resultsFragment!!)
      transaction.commit()
    } else {
      resultsFragment = childFragmentManager.findFragmentById(R.id.lb_results_frame) as RowsSupportFragment
    }
    resultsFragment!!.setOnItemViewSelectedListener(ItemSelectedDispatcher(this))
    resultsFragment!!.setOnItemViewClickedListener(itemClickedListener)
    resultsFragment!!.setExpand(true)
    // A listener set before the view existed gets its queued query work run; removing first keeps
    // at most one copy posted.
    if (searchQueryListener != null) {
      handler.removeCallbacks(pendingQueryRunnable)
      handler.post(pendingQueryRunnable)
    }
    return root
  }

  override fun onDestroy() {
    if (resultsAdapter != null) {
      // Unregistering stops later adapter changes from posting dataUpdateRunnable after
      // destruction.
      resultsAdapter!!.unregisterObserver(adapterDataObserver)
      resultsAdapter = null
    }
    super.onDestroy()
  }

  override fun onPause() {
    if (speechRecognizer != null) {
      // The bar is detached before destroy so it keeps no destroyed recognizer; onResume creates a
      // fresh one.
      searchBar!!.setSpeechRecognizer(null)
      speechRecognizer!!.destroy()
      speechRecognizer = null
    }
    paused = true
    super.onPause()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    // This matches PERMISSION_REQUEST_CODE and a first result of 0, the platform's granted value.
    // A grant that arrives while paused is deferred: pendingSpeechStart is set and the next
    // onResume starts recognition.
    if (requestCode == 0 && permissions.isNotEmpty() && permissions[0] == "android.permission.RECORD_AUDIO" && grantResults[0] == 0) {
      if (paused) {
        pendingSpeechStart = true
      } else if (!isAmazonFireTv) {
        searchBar!!.startRecognition()
      }
    }
  }

  override fun onResume() {
    super.onResume()
    paused = false
    if (speechRecognizer == null) {
      speechRecognizer = SpeechRecognizer.createSpeechRecognizer(requireContext())
      searchBar!!.setSpeechRecognizer(speechRecognizer)
    }
    // A deferred start is consumed once; otherwise recognition is stopped, so resuming does not
    // leave the bar listening.
    if (pendingSpeechStart) {
      pendingSpeechStart = false
      if (!isAmazonFireTv) {
        searchBar!!.startRecognition()
      }
    } else if (!isAmazonFireTv) {
      searchBar!!.stopRecognition()
    }
  }

  override fun onStart() {
    super.onStart()
    // This needs resultsFragment from onCreateView. A percent of -1 disables the percentage part
    // of each alignment, so items align at offset 0 and the window at the dimension's pixels from
    // the top, with no edge special-casing.
    val results = resultsFragment!!.verticalGridView
    val frameMarginTop = resources.getDimensionPixelSize(R.dimen.lb_search_browse_rows_align_top)
    results.setItemAlignmentOffset(0)
    results.setItemAlignmentOffsetPercent(-1.0f)
    results.setWindowAlignmentOffset(frameMarginTop)
    results.setWindowAlignmentOffsetPercent(-1.0f)
    results.setWindowAlignment(0)
    results.setFocusable(false)
    results.setFocusableInTouchMode(false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // firstCreate can only go from true to false: it stays true while creations carry no saved
    // state and, once false, is never reset here.
    if (firstCreate) firstCreate = savedInstanceState == null
    super.onCreate(savedInstanceState)
  }

  interface SearchQueryListener {
    fun onQueryTextSubmit(query: String): Boolean
    fun onQueryTextChange(newQuery: String): Boolean
    fun getResultsAdapter(): ObjectAdapter
  }

  fun selectIndex(position: Int) {
    // A row is selected only when the grid exists, results are non-empty and the grid accepts
    // focus; then the focus bit is cleared, so flags 3 become 2.
    if (resultsFragment != null && resultsFragment!!.verticalGridView != null && resultsAdapter!!.size() != 0 && resultsFragment!!.verticalGridView.requestFocus()) {
      pendingFocusFlags = pendingFocusFlags and focusPendingFlag.inv()
      resultsFragment!!.verticalGridView.setSelectedPosition(position)
    }
  }

  fun onQueryChanged(query: String) {
    if (query.isEmpty()) {
      scheduleFocusUpdate(false)
    } else {
      scheduleFocusUpdate(true)
      searchQueryListener?.onQueryTextChange(query)
    }
  }

  fun scheduleFocusUpdate(hasQuery: Boolean) {
    // This marks query focus work pending; for example, flags 0 become 2.
    pendingFocusFlags = pendingFocusFlags or queryPendingFlag
    val position = Ref.IntRef()
    // Left at 0 for an empty query; otherwise it captures resultPosition as it is now, for the
    // runnable to select.
    if (hasQuery) position.element = resultPosition
    // A fresh Handler is used, so removeCallbacks on handler cannot cancel this 200 ms delayed
    // selection.
    Handler().postDelayed({ selectIndex(position.element) }, 200)
  }

  fun onQuerySubmitted(query: String) {
    // This requires searchQueryListener, which the bar callback checks first. A true return clears
    // bit 2; for example, flags 3 become 1.
    if (searchQueryListener!!.onQueryTextSubmit(query)) {
      pendingFocusFlags = pendingFocusFlags and queryPendingFlag.inv()
    }
  }

  fun focusResultsOrBar() {
    // Focus falls back to the bar when there are no results or the rows fragment shows a different
    // adapter; otherwise the first row is selected.
    if (resultsAdapter == null || resultsAdapter!!.size() <= 0) {
      searchBar!!.requestFocus()
      return
    }
    if (resultsFragment == null || resultsFragment!!.adapter !== resultsAdapter) {
      searchBar!!.requestFocus()
      return
    }
    selectIndex(0)
  }

  fun updateNextFocusDown() {
    if (searchBar != null && resultsAdapter != null) {
      // Down from the bar points at the grid only when results exist; otherwise the id is 0.
      val id = if (resultsAdapter!!.size() == 0 || resultsFragment == null || resultsFragment!!.verticalGridView == null)
        0
      else
        resultsFragment!!.verticalGridView.id
      searchBar!!.setNextFocusDownId(id)
    }
  }

  fun updateSearchBarVisibility() {
    // The bar is hidden only when a row past the first is selected in non-empty results: position
    // 2 of 5 gives GONE, while position 0 or a missing fragment (-1) gives VISIBLE.
    val position = if (resultsFragment != null) resultsFragment!!.selectedPosition else -1
    searchBar!!.setVisibility(if (position > 0 && resultsAdapter != null && resultsAdapter!!.size() != 0) View.GONE else View.VISIBLE)
  }

  fun setOnItemViewClickedListener(listener: OnItemViewClickedListener?) {
    // The listener is stored so that onCreateView can apply it when the results fragment does not
    // exist yet.
    itemClickedListener = listener
    resultsFragment?.setOnItemViewClickedListener(listener)
  }

  /** A new listener's results adapter is taken up by pendingQueryRunnable. */
  fun setSearchQueryListener(listener: SearchQueryListener) {
    // The identity check keeps a repeat call with the same listener from reposting.
    if (searchQueryListener !== listener) {
      searchQueryListener = listener
      handler.removeCallbacks(pendingQueryRunnable)
      handler.post(pendingQueryRunnable)
    }
  }

  companion object {
    const val PERMISSION_REQUEST_CODE = 0
  }
}
