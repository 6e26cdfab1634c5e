/*
 * Keeps a guide panel's focusability in step with the accessibility service state. Each time
 * accessibility is switched on or off, the panel's content group and anchor view are made
 * focusable when it is on and not focusable when it is off.
 */
package guide2;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

public final class AccessibilityStateListener implements AccessibilityManager.AccessibilityStateChangeListener {
    public final GuideView.Panel owner;

    public AccessibilityStateListener(GuideView.Panel panel) {
        this.owner = panel;
    }

    @Override // android.view.accessibility.AccessibilityManager.AccessibilityStateChangeListener
    public final void onAccessibilityStateChanged(boolean enabled) {
        GuideView.Panel panel = this.owner;
        ViewGroup viewGroup = panel.contentGroup;
        viewGroup.setFocusable(enabled);
        View view = panel.anchorView;
        view.setFocusable(enabled);
    }
}
