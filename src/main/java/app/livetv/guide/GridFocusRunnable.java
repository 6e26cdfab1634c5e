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
        // Both branches do the same thing, so the kind value does not change behaviour.
        switch (this.kind) {
            default: {
                final VerticalGridPresenter.ViewHolder h = this.target.getGridViewHolder();
                Intrinsics.checkNotNull(h);
                // Fails at the check above when the grid view holder has not been created.
                h.getGridView().requestFocus();
                return;
            }

            case 0: {
                final VerticalGridPresenter.ViewHolder h2 = this.target.getGridViewHolder();
                Intrinsics.checkNotNull(h2);
                h2.getGridView().requestFocus();
                return;
            }
        }
    }
}
