/*
 * Global focus listener that serves one of two owners, chosen by the constructor: kind 0 for a
 * ProgramGrid and kind 1 for a guide panel. For the grid, it resets focus state unless the new
 * focus is the view the grid expected, then clears that expectation and remembers any focused
 * descendant. For the panel, it passes along only the focus views inside the panel and replaces
 * the others with null.
 */
package guide2;

import android.view.View;
import android.view.ViewTreeObserver;

import app.sbox.leanback.catchontv.guide.ProgramGrid;

public final class FocusChangeListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final int kind;
    public final Object owner;

    public FocusChangeListener(ProgramGrid owner) {
        this.kind = 0;
        this.owner = owner;
    }

    public FocusChangeListener(GuideView.Panel owner) {
        this.kind = 1;
        this.owner = owner;
    }

    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        switch (kind) {
            case 0:
                ProgramGrid programGrid = (ProgramGrid) owner;
                if (newFocus != programGrid.pendingFocus) {
                    programGrid.resetFocusState(newFocus);
                }
                // This is cleared on every change, so an expected focus counts only for the very
                // next change.
                programGrid.pendingFocus = null;
                if (newFocus != programGrid && programGrid.isDescendant(newFocus)) {
                    programGrid.lastFocusedView = newFocus;
                    return;
                }
                return;

            default:
                GuideView.Panel panel = (GuideView.Panel) owner;
                if (!panel.contains(oldFocus)) {
                    oldFocus = null;
                }
                if (!panel.contains(newFocus)) {
                    newFocus = null;
                }
                panel.onFocusChanged(oldFocus, newFocus);

        }

    }
}
