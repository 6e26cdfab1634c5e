package guide2

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout

/** The program guide screen: side panel, time header and program grid (layout program_guide). */
class GuideView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * A part of the guide that is told when focus enters or leaves it. Its content group and
     * anchor view take focus themselves only while accessibility is on.
     */
    class Panel(
        @JvmField val contentGroup: ViewGroup?,
        @JvmField val anchorView: View?,
        private val onFocusIn: Runnable,
        private val onFocusOut: Runnable
    ) {
        /**
         * The panel's focus behavior follows the accessibility state from the moment it is built.
         */
        init {
            // contentGroup must be non-null; building a panel without it throws.
            val accessibility = contentGroup!!.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            val listener = AccessibilityStateListener(this)
            accessibility.addAccessibilityStateChangeListener(listener)
            // Applies the current state once, because the listener is only told about later
            // changes.
            listener.onAccessibilityStateChanged(accessibility.isEnabled)
            // This listener is on the whole view tree, so it sees focus moves outside the panel
            // too.
            contentGroup.viewTreeObserver.addOnGlobalFocusChangeListener(FocusChangeListener(this))
        }

        fun contains(view: View?): Boolean {
            var v = view
            // Walks up the parents until it reaches the content group or runs out. The group
            // itself counts as inside, and a null view gives false.
            while (v != null && v !== contentGroup) v = v.parent as? View
            return v != null
        }

        /** Each side is null when it lies outside the panel. */
        fun onFocusChanged(oldFocus: View?, newFocus: View?) {
            // A move within the panel, or one wholly outside it, runs neither callback.
            if (oldFocus == null && newFocus != null) onFocusIn.run()
            else if (oldFocus != null && newFocus == null) onFocusOut.run()
        }
    }
}
