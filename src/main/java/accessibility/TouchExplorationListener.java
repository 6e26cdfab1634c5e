/*
 * Adapts an androidx compat touch-exploration listener to the platform AccessibilityManager
 * listener interface by forwarding each state change to the delegate.
 */
package accessibility;

import android.view.accessibility.AccessibilityManager;

import androidx.core.view.accessibility.AccessibilityManagerCompat.TouchExplorationStateChangeListener;

/**
 * Passes touch exploration turning on or off to the delegate (Material's end-icon listener
 * toggles a text field's end icon accessibility with it).
 */
public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final TouchExplorationStateChangeListener delegate;

    public TouchExplorationListener(TouchExplorationStateChangeListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onTouchExplorationStateChanged(boolean isTouchExplorationEnabled) {
        this.delegate.onTouchExplorationStateChanged(isTouchExplorationEnabled);
    }

    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }

    /**
     * Equality and hash follow the delegate, so two wrappers around the same delegate match. A
     * newly built wrapper can therefore find and remove one added earlier in any collection that
     * compares by equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TouchExplorationListener)) {
            return false;
        }
        return this.delegate.equals(((TouchExplorationListener) other).delegate);
    }
}
