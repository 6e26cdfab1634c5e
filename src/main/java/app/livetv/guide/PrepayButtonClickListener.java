package app.livetv.guide;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.config.AppInfo;
import search.AlertDialogFragment;
import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.SboxApplication;

import kotlin.jvm.internal.Intrinsics;

public final class PrepayButtonClickListener implements View.OnClickListener {
   
   // 0 clears the code input, anything else submits the entered code
   public final int mode;
   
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
            EditText editText = owner.codeEdit;
            if(editText != null) {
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
               if(code != null && code.length() != 0) {
                  a0.e_2.I(j0.b_2.b(f9.m_2.a), null, 0, new PrepayCodeCoroutine(owner, code, null), 3, null);
               } else {
                  int colorPrimary = AppInfo.Companion.getColorPrimary();
                  AlertDialogFragment dialog = new AlertDialogFragment(owner.g0(), colorPrimary, R.string.err_msg_not_input_prepay_code, owner.iconResId);
                  dialog.setPositiveButton(R.string.ok, new PrepayDialogClickListener(owner, 1));
                  FragmentActivity activity = SboxApplication.mainActivity;
                  if(activity != null) {
                     FragmentManager fragmentManager = activity.getSupportFragmentManager();
                     Intrinsics.checkNotNullExpressionValue(fragmentManager, "it1.supportFragmentManager");
                     dialog.x0(fragmentManager, null);
                     activity.getSupportFragmentManager()
                             .F();
                     Dialog d = dialog.i0_3;
                     if(d != null) {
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
