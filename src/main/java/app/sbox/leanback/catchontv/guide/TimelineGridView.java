/*
 * A horizontal RecyclerView for the guide timeline that never takes focus itself and does not
 * scroll to follow its focused children.
 */
package app.sbox.leanback.catchontv.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TimelineGridView extends RecyclerView {
    public TimelineGridView(Context context) {
        this(context, null);
    }

    public TimelineGridView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TimelineGridView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // horizontal, non-reversed layout
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
                // Returning true tells RecyclerView that the focus request is handled, which
                // suppresses its default scroll to bring the focused child into view.
                return true;
            }
        });
        setFocusable(false);
        // With a cache size of 0, items scrolled off screen go straight to the shared recycled
        // pool.
        setItemViewCacheSize(0);
    }
}
