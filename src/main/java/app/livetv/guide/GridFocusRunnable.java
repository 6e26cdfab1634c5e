/*
 * Moves focus to the grid view of a SubRowBrowseFragment.ContentGridFragment when run. Every kind,
 * 0 or otherwise, takes the same path: it fetches the grid view holder, requires it to be
 * non-null, and requests focus on its grid view.
 */
package app.livetv.guide;

import kotlin.jvm.internal.Intrinsics;

import androidx.leanback.widget.VerticalGridPresenter;

import app.sbox.leanback.catchontv.ui.SubRowBrowseFragment;

public final class GridFocusRunnable implements Runnable {
    public final int kind;
    public final SubRowBrowseFragment.ContentGridFragment target;

    public GridFocusRunnable(final SubRowBrowseFragment.ContentGridFragment target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                final VerticalGridPresenter.ViewHolder holder = this.target.getGridViewHolder();
                // If getGridViewHolder returns null, checkNotNull throws a NullPointerException
                // and focus is not moved.
                Intrinsics.checkNotNull(holder);
                holder.getGridView().requestFocus();
                return;
            }

            case 0: {
                final VerticalGridPresenter.ViewHolder holder = this.target.getGridViewHolder();
                Intrinsics.checkNotNull(holder);
                holder.getGridView().requestFocus();
                return;
            }
        }
    }
}
