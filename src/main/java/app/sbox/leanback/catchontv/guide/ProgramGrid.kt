package app.sbox.leanback.catchontv.guide

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import app.sbox.leanback.catchontv.R
import androidx.leanback.widget.VerticalGridView
import guide2.FocusChangeListener
import guide2.GuideTimeline
import kotlin.math.max
import kotlin.math.min

/**
 * The guide's channel rows. UP and DOWN go to the program of the next row that overlaps the time
 * range of the program focused by other means, so that range is kept over several rows.
 */
class ProgramGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    VerticalGridView(context, attrs, defStyle) {
    /**
     * The program that focusSearch last picked for UP or DOWN.
     */
    @JvmField var pendingFocus: View? = null
    /**
     * Can go stale, which is why restoring focus checks that it is still attached and inside this
     * grid.
     */
    @JvmField var lastFocusedView: View? = null
    private var focusRangeStart = 0L
    private var focusRangeEnd = 0L
    private val focusListener = FocusChangeListener(this)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Added on attach and removed on detach, so the listener lives only as long as the grid is
        // in a window.
        viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener)
        super.onDetachedFromWindow()
    }

    /** Takes the visible time range of a newly focused program as the range kept on UP/DOWN. */
    fun resetFocusState(focus: View?) {
        // Focus on anything but a program leaves the kept range as it was.
        val entry = (focus as? ProgramItemView)?.entry ?: return
        val timeline = GuideTimeline.getInstance()
        // The range is clipped to the guide window. Example: a program from 20:00 to 22:00 in a
        // 21:00 to 23:00 window keeps 21:00 to 22:00.
        focusRangeStart = max(entry.startMs, timeline.startMs)
        focusRangeEnd = min(entry.endMs, timeline.endMs)
    }

    fun isDescendant(view: View?): Boolean {
        var v = view
        // Walks up the parents. The grid itself counts as its own descendant, and a view in
        // another tree ends at null.
        while (v != null && v !== this) v = v.parent as? View
        return v === this
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        if (focused is ProgramItemView && (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN)) {
            val rowView = findContainingItemView(focused)
            // Candidates come only from the adapter row directly above or below. A row without a
            // bound holder gives none, and default search runs.
            val position = if (rowView == null) NO_POSITION else getChildAdapterPosition(rowView)
            val next = findViewHolderForAdapterPosition(position + if (direction == View.FOCUS_UP) -1 else 1)
            val row = next?.itemView?.findViewById<ProgramRow>(R.id.program_row)
            var best: View? = null
            var bestOverlap = 0L
            for (i in 0 until (row?.childCount ?: 0)) {
                // row is non-null in here, since a null row gives zero iterations.
                val item = row!!.getChildAt(i) as? ProgramItemView ?: continue
                val entry = item.entry ?: continue
                // Overlap is in ms. Example: kept range 21:00 to 22:00 and entry 21:30 to 23:00
                // give 30 minutes. Zero or less counts as no overlap.
                val overlap = min(entry.endMs, focusRangeEnd) - max(entry.startMs, focusRangeStart)
                // Strictly greater, so the first of equally overlapping items wins, and a row with
                // no overlap falls back to default search.
                if (overlap > bestOverlap) {
                    best = item
                    bestOverlap = overlap
                }
            }
            if (best != null) {
                pendingFocus = best
                return best
            }
        }
        return super.focusSearch(focused, direction)
    }

    // Focus coming back to the grid (from the side panel) returns to the program it left.
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        val last = lastFocusedView
        if (last != null && last.isAttachedToWindow && isDescendant(last) && last.requestFocus()) return true
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }
}
