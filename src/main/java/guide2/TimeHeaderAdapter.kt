/*
 * Feeds a horizontal RecyclerView of time labels for the guide. Position n is the half-hour slot
 * starting n × 30 minutes after baseTimeMs, labelled with time alone when TimeFormatter.isSameDay
 * matches it with now and with date and time otherwise. Each slot is sized with the same scale as
 * GuideEntry, so headers line up with program cells.
 */
package guide2

import android.content.res.Resources
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.catchontv.R
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class TimeHeaderAdapter(resources: Resources) :
    RecyclerView.Adapter<TimeHeaderAdapter.TimeHeaderViewHolder>() {

    companion object {
        private val slotDurationMs: Long = TimeUnit.MINUTES.toMillis(30L)
        /**
         * Shared by every instance; taken from the first adapter's resources and read on binding.
         */
        var programOffsetPx = 0
    }

    var baseTimeMs: Long = 0L

    private var dateTimeFormat: String
    private var timeFormat: String

    init {
        if (programOffsetPx == 0) {
            programOffsetPx = abs(
                resources.getDimensionPixelOffset(R.dimen.program_guide_table_header_row_overlap)
            )
        }
        val locale = resources.configuration.locale
        timeFormat = DateFormat.getBestDateTimePattern(locale, "h:mm a")
        dateTimeFormat = DateFormat.getBestDateTimePattern(locale, "MMM d, h:mm a")
    }

    override fun onBindViewHolder(holder: TimeHeaderViewHolder, position: Int) {
        // position is widened to Long before multiplying, since Int would overflow at large
        // positions. Example: baseTimeMs 0, position 3 gives 5,400,000–7,200,000 ms.
        val startMs = baseTimeMs + position.toLong() * slotDurationMs
        val endMs = startMs + slotDurationMs

        holder.itemView.let { view ->
            val displayTime = Date(startMs)
            val now = System.currentTimeMillis()
            val pattern = if (TimeFormatter.isSameDay(now, startMs)) timeFormat else dateTimeFormat
            view.findViewById<TextView>(R.id.time).text =
                DateFormat.format(pattern, displayTime).toString()

            val params = view.layoutParams as RecyclerView.LayoutParams
            // Each edge is truncated on its own, as in GuideEntry.widthUnits, so adjacent slots
            // tile without gaps.
            val endHours = endMs * GuideScale.widthPerHour / TimeUnit.HOURS.toMillis(1L)
            val startHours = startMs * GuideScale.widthPerHour / TimeUnit.HOURS.toMillis(1L)
            val widthPx = endHours.toInt() - startHours.toInt()

            params.width = widthPx
            // Only the first slot is pulled back by half its width from programOffsetPx; offset 40
            // and width 300 give −110. Other slots are reset to 0, since recycled views keep their
            // old params.
            params.marginStart = if (position == 0) {
                programOffsetPx - widthPx / 2
            } else {
                0
            }
            view.layoutParams = params
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeHeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(viewType, parent, false)
        return TimeHeaderViewHolder(view)
    }

    /**
     * Int.MAX_VALUE makes the list endless in practice; no data set is held.
     */
    override fun getItemCount(): Int = Int.MAX_VALUE

    override fun getItemViewType(position: Int): Int {
        // The layout id doubles as the view type and is inflated as it stands in
        // onCreateViewHolder.
        return R.layout.program_guide_table_header_row_item
    }

    class TimeHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
