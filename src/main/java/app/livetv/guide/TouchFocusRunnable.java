/*
 * Runnable posted by a LiveChannelFragment. Mode 0 gives focus to the channel grid. Any other mode
 * gives the search edit touch focus and dispatches a synthetic ACTION_DOWN and ACTION_UP pair to
 * it, so it reacts as though it had been tapped.
 */
package app.livetv.guide;

import android.os.SystemClock;
import android.view.MotionEvent;

public final class TouchFocusRunnable implements Runnable {
   
   public final int mode;
   
   public final LiveChannelFragment owner;
   
   public TouchFocusRunnable(LiveChannelFragment fragment, int type) {
      mode = type;
      owner = fragment;
   }
   
   @Override
   public final void run() {
      switch (mode) {
         case 0:
            owner.getChGridView().requestFocus();
            break;
         default:
            // simulates a tap on the search edit's bottom-right corner
            owner.getSearchEdit().requestFocusFromTouch();
            long now = SystemClock.uptimeMillis();
            // Touch coordinates are view-local, so (width, height) is the bottom-right corner; a
            // 400 by 60 view is touched at (400, 60).
            float x = owner.getSearchEdit()
                            .getWidth();
            float y = owner.getSearchEdit()
                            .getHeight();
            owner.getSearchEdit()
                    .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // A fresh timestamp and re-read size for the matching ACTION_UP, which completes the
            // tap.
            now = SystemClock.uptimeMillis();
            x = owner.getSearchEdit()
                     .getWidth();
            y = owner.getSearchEdit()
                     .getHeight();
            owner.getSearchEdit()
                 .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            break;
      }
   }
   
}
