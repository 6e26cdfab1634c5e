/*
 * Clickable text span that, when clicked, performs its stored accessibility action on its node. It
 * puts the span's id in the action's argument bundle under a fixed key, so the action receives
 * which span was clicked. The clicked view is not used.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityClickableSpan extends ClickableSpan {
    public final int action;
    public final int id;
    public final AccessibilityNodeInfoCompat provider;

    public AccessibilityClickableSpan(int id, AccessibilityNodeInfoCompat provider, int action) {
        this.id = id;
        this.provider = provider;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.id);
        AccessibilityNodeInfoCompat provider = this.provider;
        provider.performAction(this.action, bundle);
    }
}
