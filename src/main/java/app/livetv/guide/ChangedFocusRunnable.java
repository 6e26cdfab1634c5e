package app.livetv.guide;

public final class ChangedFocusRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean focused;

    public ChangedFocusRunnable(final f4.m_2.a_2 target, final boolean focused) {
        this.kind = 2;
        this.target = target;
        this.focused = focused;
    }

    public ChangedFocusRunnable(final MainFragment target, final boolean focused, final int kind) {
        this.kind = kind;
        this.target = target;
        this.focused = focused;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 come from MainFragment; any other kind is built by the f4.m_2.a_2
        // constructor, which sets kind 2.
        switch (this.kind) {
            case 0: {
                final MainFragment fragment = (MainFragment) this.target;
                final boolean focused = this.focused;
                final int defaultPosition = MainFragment.defaultPosition;
                w2.b_2.g(fragment, "this$0");
                // Passes along the focus state captured when the runnable was posted, not the
                // view's current focus.
                fragment.getSearchView().setChangedFocus(focused);
                return;
            }

            case 1: {
                final MainFragment fragment = (MainFragment) this.target;
                final boolean focused2 = this.focused;
                final int defaultPosition =  MainFragment.defaultPosition;
                w2.b_2.g(fragment, "this$0");
                fragment.getSettingsView().setChangedFocus(focused2);
                return;
            }

            default: {
                final f4.m_2.a_2 listener = (f4.m_2.a_2) this.target;
                final boolean focused3 = this.focused;
                final int sdkInt = c6.f0_2.a;
                // Forwards the stored focus flag to the listener's callback.
                listener.b.a(focused3);
                return;
            }
        }
    }
}
