/*
 * Builds the live player's program guide over the activity's content and drives it from the shared
 * GuideTimeline singleton. show() fills the timeline with every channel, a two-hour window that
 * starts at the last half-hour mark, and the programs saved so far. It then registers the window
 * listener and fades the guide in. hide() unregisters the listener, drops pending handler work and
 * runs the after-hide callback. While the guide is shown, timeline changes reach the UI only
 * through that listener: a moved window scrolls the header and the laid-out rows, and a reset or
 * new entries rebinds the grid.
 */
package epg

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.channels.ChannelList
import app.channels.ProgramDataManager
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.guide.ProgramGrid
import app.sbox.leanback.catchontv.guide.ProgramRow
import guide2.ClearOnEndListener
import guide2.ClearSecondaryOnEndListener
import guide2.GenreSidePanelAdapter
import guide2.GuideHandler
import guide2.GuideTimeline
import guide2.GuideView
import guide2.ProgramRowAdapter
import guide2.RowRunnable
import guide2.GuideScale
import guide2.TimeHeaderAdapter
import java.util.concurrent.TimeUnit

/**
 * The full program guide of the live player, laid over the activity (or [container]): a genre side
 * panel, a time header and one row of programs per channel of the genre. It opens on the current
 * channel at the present half hour; [postHideRunnable] runs each time it is hidden.
 */
class EpgGuide(private val activity: PlayerActivity, container: ViewGroup?, private val postHideRunnable: Runnable) {
    /**
     * The whole-guide fade, kept so hide() can cancel it if it is still running.
     */
    @JvmField var primaryAnimator: Animator? = null
    /**
     * The side-panel animation in progress; animateSidePanel cancels it before starting the next,
     * so a reveal and a hide do not overlap.
     */
    @JvmField var secondaryAnimator: Animator? = null
    private val timeline = GuideTimeline.getInstance()
    private val handler = GuideHandler(this)
    /**
     * Falls back to the activity's content frame when no container is given.
     */
    private val parent: ViewGroup = container ?: activity.findViewById<ViewGroup>(android.R.id.content)!!
    /**
     * Inflated detached so that its layout params come from parent; init adds it.
     */
    private val guideView = LayoutInflater.from(activity).inflate(R.layout.program_guide, parent, false) as GuideView
    private val sidePanel: ViewGroup = guideView.findViewById<ViewGroup>(R.id.side_panel)!!
    private val sidePanelGrid: VerticalGridView = guideView.findViewById<VerticalGridView>(R.id.side_panel_grid)!!
    private val timeRow: RecyclerView = guideView.findViewById<RecyclerView>(R.id.time_row)!!
    private val grid: ProgramGrid = guideView.findViewById<ProgramGrid>(R.id.program_grid)!!
    private val timeHeaderAdapter = TimeHeaderAdapter(activity.resources)
    private val windowListener = object : GuideTimeline.GuideListenerAdapter() {
        // A moved window only needs the header and the laid-out rows scrolled, not a rebind.
        override fun onWindowChanged() = updateRows()
        // A reset or changed entries can touch any row, so the whole grid is rebound.
        override fun onReset() = grid.adapter!!.notifyDataSetChanged()
        override fun onEntriesChanged() = grid.adapter!!.notifyDataSetChanged()
    }

    init {
        parent.addView(guideView)
        // Sets the shared pixel width of one hour before any adapter is attached.
        GuideScale.widthPerHour = activity.resources.getDimensionPixelSize(R.dimen.program_guide_table_width_per_hour)
        sidePanelGrid.adapter = GenreSidePanelAdapter(activity, this)
        timeRow.adapter = timeHeaderAdapter
        grid.adapter = RowAdapter()
        // The Panel is not stored: its constructor registers the focus and accessibility listeners
        // that run the reveal when focus enters the side panel and the hide when it leaves.
        GuideView.Panel(sidePanel, sidePanelGrid, Runnable { animateSidePanel(R.animator.program_guide_side_panel_reveal) },
            Runnable { animateSidePanel(R.animator.program_guide_side_panel_hide) })
    }

    fun isVisible(): Boolean = guideView.visibility == View.VISIBLE

    /**
     * Runs [runnable], then loads the programs of every channel from the present half hour on and
     * shows the guide with focus on the current channel's row.
     */
    fun show(runnable: Runnable) {
        // A second show() while visible does nothing, and runnable does not run either.
        if (isVisible()) return
        runnable.run()
        val now = System.currentTimeMillis()
        // Floors to a half hour; for example, 10:47:12 gives start 10:30:00, and the window runs
        // from 10:30 to 12:30.
        val start = now - now % HALF_HOUR_MS
        val channels = ChannelList.getInstance()
        timeline.minMs = start
        timeline.maxMs = start + WINDOW_MS
        timeline.programs = channels.channels
        // Cleared so that entries from an earlier showing do not linger.
        timeline.entriesByChannel.clear()
        for (channel in channels.channels) {
            // optString gives "" for a channel with no id.
            val chId = channel.optString("id")
            // Loads the channel's saved programs; a channel with none is asked for them first.
            if (ProgramDataManager.getInstance().getProgramsAfter(chId, start).isEmpty() && channel.optString("epgId").isNotEmpty()) {
                ProgramDataManager.getInstance().updateViewModel.priorityChannelIds.offer(chId)
            }
            timeline.refreshChannel(chId)
        }
        timeline.listeners.add(windowListener)
        timeline.setRegistered(true)
        timeline.reset()
        timeline.setWindow(start, start + WINDOW_MS)
        // updateRows measures the header scroll from this base, so it must match the window's
        // first start.
        timeHeaderAdapter.baseTimeMs = start
        updateRows()
        // indexOf gives -1 when the current channel is not among the visible rows, and maxOf turns
        // that into the first row.
        grid.selectedPosition = maxOf(timeline.visibleItems.indexOf(channels.selectedChannel), 0)
        guideView.visibility = View.VISIBLE
        primaryAnimator = ObjectAnimator.ofFloat(guideView, View.ALPHA, 0f, 1f).apply {
            addListener(ClearOnEndListener(this@EpgGuide))
            start()
        }
        // Posted on the guide's handler, so hide() can drop it if the guide closes before it runs.
        handler.post { grid.requestFocus() }
    }

    fun hide() {
        if (!isVisible()) return
        primaryAnimator?.cancel()
        // Removes every pending callback, including a focus request posted by show().
        handler.removeCallbacksAndMessages(null)
        timeline.setRegistered(false)
        timeline.listeners.remove(windowListener)
        // GONE makes isVisible() false, so the next show() runs in full.
        guideView.visibility = View.GONE
        postHideRunnable.run()
    }

    /** Shows only the channels of the genre focused in the side panel. */
    fun onGenreFocused(genreId: String) {
        try {
            timeline.setGenre(genreId)
        } catch (e: Exception) {
        }
    }

    private fun animateSidePanel(animatorRes: Int) {
        secondaryAnimator?.cancel()
        secondaryAnimator = AnimatorInflater.loadAnimator(activity, animatorRes).apply {
            setTarget(sidePanel)
            addListener(ClearSecondaryOnEndListener(this@EpgGuide))
            start()
        }
    }

    /** Scrolls the time header and every program row to the window. */
    private fun updateRows() {
        // Example: with base 10:30 and window start 11:15, slot = 45 min / 30 = 1, and slotStart
        // is 11:00. Header item 1 is then shifted left by the pixels of 15 minutes.
        val slot = (timeline.startMs - timeHeaderAdapter.baseTimeMs) / HALF_HOUR_MS
        val slotStart = timeHeaderAdapter.baseTimeMs + slot * HALF_HOUR_MS
        (timeRow.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(slot.toInt(),
            ProgramRow.toPx(slotStart) - ProgramRow.toPx(timeline.startMs))
        // Only rows that are laid out are reached here; rows bound later get the same runnable in
        // onBindViewHolder.
        for (i in 0 until grid.childCount) {
            val row = grid.getChildAt(i).findViewById<ProgramRow>(R.id.program_row)!!
            row.post(RowRunnable(row, 0))
        }
    }

    private class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.channel_name)!!
        val row: ProgramRow = view.findViewById<ProgramRow>(R.id.program_row)!!
    }

    /** One row per channel of the genre: its name and its programs. */
    private inner class RowAdapter : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount() = timeline.visibleItems.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.program_guide_table_row, parent, false))

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            // A null item leaves the name empty.
            holder.name.text = timeline.getItem(position)?.optString("label")
            (holder.row.adapter as? ProgramRowAdapter)?.let { timeline.updateListeners.remove(it) }
            // The position is fixed in the adapter, so every bind makes a new one.
            val adapter = ProgramRowAdapter(activity.resources, position)
            timeline.updateListeners.add(adapter)
            holder.row.adapter = adapter
            holder.row.post(RowRunnable(holder.row, 0))
        }
    }

    companion object {
        private val HALF_HOUR_MS = TimeUnit.MINUTES.toMillis(30)
        private val WINDOW_MS = TimeUnit.HOURS.toMillis(2)
    }
}
