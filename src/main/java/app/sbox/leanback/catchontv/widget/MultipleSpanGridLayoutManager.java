/*
 * A grid layout manager that reads each item's width in spans from a list indexed by adapter
 * position, so items in a row can take different widths.
 */
package app.sbox.leanback.catchontv.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import java.util.List;

public final class MultipleSpanGridLayoutManager extends GridLayoutManager {

    public MultipleSpanGridLayoutManager(Context context, int spanCount, List<Integer> spanCounts) {
        // spanCount is the number of spans in each row; the list entries say how many of those
        // spans each position takes.
        super(context, spanCount);
        setSpanSizeLookup(new ListSpanSizeLookup(spanCounts));
    }

    // Takes each position's span size from the list; positions it cannot answer for take one span.
    public static final class ListSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        public final List<Integer> spanCounts;

        @Override
        public int getSpanSize(int position) {
            try {
                // A position past the end of the list, a null list or a null entry all throw, and
                // each of these falls back to one span.
                return spanCounts.get(position);
            } catch (Exception ex) {
                return 1;
            }
        }

        public ListSpanSizeLookup(List<Integer> spanCounts) {
            this.spanCounts = spanCounts;
        }
    }
}
