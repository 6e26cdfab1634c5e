/*
 * Runnable that a SearchFragment posts to move focus later. Mode 0 asks the search bar to focus
 * the leanback search text editor. Any other mode selects adapter position 1 of the results grid.
 * Each path checks that its field is set and throws a NullPointerException if it is not.
 */
package app.livetv.guide;

import android.widget.RelativeLayout;

import androidx.leanback.app.RowsSupportFragment;

import app.sbox.leanback.catchontv.R;
import kotlin.jvm.internal.Intrinsics;

public final class DelayedFocusRunnable implements Runnable {
   
   // 0 focuses the search text editor, anything else selects the second row
   public final int mode;
   
   public final SearchFragment owner;
   
   public DelayedFocusRunnable(SearchFragment fragment, int type) {
      mode = type;
      owner = fragment;
   }
   
   @Override
   public final void run() {
      switch (mode) {
         case 0: {
            RelativeLayout searchBar = owner.searchBar;
            Intrinsics.checkNotNull(searchBar);
            searchBar.requestFocus(R.id.lb_search_text_editor);
            return;
         }
         default: {
            RowsSupportFragment rowsFragment = owner.resultsFragment;
            Intrinsics.checkNotNull(rowsFragment);
            // Positions are zero-based, so 1 selects the second row.
            rowsFragment.getVerticalGridView().setSelectedPosition(1);
            return;
         }
      }
   }
   
}
