package guide2;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

/**
 * The content group and anchor view are focusable only while accessibility is on. Both must be
 * non-null when the event arrives.
 */
public final class AccessibilityStateListener implements AccessibilityManager.AccessibilityStateChangeListener {
    public final GuideView.Panel owner;

    public AccessibilityStateListener(GuideView.Panel panel) {
        this.owner = panel;
    }

    @Override // android.view.accessibility.AccessibilityManager.AccessibilityStateChangeListener
    public final void onAccessibilityStateChanged(boolean z) {
        GuideView.Panel panel = this.owner;
        w2.b_2.g(panel, "this$0");
        ViewGroup viewGroup = panel.contentGroup;
        w2.b_2.d(viewGroup);
        viewGroup.setFocusable(z);
        View view = panel.anchorView;
        w2.b_2.d(view);
        view.setFocusable(z);
    }
}
