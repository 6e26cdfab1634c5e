/*
 * Runs a live-TV side panel with a group list, a channel list for the chosen group, a program
 * (EPG) list for one channel, and a search field that filters the channel list. onCreateView must
 * run first, because it sets up the lateinit views and both panel animators that every other
 * method uses. showChannelList registers for channel updates, picks the group and row of the
 * selected channel and reveals the panel; hide unregisters and hides it. Choosing a row in the
 * group list calls selectGroup, which rebuilds the channel adapter, and showChannelEpg rebuilds
 * the EPG adapter either at once or after a 500 ms debounce. sidePanelShown is set by the
 * animators and decides whether the EPG view may appear and whether onChannelUpdated reloads
 * anything.
 */
package app.livetv.guide

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.widget.SearchEditText
import androidx.leanback.widget.VerticalGridView
import app.channels.ChannelList
import app.channels.ProgramDataManager
import app.sbox.leanback.catchontv.R
import guide.ChannelListAdapter
import guide.EpgListAdapter
import guide.GenreAdapter
import org.json.JSONObject

class LiveChannelFragment : Fragment(),
    ProgramDataManager.ChannelUpdateListener {

    companion object {
        @JvmField
        val DEFAULT_POSITION = 0
    }

    private lateinit var mRootView: ViewGroup
    private lateinit var mSidePanel: ViewGroup
    lateinit var mSearchBar: ViewGroup
    lateinit var mEpgView: ViewGroup
    private lateinit var mArrowView: ViewGroup

    lateinit var groupGridView: VerticalGridView
    lateinit var chGridView: VerticalGridView
    lateinit var epgGridView: VerticalGridView

    lateinit var searchEdit: SearchEditText
    private lateinit var mChPosInfoLbl: TextView

    /**
     * Both are built in onCreateView and used with !!, so calling showChannelList, hide or
     * showSidePanel before onCreateView throws a NullPointerException.
     */
    var showAnimator: Animator? = null
    var hideAnimator: Animator? = null
    /**
     * Becomes true when the reveal animation starts and false when the hide animation starts;
     * showChannelList and showSidePanel also set it directly.
     */
    var sidePanelShown = false

    lateinit var inputMethodManager: InputMethodManager
    /**
     * Handler() with no Looper binds to the looper of the thread that constructs the fragment;
     * epgHandler debounces EPG loads and searchHandler debounces filtering.
     */
    private var epgHandler = Handler()
    @JvmField
    var handler = Handler()
    private var searchHandler = Handler()

    /**
     * The channel whose EPG was last asked for; it is set before any delayed load, so
     * onChannelUpdated matches it even while a load is still pending.
     */
    private var currentChannelId = ""
    private var currentGroupId = ""

    /**
     * Rebuilds the channel list only when the adapter's key differs from groupId, so choosing the
     * same group again only resets alpha. With animator false the list restarts at row 0 and
     * returns; with it true the selected channel's row is looked up in the new group.
     */
    fun selectGroup(groupId: String, animator: Boolean) {

        val channelLstAdapter = chGridView.adapter as ChannelListAdapter
        if (channelLstAdapter.key != groupId) {
            var position = 0
            if (!animator) {
                try {
                    chGridView.adapter = ChannelListAdapter(requireContext(), groupId, this)
                    (chGridView.adapter as ChannelListAdapter).notifyDataSetChanged()
                    chGridView.selectedPosition = 0
                    chGridView.alpha = 1.0f
                } catch (e: Exception) {
                }
                return
            }
            // hide the list while it is refilled and scrolled to the current channel
            chGridView.alpha = 0.01f
            chGridView.adapter = ChannelListAdapter(requireContext(), groupId, this)
            (chGridView.adapter as ChannelListAdapter).notifyDataSetChanged()
            try {
                val currentId = ChannelList.getInstance().selectedChannel.getString("id")
                val ch = ChannelList.getInstance().channelsById.getJSONObject(currentId)
                val groupChannels = ChannelList.getInstance().groups[groupId] as ArrayList<JSONObject>
                // indexOf gives -1 when the selected channel is not in this group, and max clamps
                // that to row 0.
                position = Math.max(groupChannels.indexOf(ch), 0)
            } catch (e: Exception) {
            }
            chGridView.selectedPosition = position
            updateChannelPosInfo()
        }
        chGridView.alpha = 1.0f
    }

    /**
     * If the EPG adapter already holds items for chId, it only shows the EPG view (unless the side
     * panel is open). Otherwise it builds the adapter now or posts the build after 500 ms.
     */
    fun showChannelEpg(chId: String, delayed: Boolean, requestEpg: Boolean) {
        currentChannelId = chId
        if ((epgGridView.adapter as EpgListAdapter).itemCount > 0) {
            if ((epgGridView.adapter as EpgListAdapter).channelId == chId) {
                if (!sidePanelShown) {
                    mEpgView.visibility = View.VISIBLE
                }
                return
            }
        }
        if (!delayed) {
            try {
                epgGridView.adapter = EpgListAdapter(requireContext(), chId, this)
                (epgGridView.adapter as EpgListAdapter).notifyDataSetChanged()
                epgGridView.selectedPosition = 0
                if ((epgGridView.adapter as EpgListAdapter).itemCount > 0) {
                    if (requestEpg) {
                        val ch = ChannelList.getInstance().channelsById.getJSONObject(chId)
                        var epgId = ""
                        try {
                            // A missing or JSON-null epgId leaves epgId empty, so no priority
                            // request is queued.
                            if (!ch.isNull("epgId")) {
                                epgId = ch.getString("epgId")
                            }
                        } catch (e: Exception) {
                        }
                        if (epgId.isNotEmpty()) {
                            // queue the channel for loading when no program data is cached yet
                            if (!ProgramDataManager.getInstance().programCache.has(chId)) {
                                ProgramDataManager.getInstance().updateViewModel.priorityChannelIds.offer(chId)
                            }
                        }
                    }
                    mEpgView.visibility = View.VISIBLE
                } else {
                    mEpgView.visibility = View.GONE
                }
            } catch (e: Exception) {
            }
            return
        }
        // Removing all pending callbacks before posting means scrolling through three channels
        // within 500 ms loads only the last one.
        mEpgView.visibility = View.GONE
        epgHandler.removeCallbacksAndMessages(null)
        epgHandler.postDelayed(EpgLoadRunnable(this, chId, requestEpg), 500L)
    }

    fun showChannelList(skipAnimation: Boolean, preferFavorites: Boolean) {
        // Registers before anything else, so onChannelUpdated can reach this fragment while the
        // panel is open.
        ProgramDataManager.getInstance().channelListeners.add(this)
        mSearchBar.visibility = View.GONE
        mEpgView.visibility = View.GONE
        mRootView.visibility = View.VISIBLE
        sidePanelShown = true
        // Forces any running hide animation to finish now; its end listener sets the group list
        // alpha to 0, which the branches below undo.
        hideAnimator!!.end()
        var position = 0
        try {
            val currentId = ChannelList.getInstance().selectedChannel.getString("id")
            val ch = ChannelList.getInstance().channelsById.getJSONObject(currentId)
            // Group choice: the last group if it holds the channel, otherwise the channel's own
            // groupId, and "*fav" overrides both when preferFavorites is set and favorites are not
            // empty. Example: last group lacks the channel and three favorites exist, so the
            // result is "*fav".
            var groupId = currentGroupId
            // fall back to the channel's own group when the last group does not contain it
            if (currentGroupId.isEmpty() ||
                !(ChannelList.getInstance().groups[currentGroupId] as ArrayList<JSONObject>).contains(ch)
            ) {
                groupId = ch.getString("groupId")
            }
            if (preferFavorites) {
                if ((ChannelList.getInstance().groups["*fav"] as ArrayList<JSONObject>).size > 0) {
                    groupId = "*fav"
                }
            }
            groupGridView.selectedPosition = Math.max(ChannelList.getInstance().groupOrder.indexOf(groupId), 0)
            // selectGroup with false resets the list to row 0; the channel's real row is applied
            // just after. A missing group throws here, the catch swallows it, and position stays
            // 0.
            selectGroup(groupId, false)
            currentGroupId = groupId
            val groupChannels = ChannelList.getInstance().groups[groupId] as ArrayList<JSONObject>
            position = Math.max(groupChannels.indexOf(ch), 0)
        } catch (e: Exception) {
        }
        chGridView.selectedPosition = position
        // Keeps the adapter's static selectedPosition in step with the grid's selection.
        ChannelListAdapter.selectedPosition = position
        updateChannelPosInfo()
        if (skipAnimation) {
            showAnimator!!.end()
            groupGridView.alpha = 1.0f
            sidePanelShown = true
            groupGridView.requestFocus()
            // The group list takes focus first, and the channel list takes it 300 ms later.
            Handler().postDelayed({ chGridView.requestFocus() }, 300L)
        } else {
            // Cleared on purpose: sidePanelShown was set true above, and showSidePanel returns
            // early while it is true.
            sidePanelShown = false
            showSidePanel()
            groupGridView.requestFocus()
        }
    }

    fun updateCurrentGroupId() {
        try {
            // An out-of-range selection, such as -1 when nothing is selected, throws; the catch
            // keeps the previous id.
            currentGroupId = ChannelList.getInstance().groupOrder[groupGridView.selectedPosition]
        } catch (e: Exception) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.live_ch_framgment, container, false)
        mRootView = view.findViewById<ViewGroup>(R.id.liveChRootView)
        mRootView.visibility = View.GONE
        mArrowView = view.findViewById<ViewGroup>(R.id.liveChArrowView)
        mArrowView.visibility = View.GONE
        mSidePanel = view.findViewById<ViewGroup>(R.id.liveChSideView)
        groupGridView = view.findViewById<VerticalGridView>(R.id.liveChGroupListView)
        groupGridView.recycledViewPool.setMaxRecycledViews(
            R.layout.program_guide_side_panel_row,
            resources.getInteger(R.integer.max_recycled_view_pool_epg_side_panel_row)
        )
        mSearchBar = view.findViewById<ViewGroup>(R.id.searchBarView)
        // The search bar stays dimmed at 0.4 until the edit field gains focus, and the soft
        // keyboard follows that focus.
        mSearchBar.alpha = 0.4f
        mChPosInfoLbl = view.findViewById<TextView>(R.id.liveChListPosInfoLbl)
        inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        searchEdit = view.findViewById<SearchEditText>(R.id.searchEdit)
        searchEdit.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                mSearchBar.alpha = 1.0f
                inputMethodManager.showSoftInput(v, 0)
            } else {
                mSearchBar.alpha = 0.4f
                inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // debounce typing before filtering the channel list
                searchHandler.removeCallbacksAndMessages(null)
                searchHandler.postDelayed({
                    (chGridView.adapter as ChannelListAdapter).applyFilter(s.toString())
                }, 100L)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // The history group is refreshed before the adapters are built.
        ChannelList.getInstance().refreshHistory()
        val context = requireContext()
        val genreAdapter = GenreAdapter(context, this)
        groupGridView.adapter = genreAdapter
        // In leanback, alignment 0 (no edge) with offset percent -1 (disabled) keeps the selected
        // row at a fixed pixel offset taken from the dimension resource.
        groupGridView.windowAlignment = 0
        groupGridView.windowAlignmentOffset =
            resources.getDimensionPixelOffset(R.dimen.program_guide_side_panel_alignment_y)
        groupGridView.windowAlignmentOffsetPercent = -1.0f
        groupGridView.setOnChildSelectedListener { _, _, _, _ ->
            updateCurrentGroupId()
            selectGroup(currentGroupId, true)
        }
        chGridView = view.findViewById<VerticalGridView>(R.id.liveChListView)
        chGridView.recycledViewPool.setMaxRecycledViews(
            R.layout.channel_gird_row,
            resources.getInteger(R.integer.max_recycled_view_pool_epg_side_panel_row)
        )
        val channelContext = requireContext()
        // "*" is the key the channel list starts with, until a group is selected.
        chGridView.adapter = ChannelListAdapter(channelContext, "*", this)
        chGridView.windowAlignment = 0
        chGridView.windowAlignmentOffset =
            resources.getDimensionPixelOffset(R.dimen.program_guide_side_panel_alignment_y)
        chGridView.windowAlignmentOffsetPercent = -1.0f
        chGridView.setOnChildSelectedListener { _, _, _, _ ->
            updateChannelPosInfo()
        }
        mEpgView = view.findViewById<ViewGroup>(R.id.liveEpgView)
        epgGridView = view.findViewById<VerticalGridView>(R.id.liveEpgListView)
        epgGridView.recycledViewPool.setMaxRecycledViews(
            R.layout.epg_gird_row,
            resources.getInteger(R.integer.max_recycled_view_pool_epg_side_panel_row)
        )
        val epgContext = requireContext()
        val currentChannel = ChannelList.getInstance().selectedChannel
        // Any missing id or JSON error gives an empty channel id for the first EPG adapter.
        val chId = try {
            if (!currentChannel.isNull("id")) {
                currentChannel.getString("id")
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
        epgGridView.adapter = EpgListAdapter(epgContext, chId, this)
        epgGridView.windowAlignment = 0
        epgGridView.windowAlignmentOffset =
            resources.getDimensionPixelOffset(R.dimen.program_guide_side_panel_alignment_y)
        epgGridView.windowAlignmentOffsetPercent = -1.0f
        showAnimator = createPanelAnimator(R.animator.program_guide_side_panel_reveal).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    groupGridView.alpha = 1.0f
                    sidePanelShown = true
                    mArrowView.visibility = View.GONE
                }
            })
        }
        hideAnimator = createPanelAnimator(R.animator.program_guide_side_panel_hide).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    groupGridView.alpha = 0.0f
                    mArrowView.visibility = View.VISIBLE
                }

                override fun onAnimationStart(animation: Animator) {
                    sidePanelShown = false
                }
            })
        }
        // Starting the reveal here opens the panel as soon as the view exists.
        showAnimator!!.start()
        return view
    }

    /**
     * Clearing the search text triggers the text watcher, so an empty filter is applied 100 ms
     * later.
     */
    fun hide() {
        ProgramDataManager.getInstance().channelListeners.remove(this)
        mRootView.visibility = View.GONE
        searchEdit.setText("")
        hideAnimator!!.end()
        mSearchBar.visibility = View.GONE
    }

    fun showSidePanel() {
        if (sidePanelShown) {
            return
        }
        // The search bar appears only when the first group row is selected.
        if (groupGridView.selectedPosition == 0) {
            mSearchBar.visibility = View.VISIBLE
        }
        hideAnimator!!.end()
        mEpgView.visibility = View.GONE
        showAnimator!!.start()
    }

    fun updateChannelPosInfo() {
        // The label is 1-based, so row index 4 in a list of 20 shows "5 / 20".
        mChPosInfoLbl.text =
            "${chGridView.selectedPosition + 1} / ${(chGridView.adapter as ChannelListAdapter).itemCount}"
        mChPosInfoLbl.requestLayout()
    }

    /**
     * Ignored while the side panel is open. For the channel whose EPG is in use, the load runs
     * right away with requestEpg false, so no new priority request is queued.
     */
    override fun onChannelUpdated(chId: String) {
        if (sidePanelShown) {
            return
        }
        if (currentChannelId == chId) {
            EpgLoadRunnable(this, chId, false).run()
        }
    }

    /**
     * Loads the animator resource, targets it at the side panel and wraps it in an AnimatorSet;
     * the callers attach their listeners to that set.
     */
    fun createPanelAnimator(animatorRes: Int): Animator {
        val animators = ArrayList<Animator>()
        val animator = AnimatorInflater.loadAnimator(requireContext(), animatorRes)
        animator.setTarget(mSidePanel)
        animators.add(animator)
        val set = AnimatorSet()
        set.playTogether(animators)
        return set
    }

    /**
     * Depends only on the root view's visibility, which showChannelList sets and hide clears.
     */
    fun isShowing(): Boolean {
        return mRootView.visibility == View.VISIBLE
    }
}
