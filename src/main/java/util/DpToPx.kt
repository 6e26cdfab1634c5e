package util

import android.content.Context
import android.util.TypedValue

/** Density-independent pixels to pixels on the context's display. */
fun dpToPx(dp: Float, context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
