/*
 * Runs a dialog button's own listener, passing the fragment's dialog and 0 as the which argument,
 * then dismisses the fragment when its cancelable flag is set.
 */
package search;

import android.content.DialogInterface;
import android.view.View;

public final class DialogButtonClickListener implements View.OnClickListener {
    public final AlertDialogFragment.DialogButton button;
    public final AlertDialogFragment fragment;

    @Override
    public final void onClick(View view) {
        DialogInterface.OnClickListener listener = button.listener;
        if (listener != null) {
            listener.onClick(fragment.getDialog(), 0);
        }
        // The listener runs before dismissal. A null listener still lets a cancelable dialog
        // close.
        if (fragment.cancelable) {
            fragment.dismiss();
        }
    }

    public DialogButtonClickListener(AlertDialogFragment.DialogButton dialogButton, AlertDialogFragment alertDialogFragment) {
        this.button = dialogButton;
        this.fragment = alertDialogFragment;
    }
}
