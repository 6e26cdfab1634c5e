/*
 * Dialog click listener that clears the shared dialog-showing flag on the ContentsManager
 * singleton when a button is pressed. The shared positive (mode 0) and negative (mode 1) instances
 * lead to the same update.
 */
package app.livetv.guide;

import android.content.DialogInterface;

import app.channels.ContentsManager;
import r2.SplashFragment;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
   
   public final int mode;
   
   public static final ConfirmDialogClickListener positive = new ConfirmDialogClickListener(0);
   
   public static final ConfirmDialogClickListener negative = new ConfirmDialogClickListener(1);
   
   public ConfirmDialogClickListener(int mode) {
      this.mode = mode;
   }
   
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The mode does not change the outcome: both branches set the flag to false, whichever
      // button was pressed.
      switch(mode) {
         case 0: {
            int value = SplashFragment.ZERO_VALUE;
            ContentsManager.Companion.getInstance()
                                     .setDialogShowing(false);
            
            break;
         }
         default: {
            ContentsManager.Companion.getInstance()
                                     .setDialogShowing(false);
            break;
         }
      }
   }
}
