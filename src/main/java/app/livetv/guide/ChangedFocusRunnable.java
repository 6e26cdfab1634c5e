/*
 * Runs a delayed focus update on a MainFragment. The kind fixed at construction picks whether the
 * search view or the settings view receives the stored focused flag through setChangedFocus. Any
 * kind other than 0 or 1 does nothing.
 */
package app.livetv.guide;

public final class ChangedFocusRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean focused;

    /**
     * run casts target back to MainFragment, which is the only type this constructor accepts.
     */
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
                fragment.getSearchView().setChangedFocus(focused);
                return;
            }

            case 0: {
                final MainFragment fragment = (MainFragment) this.target;
                fragment.getSettingsView().setChangedFocus(focused);
                return;
            }
        }
    }
}
