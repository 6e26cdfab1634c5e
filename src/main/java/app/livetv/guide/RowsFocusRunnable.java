/*
 * Requests focus on the vertical grid view of a SubRowBrowseFragment.ContentRowsFragment when run.
 * Kind 0 and every other kind run the same call, so the stored kind never changes the result.
 */
package app.livetv.guide;

import app.sbox.leanback.catchontv.ui.SubRowBrowseFragment;

public final class RowsFocusRunnable implements Runnable {
    public final int kind;
    public final SubRowBrowseFragment.ContentRowsFragment target;

    public RowsFocusRunnable(final SubRowBrowseFragment.ContentRowsFragment target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                this.target.getVerticalGridView().requestFocus();
                return;
            }

            case 0: {
                this.target.getVerticalGridView().requestFocus();
                return;
            }
        }
    }
}
