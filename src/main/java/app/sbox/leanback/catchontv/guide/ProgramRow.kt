package app.sbox.leanback.catchontv.guide

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import guide2.GuideTimeline
import guide2.ProgramRowAdapter
import guide2.GuideScale
import java.util.concurrent.TimeUnit

/** One channel's programs in the guide, kept scrolled to the guide's time window. */
class ProgramRow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    TimelineGridView(context, attrs, defStyle) {

    /**
     * Scrolls so that the window start lines up with the row's start edge, then fits each item's
     * padding to its visible part.
     */
    fun updateRow() {
        val timeline = GuideTimeline.getInstance()
        val channelId = (adapter as? ProgramRowAdapter)?.channelId ?: return
        val entries = timeline.entriesByChannel[channelId] ?: return
        // Picks the first entry still running at the window start; the entries need to be in time
        // order for it to be the leftmost.
        val index = entries.indexOfFirst { it.endMs > timeline.startMs }
        // Stops when nothing ends after the window start. Otherwise the offset is negative for an
        // entry that began earlier: 30 minutes before the window gives minus half of widthPerHour.
        if (index < 0) return
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, toPx(entries[index].startMs) - toPx(timeline.startMs))
        // Posted so the children are the items shown after the scroll.
        post {
            for (i in 0 until childCount) (getChildAt(i) as? ProgramItemView)?.updateBoundsFromParent()
        }
    }

    /**
     * Multiplies before dividing so parts of an hour survive, and toInt truncates. Example: 90
     * minutes at 240 per hour gives 360.
     */
    companion object {
        /** Same scale as GuideEntry.widthUnits, so offsets line up with the item widths. */
        @JvmStatic
        fun toPx(ms: Long): Int = (ms * GuideScale.widthPerHour / TimeUnit.HOURS.toMillis(1L)).toInt()
    }
}
