package spans

import guide.GroupTagAdapter

/**
 * Measuring state of a GroupTagAdapter's tags: the span (width in grid columns) of each tag, set
 * by ViewWidthUpdater once the tag has been laid out, and the column width it is divided by.
 */
class SpanState(@JvmField val adapter: GroupTagAdapter?, total: Int) {
    @JvmField var columnWidth = 0
    /**
     * One span per tag, each 1 until that tag is measured.
     */
    @JvmField val spans: MutableList<Int> = MutableList(total) { 1 }
    /**
     * The same list object as spans, not a copy.
     */
    val widths: MutableList<Int> get() = spans
    val divisor: Float get() = columnWidth.toFloat()
    var count = 0

    /** True while some tag is still to be measured. */
    val isReady: Boolean get() = count < spans.size

    /**
     * adapter must be non-null here, or this throws.
     */
    fun isMeasuring(): Boolean = !adapter!!.measuringDone
}
