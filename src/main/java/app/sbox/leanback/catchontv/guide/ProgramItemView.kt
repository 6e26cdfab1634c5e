/*
 * Renders one program cell of a TV guide grid as a TextView and offers the program popup menu.
 * setValues binds a guide entry, sizes the view to its width units, builds the styled title and
 * alarm icon, measures the content and restarts a once-per-second progress updater.
 * applyPaddingOffsets, usually reached through updateBoundsFromParent, pads the cell so its text
 * stays in the visible part. Resource sizes and spans live in the companion, shared by every
 * instance after the first inflation.
 */
package app.sbox.leanback.catchontv.guide

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.TextAppearanceSpan
import android.util.AttributeSet
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import app.channels.ContentsManager
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.manager.AlarmManager
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import guide2.ClickHandlers
import guide2.FocusHandlers
import guide2.GuideTimeline
import guide2.KeyHandlers
import guide2.LongClickHandlers
import guide2.MenuItemHandler
import guide2.GuideScale
import org.json.JSONObject

@SuppressLint("AppCompatCustomView")
class ProgramItemView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyle: Int = 0
) : TextView(context, attrs, defStyle) {
    /**
     * Set by setValues; while null, drawable state gets no custom states and the progress updater
     * only refreshes state.
     */
    @JvmField var entry: GuideTimeline.GuideEntry? = null
    /**
     * Width in guide units of the bound time range, computed in setValues; an entry wider than
     * this gets the too-wide drawable state.
     */
    private var programWidth = 0
    /**
     * Natural width of text and icon without padding, from the unspecified measure in setValues;
     * it bounds how far applyPaddingOffsets may shrink the text area.
     */
    private var contentWidth = 0
    private var adjustingPadding = false
    /**
     * One runnable per view, so removeCallbacks in setValues can cancel the pending tick before
     * posting a new one.
     */
    @JvmField val updateRunnable: Runnable = ProgressUpdater(this)

    init {
        // The same listener objects are attached to every item; each callback receives the item
        // view as its argument.
        setOnClickListener(ON_CLICK_LISTENER)
        setOnLongClickListener(ON_LONG_CLICK_LISTENER)
        setOnKeyListener(ON_KEY_LISTENER)
        setOnFocusChangeListener(ON_FOCUS_CHANGE_LISTENER)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Companion fields are loaded by the first item inflated; if the threshold dimension
        // resolves to 0, this block runs again on every inflation.
        if (visibleThreshold == 0) {
            val res = context.resources
            visibleThreshold = res.getDimensionPixelOffset(R.dimen.program_guide_table_item_visible_threshold)
            itemPadding = res.getDimensionPixelOffset(R.dimen.program_guide_table_item_padding)
            drawablePadding = res.getDimensionPixelOffset(R.dimen.program_guide_table_item_compound_drawable_padding)
            val programTitleColor = ColorStateList.valueOf(
                    res.getColor(R.color.program_guide_table_item_program_title_text_color))
            val grayedOutProgramTitleColor = res.getColorStateList(R.color.program_guide_table_item_grayed_out_program_text_color)
            val episodeTitleColor = ColorStateList.valueOf(
                    res.getColor(R.color.program_guide_table_item_program_episode_title_text_color))
            val grayedOutEpisodeTitleColor = ColorStateList.valueOf(
                    res.getColor(R.color.program_guide_table_item_grayed_out_program_episode_title_text_color))
            val programTitleSize = res.getDimensionPixelSize(
                    R.dimen.program_guide_table_item_program_title_font_size)
            val episodeTitleSize = res.getDimensionPixelSize(
                    R.dimen.program_guide_table_item_program_episode_title_font_size)
            val normalTitleSpan = TextAppearanceSpan(null, 0, programTitleSize, programTitleColor, null)
            // The spans that setValues applies use the grayed-out color lists for both the title
            // and the episode line.
            titleSpan = TextAppearanceSpan(null, 0, programTitleSize, grayedOutProgramTitleColor, null)
            val normalEpisodeSpan = TextAppearanceSpan(null, 0, episodeTitleSize, episodeTitleColor, null)
            episodeSpan = TextAppearanceSpan(null, 0, episodeTitleSize, grayedOutEpisodeTitleColor, null)
        }
    }

    @SuppressLint("SwitchIntDef")
    fun setValues(entry: GuideTimeline.GuideEntry, selectedGenreId: String, rangeStartTime: Long, rangeEndTime: Long,
                  filter: String?) {
        this.entry = entry
        val lp = layoutParams
        // The cell's pixel width comes straight from the entry's width units; reassigning
        // layoutParams makes the view pick up the change.
        lp.width = entry.widthUnits
        layoutParams = lp
        var channelTitle: String? = null
        val channel = entry.channel
        if (channel != null) {
            // Any JSON error leaves channelTitle null, which later falls back to the
            // no-information string.
            try {
                if (!channel.isNull("title")) {
                    channelTitle = channel.getString("title")
                }
            } catch (e: Exception) {

            }
        }
        var title = filter
        val titleAppearance = titleSpan
        val episodeAppearance = episodeSpan
        // Cells narrower than the threshold show no text; their compound drawable and its padding
        // keep whatever an earlier binding set.
        if (entry.widthUnits < visibleThreshold) {
            setText(null)
        } else {
            // length() counts the JSON object's keys, so an empty channel object keeps the filter
            // text as the title.
            if (entry.channel != null && entry.channel!!.length() != 0) {
                title = channelTitle
            }
            if (TextUtils.isEmpty(title)) {
                title = resources.getString(R.string.program_title_for_no_information)
            }
            val builder = SpannableStringBuilder()
            builder.append(title)

            val episodeDisplayTitle: String? = null
            if (!TextUtils.isEmpty(episodeDisplayTitle)) {
                builder.append('\n')
                builder.append('\u200D')
                val length = builder.length
                builder.append(episodeDisplayTitle)
                builder.setSpan(titleAppearance, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(episodeAppearance, length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                builder.setSpan(titleAppearance, 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setText(builder)
            var compoundDrawable = 0
            try {
                // A null channel makes the !! throw, which the catch turns into no icon, the same
                // as having no alarm.
                compoundDrawable = if (AlarmManager.getInstance().hasAlarm(entry.channel!!)) {
                    R.drawable.ic_baseline_alarm_w
                } else {
                    0
                }
            } catch (ignore: Exception) {

            }
            compoundDrawablePadding = if (compoundDrawable != 0) drawablePadding else 0
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, compoundDrawable, 0)
        }
        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the width text and icon
        // want, independent of the cell width set above.
        measure(0, 0)
        contentWidth = measuredWidth - paddingStart - paddingEnd
        // At GuideScale.widthPerHour units per hour, each end is truncated separately before
        // subtracting. For example, with 600 per hour, a start of 0 and an end of 5,400,000 ms
        // give 900 - 0 = 900.
        programWidth = (rangeEndTime * GuideScale.widthPerHour / TimeUnit.HOURS.toMillis(1L)).toInt() - (rangeStartTime * GuideScale.widthPerHour / TimeUnit.HOURS.toMillis(1L)).toInt()
        // (Re)starts the progress updater, which then reschedules itself while attached.
        removeCallbacks(updateRunnable)
        post(updateRunnable)
    }

    /**
     * Pads each side by its offset plus itemPadding, but never so far that fewer than limit pixels
     * (content plus padding) remain. Negative offsets count as 0. Example: width 500, contentWidth
     * 100 and itemPadding 10 give limit 120; a start offset of 450 leaves 50, under 120, so it
     * becomes 500 - 120 = 380 and the start padding 390.
     */
    fun applyPaddingOffsets(programSideOffset: Int, viewportSideOffset: Int) {
        val entry = entry
        val width = entry!!.widthUnits
        val programSideOffset = max(0, programSideOffset)
        val viewportSideOffset = max(0, viewportSideOffset)
        // We limit the offsets not to fall below the contents.
        val limit: Int = min(width, contentWidth + itemPadding * 2)
        // Each side is checked alone against the full width, not against what the other side
        // leaves.
        fun convert(offset: Int, remaining: Int): Int {
            return if (offset > 0 && remaining < limit) {
                max(0, width - limit)
            } else {
                offset
            }
        }
        val newLeftOffset = convert(programSideOffset, width - programSideOffset)
        val newRightOffset = convert(viewportSideOffset, width - viewportSideOffset)
        if (newLeftOffset + itemPadding != paddingStart || newRightOffset + itemPadding != paddingEnd) {
            // setPaddingRelative can request a layout; the flag makes the override below turn that
            // into forceLayout on this view alone.
            adjustingPadding = true
            setPaddingRelative(
                    newLeftOffset + itemPadding, 0, newRightOffset + itemPadding, 0)
            adjustingPadding = false
        }
    }

    fun getTableEntry(): GuideTimeline.GuideEntry? {
        return entry
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val entry = entry
        return if (entry != null) {
            // Room for both custom states is reserved up front because mergeDrawableStates writes
            // into the array super returns.
            val spaceNeeded = extraSpace + CURRENT_PROGRAM_STATE.size + TOO_WIDE_STATE.size
            val drawableStates = super.onCreateDrawableState(spaceNeeded)
            if (entry.isOnAir) {
                mergeDrawableStates(drawableStates, CURRENT_PROGRAM_STATE)
            }
            if (entry.widthUnits > programWidth) {
                mergeDrawableStates(drawableStates, TOO_WIDE_STATE)
            }
            drawableStates
        } else {
            super.onCreateDrawableState(extraSpace)
        }
    }

    fun updateBoundsFromParent() {
        // The cast throws if the parent is null or not a View.
        val parent = parent as View
        // In LTR the start offset is parent.left - left and the end offset right - parent.right;
        // RTL swaps them. Negative results are clamped to 0 by applyPaddingOffsets.
        if (layoutDirection == LAYOUT_DIRECTION_LTR) {
            applyPaddingOffsets(parent.left - left, right - parent.right)
        } else {
            applyPaddingOffsets(right - parent.right, parent.left - left)
        }
    }

    /**
     * A [Runnable] that refreshes the drawable state of the associated program item and, while
     * the program is on air, sets the level of the reverse progress drawable in the item's
     * background. It reschedules itself at the start of the next whole second of
     * [SystemClock.uptimeMillis].
     */
    private class ProgressUpdater(private val mProgramItem: ProgramItemView) : Runnable {

        override fun run() {
            // Refreshing first lets onCreateDrawableState re-check isOnAir and the width on each
            // tick.
            mProgramItem.refreshDrawableState()
            val entry = mProgramItem.entry ?: return
            if (entry.isOnAir) {
                val now = System.currentTimeMillis()
                // Progress uses the 0 to 10000 drawable level scale and is clamped at both ends,
                // so the division runs only when endMs > startMs. Example: start 0, end 3,600,000
                // and now 900,000 give 2500, so the level set is 7500.
                val progress = when {
                    now <= entry.startMs -> 0
                    now >= entry.endMs -> 10000
                    else -> ((now - entry.startMs) * 10000 / (entry.endMs - entry.startMs)).toInt()
                }
                applyLevelRecursive(mProgramItem.background, R.id.reverse_progress, 10000 - progress)
            }
            // handler is null while the view is detached, so the runnable stops rescheduling
            // itself then.
            if (mProgramItem.handler != null) {
                val uptimeMillis = SystemClock.uptimeMillis()
                // Aligns to the next whole second: at uptime 12,345 ms it posts for 13,000 ms.
                mProgramItem.handler.postAtTime(this, uptimeMillis + ONE_SECOND_MILLIS
                        - uptimeMillis % ONE_SECOND_MILLIS)
            }
        }

    }

    /**
     * Padding changes only mark this view for layout, taking effect at the next layout pass
     * without asking the parents to lay out again.
     */
    override fun requestLayout() {
        if (adjustingPadding) {
            forceLayout()
        } else {
            super.requestLayout()
        }
    }

    /**
     * Shared by all items; the resource fields are filled by the first onFinishInflate and read by
     * setValues and applyPaddingOffsets.
     */
    companion object {
        private var visibleThreshold = 0
        private var itemPadding = 0
        private var drawablePadding = 0
        private var titleSpan: TextAppearanceSpan? = null
        private var episodeSpan: TextAppearanceSpan? = null
        private val ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1)

        private val CURRENT_PROGRAM_STATE = intArrayOf(
                R.attr.state_current_program
        )
        private val TOO_WIDE_STATE = intArrayOf(
                R.attr.state_program_too_wide
        )

        private val ON_CLICK_LISTENER: View.OnClickListener = ClickHandlers.INSTANCE
        private val ON_LONG_CLICK_LISTENER: View.OnLongClickListener = LongClickHandlers.INSTANCE
        private val ON_KEY_LISTENER: View.OnKeyListener = KeyHandlers.INSTANCE
        private val ON_FOCUS_CHANGE_LISTENER: View.OnFocusChangeListener = FocusHandlers.INSTANCE

        /**
         * Walks the drawable tree and sets the level on every LayerDrawable layer whose id
         * matches, at any depth; other drawable types are passed over.
         */
        fun applyLevelRecursive(drawable: Drawable, id: Int, level: Int) {
            if (drawable is StateListDrawable) {
                val stateDrawable = drawable
                var count = 0
                // StateListDrawable's child accessors are called by reflection; if that fails the
                // count stays 0 and no child is visited.
                try {
                    val method = StateListDrawable::class.java.getDeclaredMethod("getStateCount")
                    count = method.invoke(stateDrawable) as Int
                } catch (e: Exception) {
                    Log.e("ProgramItemView", "Failed to call StateListDrawable.getStateCount()", e)
                }
                for (i in 0 until count) {
                    val childDrawable = try {
                        val method = StateListDrawable::class.java.getDeclaredMethod("getStateDrawable", Int::class.javaPrimitiveType)
                        method.invoke(stateDrawable, i) as Drawable
                    } catch (e: Exception) {
                        Log.e("ProgramItemView", "Failed to call StateListDrawable.getStateDrawable($i)", e)
                        null
                    }
                    if (childDrawable != null) {
                        applyLevelRecursive(childDrawable, id, level)
                    }
                }
            } else if (drawable is LayerDrawable) {
                val layerDrawable = drawable
                val layerCount = layerDrawable.numberOfLayers
                for (i in 0 until layerCount) {
                    val childDrawable = layerDrawable.getDrawable(i)
                    // Recursion comes before the id check, so nested matches are set as well as
                    // this layer.
                    applyLevelRecursive(childDrawable, id, level)
                    if (layerDrawable.getId(i) == id) {
                        layerDrawable.getDrawable(i).level = level
                    }
                }
            }
        }

        /**
         * Shows watch now, then favorite and lock items whose text and icon follow the program's
         * current state. Requires SboxApplication.playerActivity to be set, otherwise the !!
         * throws.
         */
        fun showProgramMenu(program: JSONObject, view: View) {
            val currentActivity: PlayerActivity = SboxApplication.playerActivity!!
            val contextWrapper: Context = ContextThemeWrapper(currentActivity, R.style.SboxPopupMenu)
            val popup = PopupMenu(contextWrapper, view, Gravity.BOTTOM, 0, R.style.SboxPopupMenu)
            val menu = popup.menu
            menu.add(R.string.watch_now).setIcon(R.drawable.ic_baseline_play_arrow_w)

            if (ContentsManager.getInstance().isFavorite(program)) {
                menu.add(R.string.rm_fav).setIcon(R.drawable.ic_baseline_favorite_border_w)
            } else {
                menu.add(R.string.add_fav).setIcon(R.drawable.ic_baseline_favorite_w)
            }

            if (ContentsManager.getInstance().isLocked(program)) {
                menu.add(R.string.unlock).setIcon(R.drawable.ic_baseline_lock_open_w)
            } else {
                menu.add(R.string.lock).setIcon(R.drawable.ic_baseline_lock_w)
            }

            // Force the popup to show the item icons.
            try {
                // Reflection finds the popup's mPopup helper and calls setForceShowIcon(true); any
                // failure is swallowed and the menu shows without forced icons.
                val fields = popup.javaClass.declaredFields
                for (field in fields) {
                    if ("mPopup" == field.name) {
                        field.isAccessible = true
                        val menuPopupHelper = field[popup]
                        val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                        val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                        setForceIcons.invoke(menuPopupHelper, true)
                        break
                    }
                }
            } catch (e: Exception) {
            }

            popup.show()
            // Clicks are handled by MenuItemHandler, given the activity, the anchor view and the
            // program.
            popup.setOnMenuItemClickListener(MenuItemHandler(currentActivity, view, program))
        }
        
    }
}
