package guide2;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;
import android.view.ViewTreeObserver;

import app.sbox.leanback.catchontv.guide.ProgramGrid;

/**
 * Kind 0 serves a ProgramGrid and kind 1 a GuideView.Panel.
 */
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
    public final void onGlobalFocusChanged(View view, View view2) {
        switch (kind) {
            case 0:
                ProgramGrid programGrid = (ProgramGrid) owner;
                Intrinsics.checkNotNullParameter(programGrid, "this$0");
                // Any focus change other than the expected pendingFocus resets state. pendingFocus
                // is cleared after every change either way.
                if (view2 != programGrid.pendingFocus) {
                    programGrid.resetFocusState(view2);
                }
                programGrid.pendingFocus = null;
                // lastFocusedView only records descendants, never the grid itself.
                if (view2 != programGrid && programGrid.isDescendant(view2)) {
                    programGrid.lastFocusedView = view2;
                    return;
                }
                return;

            default:
                GuideView.Panel panel = (GuideView.Panel) owner;
                Intrinsics.checkNotNullParameter(panel, "this$0");
                // Views outside the panel are passed as null, so the panel only sees its own side
                // of a transition.
                if (!panel.contains(view)) {
                    view = null;
                }
                if (!panel.contains(view2)) {
                    view2 = null;
                }
                panel.onFocusChanged(view, view2);

        }

    }
}
