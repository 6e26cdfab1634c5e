/*
 * Leanback child-selection listener owned by a LiveChannelFragment. Mode 0 shows mSearchBar when
 * the selection reaches position 0 and hides it elsewhere. Any other mode calls
 * updateChannelPosInfo on each selection change.
 */
package app.livetv.guide;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.OnChildSelectedListener;

import kotlin.jvm.internal.Intrinsics;

public final class SearchBarItemListener implements OnChildSelectedListener {
   
   /**
    * 0 toggles the search bar; any other value refreshes the channel position info.
    */
   public final int mode;
   
   public final LiveChannelFragment owner;
   
   public SearchBarItemListener(LiveChannelFragment fragment, int type) {
      mode = type;
      owner = fragment;
   }
   
   @Override
   public final void onChildSelected(ViewGroup parent, View child, int position, long id) {
      switch (mode) {
         case 0:
            // search bar is shown only while the first child is selected
            if(position == 0) {
               ViewGroup bar = owner.mSearchBar;
               if(bar != null) {
                  bar.setVisibility(View.VISIBLE);
               } else {
                  // mSearchBar must be bound before the first selection event, or this throws
                  // UninitializedPropertyAccessException.
                  Intrinsics.throwUninitializedPropertyAccessException("mSearchBar");
                  throw null;
               }
            } else {
               ViewGroup bar = owner.mSearchBar;
               if(bar != null) {
                  // GONE rather than INVISIBLE removes the bar from layout, so the views below it
                  // move up into its space.
                  bar.setVisibility(View.GONE);
               } else {
                  Intrinsics.throwUninitializedPropertyAccessException("mSearchBar");
                  throw null;
               }
            }
            break;
         default:
            // Runs for every selection, including position 0.
            owner.updateChannelPosInfo();
            break;
      }
   }
   
}
