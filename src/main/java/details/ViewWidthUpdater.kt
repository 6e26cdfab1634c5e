package details

import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import spans.SpanState

// Stores the measured width of the text view at [index] once its first layout pass is done.
class ViewWidthUpdater(
  val textView: TextView,
  val state: SpanState,
  val index: Int
) : ViewTreeObserver.OnGlobalLayoutListener {

  override fun onGlobalLayout() {
    // Removed first so the width is recorded once, not on every later layout pass.
    textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    val param = textView.layoutParams as ViewGroup.MarginLayoutParams
    val totalWidth = param.marginStart + param.marginEnd + textView.paddingStart + textView.paddingEnd + textView.width
    // Width is scaled down by the state's divisor and truncated, e.g. 300 px over divisor 2.0
    // stores 150.
    state.widths!![index] = (totalWidth.toFloat() / state.divisor).toInt()
    state.count++
    if (!state.adapter!!.measuringDone && !state.isReady) {
      state.adapter!!.measuringDone = true
    }
  }
}
