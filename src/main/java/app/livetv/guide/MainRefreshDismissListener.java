/*
 * Shared dismiss listener that, when a dialog closes, returns the app to its main screen by
 * calling showMainFragment on the activity kept in the static SboxApplication.mainActivity.
 */
package app.livetv.guide;

import android.content.DialogInterface;

import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.SboxApplication;

import kotlin.jvm.internal.Intrinsics;

public final class MainRefreshDismissListener implements DialogInterface.OnDismissListener {
   
   public static final MainRefreshDismissListener instance = new MainRefreshDismissListener();
   
   public MainRefreshDismissListener() {
   
   }
   
   @Override
   public final void onDismiss(DialogInterface dialog) {
      MainActivity activity = SboxApplication.mainActivity;
      // Throws a NullPointerException if no main activity is registered when the dialog closes.
      Intrinsics.checkNotNull(activity);
      activity.showMainFragment();
   }
   
}
