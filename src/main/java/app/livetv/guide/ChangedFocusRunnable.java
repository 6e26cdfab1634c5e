package app.livetv.guide;

import kotlin.jvm.internal.Intrinsics;

public final class ChangedFocusRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean focused;

    public ChangedFocusRunnable(final MainFragment target, final boolean focused, final int kind) {
        this.kind = kind;
        this.target = target;
        this.focused = focused;
    }

    @Override
    public final void run() {
        // SearchFocusChangeListener posts kind 1 for the search view and kind 0 for the settings
        // view.
        switch (this.kind) {
            case 1: {
                final MainFragment fragment = (MainFragment) this.target;
                final boolean focused = this.focused;
                final int defaultPosition = MainFragment.DEFAULT_POSITION;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // Passes along the focus state captured when the runnable was posted, not the
                // view's current focus.
                fragment.getSearchView().setChangedFocus(focused);
                return;
            }

            case 0: {
                final MainFragment fragment = (MainFragment) this.target;
                final boolean focused2 = this.focused;
                final int defaultPosition =  MainFragment.DEFAULT_POSITION;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                fragment.getSettingsView().setChangedFocus(focused2);
                return;
            }
        }
    }
}
