package guide2;

import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.checkNotNullParameter(panel, "this$0");
        ViewGroup viewGroup = panel.contentGroup;
        Intrinsics.checkNotNull(viewGroup);
        viewGroup.setFocusable(z);
        View view = panel.anchorView;
        Intrinsics.checkNotNull(view);
        view.setFocusable(z);
    }
}
