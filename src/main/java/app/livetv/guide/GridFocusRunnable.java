package app.livetv.guide;

import androidx.leanback.widget.s1_2;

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
                final s1_2.b_2 h = this.target.gridViewHolder;
                w2.b_2.d(h);
                // Fails at the check above when the grid view holder has not been created.
                h.h.requestFocus();
                return;
            }

            case 0: {
                final s1_2.b_2 h2 = this.target.gridViewHolder;
                w2.b_2.d(h2);
                h2.h.requestFocus();
                return;
            }
        }
    }
}
