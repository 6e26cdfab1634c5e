/*
 * Dialog button listener for a SplashFragment's prepay flow. Modes 0 and 2 hand control to
 * owner.handleOpState. Mode 1 and every other mode move focus back to the code field.
 * PrepayButtonClickListener uses mode 1 for the OK button of its missing-code alert.
 */
package app.livetv.guide;

import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;
import r2.SplashFragment;

public final class PrepayDialogClickListener implements DialogInterface.OnClickListener {
   
   // 0 and 2 continue the op state handling, others focus the code input
   public final int mode;
   
   public final SplashFragment owner;
   
   public PrepayDialogClickListener(SplashFragment fragment, int button) {
      mode = button;
      owner = fragment;
   }
   
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (mode) {
         case 0:
            SplashFragment owner = this.owner;
            int value = SplashFragment.ZERO_VALUE;
            Intrinsics.checkNotNullParameter(owner, "this$0");
            // Throws a NullPointerException with "this$0" if owner is null; mode 2 skips this
            // check.
            owner.handleOpState();
            break;
         case 1:
            owner = this.owner;
            value = SplashFragment.ZERO_VALUE;
            Intrinsics.checkNotNullParameter(owner, "this$0");
            // Throws UninitializedPropertyAccessException if the splash view has not bound
            // codeEdit yet.
            EditText editText = owner.codeEdit;
            if(editText == null) {
               Intrinsics.throwUninitializedPropertyAccessException("mCodeEdit");
               throw null;
            } else {
               editText.requestFocus();
            }
            break;
         case 2:
            owner = this.owner;
            value = SplashFragment.ZERO_VALUE;
            // Same effect as mode 0, without the owner null check.
            owner.handleOpState();
            break;
         default:
            editText = this.owner.codeEdit;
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
