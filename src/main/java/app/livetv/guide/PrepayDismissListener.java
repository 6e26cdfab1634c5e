/*
 * Dismiss listener for a SplashFragment's prepay dialogs. Modes 0, 1 and 2 all call
 * owner.handleOpState, and any other mode requests focus on the code field.
 * PrepayButtonClickListener attaches mode 0 to its missing-code alert, so closing that alert in
 * any way continues the op state handling.
 */
package app.livetv.guide;

import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;
import r2.SplashFragment;

public final class PrepayDismissListener implements DialogInterface.OnDismissListener {
   
   // 0 to 2 continue the op state handling, others focus the code input
   public final int mode;
   
   public final SplashFragment owner;
   
   public PrepayDismissListener(SplashFragment fragment, int type) {
      mode = type;
      owner = fragment;
   }
   
   @Override
   public final void onDismiss(DialogInterface dialog) {
      switch (mode) {
         case 0:
            SplashFragment owner = this.owner;
            int value = SplashFragment.ZERO_VALUE;
            // checkNotNullParameter throws a NullPointerException with "this$0" if owner is null;
            // mode 2 skips that check.
            Intrinsics.checkNotNullParameter(owner, "this$0");
            owner.handleOpState();
            break;
         case 1:
            owner = this.owner;
            value = SplashFragment.ZERO_VALUE;
            Intrinsics.checkNotNullParameter(owner, "this$0");
            owner.handleOpState();
            break;
         case 2:
            owner = this.owner;
            value = SplashFragment.ZERO_VALUE;
            owner.handleOpState();
            break;
         default:
            owner = this.owner;
            // Throws UninitializedPropertyAccessException if codeEdit has not been bound yet.
            EditText editText = owner.codeEdit;
            if(editText == null) {
               Intrinsics.throwUninitializedPropertyAccessException("mCodeEdit");
               throw null;
            } else {
               editText.requestFocus();
            }
            break;
      }
   }
   
}
