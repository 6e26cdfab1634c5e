/*
 * Dialog dismiss listener that clears the dialog-showing flag on the ContentsManager singleton
 * when a dialog closes. The shared positive (mode 0) and negative (mode 1) instances behave the
 * same.
 */
package app.livetv.guide;

import android.content.DialogInterface;

import app.channels.ContentsManager;
import r2.SplashFragment;

public final class ConfirmDialogDismissListener implements DialogInterface.OnDismissListener {
   
   public final int mode;
   
   public static final ConfirmDialogDismissListener positive = new ConfirmDialogDismissListener(0);
   
   public static final ConfirmDialogDismissListener negative = new ConfirmDialogDismissListener(1);
   
   public ConfirmDialogDismissListener(int mode) {
      this.mode = mode;
   }
   
   @Override
   public final void onDismiss(DialogInterface dialog) {
      // Both branches end with the flag set to false, so the flag is cleared however the dialog is
      // closed.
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
