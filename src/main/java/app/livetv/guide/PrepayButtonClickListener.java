/*
 * Click handler for the two buttons of a SplashFragment's prepay-code form. Mode 0 empties the
 * code field. Any other mode reads the field and, if it holds text, launches PrepayCodeCoroutine
 * on the main dispatcher with the owner and the code. If the field is empty, it shows an error
 * alert through the main activity. The alert's OK button refocuses the field through
 * PrepayDialogClickListener mode 1, and closing the alert runs handleOpState through
 * PrepayDismissListener mode 0.
 */
package app.livetv.guide;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import appinfo.AppInfo;
import search.AlertDialogFragment;
import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.SboxApplication;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import r2.SplashFragment;

public final class PrepayButtonClickListener implements View.OnClickListener {
   
   // 0 clears the code input, anything else submits the entered code
   public final int mode;
   
   /**
    * Supplies the code field, the host activity and the icon used by both modes.
    */
   public final SplashFragment owner;
   
   public PrepayButtonClickListener(SplashFragment fragment, int button) {
      mode = button;
      owner = fragment;
   }
   
   @Override
   public final void onClick(View v) {
      switch (mode) {
         case 0:
            SplashFragment owner = this.owner;
            int value = SplashFragment.ZERO_VALUE;
            Intrinsics.checkNotNullParameter(owner, "this$0");
            // codeEdit is null until the splash view is bound; a click before then throws
            // UninitializedPropertyAccessException.
            EditText editText = owner.codeEdit;
            if(editText != null) {
               // Passing null to setText leaves the field empty.
               editText.setText(null);
            } else {
               Intrinsics.throwUninitializedPropertyAccessException("mCodeEdit");
               throw null;
            }
            break;
         default:
            owner = this.owner;
            value = SplashFragment.ZERO_VALUE;
            Intrinsics.checkNotNullParameter(owner, "this$0");
            editText = owner.codeEdit;
            if(editText != null) {
               String code = editText.getText().toString();
               // Only an empty string counts as missing; a code of just spaces, such as " ", is
               // still submitted.
               if(code != null && code.length() != 0) {
                  // Each submit builds a new main-dispatcher scope, and the coroutine is scheduled
                  // right away with the default start.
                  BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PrepayCodeCoroutine(owner, code));
               } else {
                  // The app-name resource id is passed as the dialog's second constructor
                  // argument, with the not-input error as the message.
                  int colorPrimary = AppInfo.getAppNameResId();
                  AlertDialogFragment dialog = new AlertDialogFragment(owner.requireActivity(), colorPrimary, R.string.err_msg_not_input_prepay_code, owner.getIconResId());
                  dialog.addButton(R.string.ok, new PrepayDialogClickListener(owner, 1));
                  // If no main activity is registered, the alert is not shown and nothing else
                  // happens.
                  FragmentActivity activity = SboxApplication.mainActivity;
                  if(activity != null) {
                     FragmentManager fragmentManager = activity.getSupportFragmentManager();
                     Intrinsics.checkNotNullExpressionValue(fragmentManager, "it1.supportFragmentManager");
                     dialog.show(fragmentManager, null);
                     // Forces the show transaction to run now, so getDialog below returns the
                     // created Dialog and the dismiss listener can be attached.
                     activity.getSupportFragmentManager()
                             .executePendingTransactions();
                     Dialog d = dialog.getDialog();
                     if(d != null) {
                        // Dismissing the alert, by OK or by back, then runs handleOpState.
                        d.setOnDismissListener(new PrepayDismissListener(owner, 0));
                     }
                  }
               }
            } else {
               Intrinsics.throwUninitializedPropertyAccessException("mCodeEdit");
               throw null;
            }
            break;
      }
   }
   
}
