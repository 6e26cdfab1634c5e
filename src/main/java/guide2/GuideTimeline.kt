/*
 * Keeps one shared guide model: a time range [minMs, maxMs], a visible window [startMs, endMs]
 * inside it, and per-channel lists of GuideEntry cells that start at minMs with gaps between
 * programs filled. Once setRegistered(true) is called, program updates from ProgramDataManager
 * rebuild one channel through refreshChannel. refreshChannel calls buildEntries and then pads or
 * trims the list to maxMs, while genre-filter changes call reset. GuideListener objects hear about
 * window moves from setWindow and shift, about resets, and about genre changes from setGenre;
 * UpdateListener objects hear that a channel was rebuilt. minMs has to be set before channels are
 * built, since every list starts there.
 */
package guide2

import android.os.Handler
import app.channels.ChannelList
import app.channels.ProgramDataManager
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.math.max

@Suppress("unused")
class GuideTimeline {

    companion object {
        /**
         * 60,000 ms; buildEntries uses it as the shortest leading cell it keeps.
         */
        val oneMinuteMs: Long = TimeUnit.MINUTES.toMillis(1L)

        @Volatile
        private var instance: GuideTimeline? = null

        @JvmStatic
        fun getInstance(): GuideTimeline {
            // The volatile read skips the lock once the instance exists, and the second check
            // inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: GuideTimeline().also { instance = it }
            }
        }
    }

    /**
     * Written only by refreshChannel, keyed by channel id; getEntry reads it by index.
     */
    val entriesByChannel = HashMap<String, ArrayList<GuideEntry>>()
    val listeners = ArrayList<GuideListener>()
    val pendingTags = ArrayList<Any>()

    val channelListener: ProgramDataManager.ProgramDataListener =
        object : ProgramDataManager.ProgramDataListener {
            override fun onProgramsUpdated(channelId: String, programs: ArrayList<JSONObject>) {
                // The rebuild always goes to the shared instance, while the listeners notified
                // below are this object's own.
                if (getInstance().refreshChannel(channelId)) {
                    if (updateListeners.isEmpty()) {
                        // Handler() binds to the calling thread's Looper, so this callback must
                        // arrive on a thread that has one. The list is read when the post runs, so
                        // listeners added within the 3 seconds are still called; if none were
                        // added, nothing happens.
                        Handler().postDelayed({
                            for (listener in updateListeners) {
                                listener.onUpdate()
                            }
                        }, 3000L)
                    } else {
                        for (listener in updateListeners) {
                            listener.onUpdate()
                        }
                    }
                }
            }
        }

    var minMs = 0L
    var maxMs = 0L
    var startMs = 0L
    var endMs = 0L
    var channelIds: ArrayList<String> = ArrayList()
    val updateListeners: ArrayList<UpdateListener> = ArrayList()

    var genreId: String = "*"

    var programs: ArrayList<JSONObject> = ArrayList<JSONObject>()
    /**
     * Starts as the very same list object as programs; reset points it back there, and setGenre
     * points it at a ChannelList group.
     */
    var visibleItems: ArrayList<JSONObject> = programs

    val genreListener: ChannelList.ChangeListener = object : ChannelList.ChangeListener {
        override fun onGenresChanged() {}
        override fun onGroupsChanged() {}
        override fun onGenreFilterChanged() {
            reset()
        }
    }

    /**
     * Restores the unfiltered state and tells GuideListeners through onReset, not
     * onEntriesChanged.
     */
    fun reset() {
        channelIds = ChannelList.getInstance().groupOrder
        genreId = "*"
        visibleItems = programs
        for (listener in listeners) {
            listener.onReset()
        }
    }

    // Builds the channel's entries from minMs on, filling gaps between programs with empty entries
    fun buildEntries(channelId: String): ArrayList<GuideEntry> {
        // Gap cells come from the three-argument constructor: no program object, placeholder
        // false.
        val entries = ArrayList<GuideEntry>()
        var previousEnd = minMs
        var windowCursor = minMs
        val cached = ProgramDataManager.getInstance().programCache

        // A channel with no cache entry yields an empty list, so refreshChannel returns false for
        // it. Programs whose endUtcMs is missing or not a long throw and are dropped here, as are
        // those already over by minMs.
        val list: List<JSONObject> = if (!cached.has(channelId)) {
            ArrayList()
        } else {
            val rawList = cached.get(channelId) as ArrayList<JSONObject>
            val filtered = ArrayList<JSONObject>()
            val count = rawList.size
            var i = 0
            while (i < count) {
                try {
                    if (rawList[i].getLong("endUtcMs") > windowCursor) {
                        filtered.add(rawList[i])
                    }
                } catch (ignored: Exception) {
                }
                i++
            }
            filtered
        }

        for (program in list) {
            if (!program.has("channelId")) {
                continue
            }
            var endVal = 0L
            try {
                endVal = program.getLong("endUtcMs")
            } catch (ignored: Exception) {
            }
            if (endVal <= minMs) {
                continue
            }

            var startVal = 0L
            try {
                startVal = program.getLong("startUtcMs")
            } catch (ignored: Exception) {
            }
            // A missing startUtcMs leaves 0, which the clamp turns into minMs, so such a program
            // is treated as starting at the range start.
            var clampedStart = max(startVal, minMs)
            var clampedEnd = 0L
            try {
                clampedEnd = program.getLong("endUtcMs")
            } catch (ignored: Exception) {
            }

            // Programs are taken in list order. Example with minMs 1000: programs 500–1600,
            // 1600–2000 and 2500–3000 give cells 1000–1600, 1600–2000, a gap 2000–2500, then
            // 2500–3000.
            if (clampedStart > previousEnd) {
                entries.add(GuideEntry(channelId, previousEnd, clampedStart))
                previousEnd = clampedStart
            }

            // An overlapping program is cut to begin at previousEnd, and one that ends at or
            // before it adds nothing, so cells never overlap.
            if (clampedEnd > previousEnd) {
                entries.add(GuideEntry(channelId, program, previousEnd, clampedEnd, false))
                previousEnd = clampedEnd
            }
        }

        // Drop a leading entry shorter than a minute and let the next one start at minMs
        if (entries.size > 1) {
            // Example: minMs 0, cells 0–30 s and 30 s–1 h. The second starts under a minute in, so
            // the first is removed and the former second is replaced by a copy spanning 0–1 h that
            // keeps its program and placeholder flag.
            val second = entries[1]
            if (second.startMs < minMs + oneMinuteMs) {
                entries.removeAt(0)
                entries[0] = GuideEntry(
                    second.channelId,
                    second.channel,
                    minMs,
                    second.endMs,
                    second.placeholder
                )
            }
        }

        return entries
    }

    fun getItem(index: Int): JSONObject? {
        // Out-of-range indexes, negatives included, give null instead of throwing.
        return if (index in visibleItems.indices) visibleItems[index] else null
    }

    /**
     * Wires both change sources to this instance; pass false on the same instance to detach them
     * again.
     */
    fun setRegistered(reg: Boolean) {
        if (reg) {
            ChannelList.getInstance().listeners.add(genreListener)
            ProgramDataManager.getInstance().listeners.add(channelListener)
        } else {
            ChannelList.getInstance().listeners.remove(genreListener)
            ProgramDataManager.getInstance().listeners.remove(channelListener)
        }
    }

    fun setGenre(id: String) {
        if (id == genreId) return
        // id must name a group in ChannelList: a missing one makes the cast throw before genreId
        // changes. Unlike reset, this notifies onEntriesChanged.
        visibleItems = ChannelList.getInstance().groups[id] as ArrayList<JSONObject>
        genreId = id
        notifyListenersChanged()
    }

    fun setWindow(startMs: Long, endMs: Long) {
        // Equal bounds return early, so listeners hear only real moves.
        if (this.startMs == startMs && this.endMs == endMs) return
        this.startMs = startMs
        this.endMs = endMs
        for (listener in listeners) {
            listener.onWindowChanged()
        }
    }

    /**
     * Returns true when the channel got at least one cell without an exception; an empty id, an
     * empty list or any failure returns false, and then no UpdateListener is called.
     */
    fun refreshChannel(channelId: String): Boolean {
        try {
            if (channelId.isEmpty()) return false
            val entryList = buildEntries(channelId)
            entriesByChannel[channelId] = entryList
            if (entryList.size != 0) {
                val lastEnd = entryList[entryList.size - 1].endMs
                // An open-ended last cell (end Long.MAX_VALUE) never raises maxMs, which keeps
                // maxMs finite.
                if (maxMs < lastEnd && lastEnd != Long.MAX_VALUE) {
                    maxMs = lastEnd
                }
                if (maxMs > minMs) {
                    val channelEntries = entriesByChannel[channelId]!!
                    if (channelEntries.isEmpty()) {
                        channelEntries.add(GuideEntry(channelId, minMs, maxMs))
                    } else {
                        val lastExisting = channelEntries[channelEntries.size - 1]
                        // Pads this channel out to maxMs. Example: maxMs 5000 and a last cell
                        // ending at 3000 add a gap 3000–5000. Lists built earlier are padded only
                        // when their own channel is rebuilt.
                        if (maxMs > lastExisting.endMs) {
                            channelEntries.add(
                                GuideEntry(channelId, lastExisting.endMs, maxMs)
                            )
                        } else {
                            // An open-ended last cell is replaced by a copy that stops at maxMs,
                            // so widthUnits never sees Long.MAX_VALUE.
                            if (lastExisting.endMs == Long.MAX_VALUE) {
                                channelEntries.removeAt(channelEntries.size - 1)
                                channelEntries.add(
                                    GuideEntry(
                                        lastExisting.channelId,
                                        lastExisting.channel,
                                        lastExisting.startMs,
                                        maxMs,
                                        lastExisting.placeholder
                                    )
                                )
                            }
                            return true
                        }
                    }
                }
                return true
            }
        } catch (ignored: Exception) {
            return false
        }
        return false
    }

    fun addListener(listener: GuideListener) {
        listeners.add(listener)
    }

    fun getEntry(channelId: String?, index: Int): GuideEntry {
        // Throws if the channel was never built or the index is out of range, so callers must use
        // ids and indexes that refreshChannel produced.
        return entriesByChannel[channelId]!!.get(index)
    }

    fun notifyListenersChanged() {
        for (listener in listeners) {
            listener.onEntriesChanged()
        }
    }

    /**
     * Moves the window by shiftMs, keeping its length, then clamps it into [minMs, maxMs].
     * Example: window 1000–2000, minMs 500, shift −800 gives 200–1200, pushed up to 500–1500. The
     * end clamp runs last, so a window longer than maxMs − minMs ends at maxMs and starts below
     * minMs.
     */
    fun shift(shiftMs: Long) {
        var newStart = startMs + shiftMs
        var newEnd = endMs + shiftMs
        if (newStart < minMs) {
            newEnd += minMs - newStart
            newStart = minMs
        }
        if (newEnd > maxMs) {
            newStart -= newEnd - maxMs
            newEnd = maxMs
        }
        setWindow(newStart, newEnd)
    }

    interface GuideListener {
        fun onWindowChanged()
        fun onReset()
        fun onEntriesChanged()
    }

    /**
     * Empty defaults, so a listener can override only the callbacks it needs.
     */
    open class GuideListenerAdapter : GuideListener {
        override fun onWindowChanged() {}
        override fun onReset() {}
        override fun onEntriesChanged() {}
    }

    interface UpdateListener {
        fun onUpdate()
    }

    /**
     * Built in buildEntries and refreshChannel; channel holds the program JSON for program cells
     * and null for gaps.
     */
    class GuideEntry(
        var channelId: String,
        var channel: JSONObject?,
        var startMs: Long,
        var endMs: Long,
        var placeholder: Boolean
    ) {

        constructor(
            channelId: String,
            startMs: Long,
            endMs: Long
        ) : this(channelId, null, startMs, endMs, false)

        val widthUnits: Int
            get() {
                // Each edge is scaled by GuideScale.widthPerHour per hour and truncated on its own, so
                // neighbouring entries share identical edge values and their widths tile with no
                // rounding gaps. An endMs of Long.MAX_VALUE would overflow this product.
                val startHours = (startMs * GuideScale.widthPerHour / TimeUnit.HOURS.toMillis(1L))
                    .toInt()
                val endHours = (endMs * GuideScale.widthPerHour / TimeUnit.HOURS.toMillis(1L))
                    .toInt()
                return endHours - startHours
            }

        val isOnAir: Boolean
            get() {
                val now = System.currentTimeMillis()
                // Half-open: on air from startMs up to, but not including, endMs.
                return startMs <= now && endMs > now
            }
    }
}
