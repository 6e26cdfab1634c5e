package accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textfield.h_2$g;

import java.util.WeakHashMap;

import k0.f0_2;
import k0.z_2;

/**
 * Toggles accessibility of a text field's end icon when touch exploration turns on or off.
 */
public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final TouchExplorationStateCallback delegate;

    public TouchExplorationListener(TouchExplorationStateCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onTouchExplorationStateChanged(boolean isTouchExplorationEnabled) {
        // The cast fails unless the delegate is this listener type, so no other callback may be
        // passed in.
        h_2$g listener = (h_2$g) this.delegate;
        TextInputLayout textInputLayout = listener.this$0.a;
        if (textInputLayout != null) {
            // The edit text is cast to AutoCompleteTextView, so a plain EditText in the layout
            // throws here.
            EditText editText = (AutoCompleteTextView) textInputLayout.getEditText();
            // Only fields without a key listener, i.e. not typed into, change the icon's
            // importance.
            if (editText != null && editText.getKeyListener() == null) {
                CheckableImageButton endIconView = listener.this$0.c;
                // 2 hides the end icon from accessibility while touch exploration is on, 1 exposes it
                int importance = isTouchExplorationEnabled ? 2 : 1;
                WeakHashMap<View, f0_2> weakHashMap = z_2.a;
                z_2.d_2.s(endIconView, importance);
            }
        }
    }

    /**
     * Hash and equality follow the delegate, so two wrappers of the same delegate count as one
     * listener when registered and removed.
     */
    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }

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
