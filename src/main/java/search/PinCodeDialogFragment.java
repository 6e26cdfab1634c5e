/*
 * Runs a four-digit parental-control PIN dialog that either checks a PIN against the one stored in
 * default shared preferences or, when changingPin is set, walks through old PIN, new PIN and
 * confirmation before saving the new one. PinGate.showIfRequired decides from preferences whether
 * to show it at all, and otherwise reports success to the PinListener at once. Digits arrive
 * through onKey, which appends to enteredPin and calls processPin; processPin acts once four
 * digits are collected and redraws the four dots. The listener hears true on a match or a saved
 * change, and onStop reports false whenever the dialog stops while enteredPin differs from the
 * stored PIN. The static pinVerified flag carries a successful check over to later gate calls.
 */
package search;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.SboxApplication;

import kotlin.text.StringsKt;

public final class PinCodeDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {

    public Drawable iconDrawable;
    /**
     * Used both as the dialog theme through getTheme and as the theme from which the container
     * background color is resolved.
     */
    public int themeRes = R.style.TransparentDialogAnim;
    public boolean useHtml = true;
    /**
     * Selects change mode, which also makes onViewCreated ignore titleText, messageText and
     * iconDrawable.
     */
    public boolean changingPin;
    /**
     * Digits typed so far; processPin clears it after each failed four-digit attempt, so onKey
     * never lets it grow past four digits.
     */
    public String enteredPin = "";
    /**
     * First entry of the new PIN in change mode, which the third step must match.
     */
    public String newPin = "";
    /**
     * Change-mode step: 0 expects the old PIN, 1 the new PIN and 2 the confirmation.
     */
    public int pinStep;
    public String titleText = "";
    public String messageText = "";
    public PinListener listener;
    public TextView titleLabel;
    public ImageView[] pinDots;
    public TextView errorLabel;

    public PinCodeDialogFragment() { }

    public final void show(FragmentManager fragmentManager) {
        show(fragmentManager, (String)null);
    }

    @Override
    public int getTheme() {
        return this.themeRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // The key listener is set here so hardware and remote digit keys reach onKey before any
        // view takes focus.
        dialog.setOnKeyListener(this);
        return inflater.inflate(R.layout.pincode_dialog_fragment, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.setSoftInputMode(2);
        View dialogContainer = view.findViewById(R.id.dialog_container);
        Context wrapped = new ContextThemeWrapper(SboxApplication.instance, this.themeRes);
        Resources.Theme theme = wrapped.getTheme();
        TypedValue typedValue = new TypedValue();

        // android.R.attr.colorBackground of the dialog theme
        theme.resolveAttribute(16842801, typedValue, true);
        dialogContainer.setBackgroundColor(typedValue.data);
        TextView titleView = view.findViewById(R.id.dialog_title);
        this.titleLabel = titleView;
        TextView messageView = (TextView)view.findViewById(R.id.dialog_description);
        ImageView iconView = (ImageView)view.findViewById(R.id.dialog_icon);
        Object[] pinDotsArray = new ImageView[]{
                view.findViewById(R.id.inputImg1),
                view.findViewById(R.id.inputImg2),
                view.findViewById(R.id.inputImg3),
                view.findViewById(R.id.inputImg4)
        };
        this.pinDots = (ImageView[])pinDotsArray;
        TextView errorView = view.findViewById(R.id.dialog_err_pn);
        this.errorLabel = errorView;
        errorLabel.setVisibility(View.INVISIBLE);
        TextView deleteButton = (TextView)view.findViewById(R.id.dialog_button_delete);
        // The delete button gets initial focus. The indices passed below do not follow digit
        // order; btn7 gets 1 and btn0 gets 6, so PinPadClickListener maps each index to its
        // action.
        deleteButton.requestFocus();
        // Each button gets its own action index
        deleteButton.setOnClickListener(new PinPadClickListener(this, 0));
        ((TextView)view.findViewById(R.id.delBtn)).setOnClickListener(new PinPadClickListener(this, 4));
        ((TextView)view.findViewById(R.id.dialog_button_cancel)).setOnClickListener(new PinPadClickListener(this, 5));
        ((TextView)view.findViewById(R.id.btn0)).setOnClickListener(new PinPadClickListener(this, 6));
        ((TextView)view.findViewById(R.id.btn1)).setOnClickListener(new PinPadClickListener(this, 7));
        ((TextView)view.findViewById(R.id.btn2)).setOnClickListener(new PinPadClickListener(this, 8));
        ((TextView)view.findViewById(R.id.btn3)).setOnClickListener(new PinPadClickListener(this, 9));
        ((TextView)view.findViewById(R.id.btn4)).setOnClickListener(new PinPadClickListener(this, 10));
        ((TextView)view.findViewById(R.id.btn5)).setOnClickListener(new PinPadClickListener(this, 11));
        ((TextView)view.findViewById(R.id.btn6)).setOnClickListener(new PinPadClickListener(this, 12));
        ((TextView)view.findViewById(R.id.btn7)).setOnClickListener(new PinPadClickListener(this, 1));
        ((TextView)view.findViewById(R.id.btn8)).setOnClickListener(new PinPadClickListener(this, 2));
        ((TextView)view.findViewById(R.id.btn9)).setOnClickListener(new PinPadClickListener(this, 3));
        TextView titleLabel;
        // In change mode the title is replaced by the old-PIN prompt and the step is reset. The
        // custom title, message and icon are only applied outside this mode.
        if (this.changingPin == true) {
            this.pinStep = 0;
            titleLabel = this.titleLabel;

            titleLabel.setText((CharSequence)this.getResources().getString(R.string.old_pin));
        } else {
            CharSequence text;
            boolean isEmpty;
            // A null or empty title leaves the text that the layout already has.
            if (this.titleText != null) {
                text = (CharSequence)this.titleText;
                if (text.length() == 0) {
                    isEmpty = true;
                } else {
                    isEmpty = false;
                }

                if (!isEmpty) {
                    titleLabel = this.titleLabel;
                    titleLabel.setText((CharSequence)this.buildMessage(this.titleText));
                }
            }

            if (this.messageText != null) {
                text = (CharSequence)this.messageText;
                if (text.length() == 0) {
                    isEmpty = true;
                } else {
                    isEmpty = false;
                }

                if (!isEmpty && messageView != null) {
                    messageView.setText((CharSequence)this.buildMessage(this.messageText));
                }
            }

            Drawable icon = this.iconDrawable;
            if (icon != null && iconView != null) {
                iconView.setImageDrawable(icon);
            }
        }

    }

    /**
     * With useHtml the text is parsed as HTML, using the flags overload on API 24 and above and
     * the one-argument form below that. Without it the text is wrapped as a plain SpannableString,
     * so any tags are shown as typed.
     */
    public final Spanned buildMessage(String text) {
        Spanned spanned;
        if (this.useHtml) {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= 24) {
                spanned = Html.fromHtml(text, 63);
            } else if (sdkInt >= 24) {
                spanned = HtmlCompat.fromHtml(text, 0);
            } else {
                spanned = Html.fromHtml(text);
            }
        } else {
            spanned = (Spanned)(new SpannableString((CharSequence)text));
        }

        return spanned;
    }

    @Override
    public void onStop() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SboxApplication.getAppContext());
        // When no PIN has been saved, "0000" is the value compared against.
        String pin = prefs.getString("prefs_parental_control_pincode", "0000");
        // Leaving without the correct PIN counts as a failed check
        if (!enteredPin.equals(pin)) {
            PinListener pinListener = this.listener;
            if (pinListener != null) {
                pinListener.onResult(false);
            }
        }
        super.onStop();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Digit keys append their digit to the entered PIN
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // KEYCODE_0 is 7 and the digit key codes are consecutive, so subtracting 7 gives
                // the digit. For example, KEYCODE_5 (12) appends "5".
                enteredPin += (keyCode - 7);
                processPin();
                return true;
            }
        }
        // Non-digit keys return false, so the dialog still handles them itself, for example back
        // to dismiss.
        return false;
    }

    public final void processPin() {
        int i;
        String pin;
        // Nothing is checked until the fourth digit arrives; shorter input only updates the dots.
        if (enteredPin.length() == 4) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SboxApplication.getAppContext());
            pin = prefs.getString("prefs_parental_control_pincode", "0000");

            if (changingPin) {
                // Steps: 0 = old PIN, 1 = new PIN, 2 = new PIN again
                if (pinStep == 0 && enteredPin.equals(pin)) {
                    enteredPin = "";
                    titleLabel.setText(getResources().getString(R.string.new_pin));
                    errorLabel.setVisibility(View.INVISIBLE);
                    pinStep++;
                } else if (pinStep == 1) {
                    newPin = enteredPin;
                    enteredPin = "";
                    titleLabel.setText(getResources().getString(R.string.reenter_pin));
                    pinStep++;
                } else if (pinStep == 2 && enteredPin.equals(newPin)) {
                    newPin = enteredPin;

                    // The write uses commit, so the new PIN is stored before the listener is told
                    // and the dialog is dismissed.
                    SharedPreferences.Editor edit = prefs.edit();
                    // Only the old PIN is removed before the new PIN goes in; the other settings,
                    // "prefs_parental_control_check_pin" among them, keep their values.
                    edit.remove("prefs_parental_control_pincode");
                    edit.putString("prefs_parental_control_pincode", newPin);
                    edit.commit();

                    if (listener != null) {
                        listener.onResult(true);
                    }
                    dismiss();
                } else {
                    enteredPin = "";
                    errorLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // A wrong PIN clears the input and shows the error, and the dialog stays open for
                // another try.
                if (!enteredPin.equals(pin)) {
                    enteredPin = "";
                    errorLabel.setVisibility(View.VISIBLE);
                } else {
                    if (listener != null) {
                        listener.onResult(true);
                    }
                    // This is set only on this path; a successful PIN change leaves it unchanged.
                    pinVerified = true;
                    dismiss();
                }
            }
        }

        // One dot is shown for each digit entered, so after a cleared attempt all four are hidden.
        for (i = 0; i < 4; i++) {
            if (i < enteredPin.length()) {
                pinDots[i].setVisibility(View.VISIBLE);
            } else {
                pinDots[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Static, so it holds for the rest of the process across dialog instances. Only isPinRequired
     * reads it.
     */
    public static boolean pinVerified = false;

    public static final class PinGate {

        /**
         * alwaysShow forces the dialog whatever the preference says. When no PIN is needed, the
         * listener is called synchronously with true and no dialog is created.
         */
        public static final void showIfRequired(FragmentManager fragmentManager, PinListener listener, boolean alwaysShow) {
            if (alwaysShow || isPinRequired()) {
                PinCodeDialogFragment dialogFragment = new PinCodeDialogFragment();
                dialogFragment.listener = listener;
                dialogFragment.show(fragmentManager);
            } else {
                listener.onResult(true);
            }
        }

        public static final boolean isPinRequired() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SboxApplication.getAppContext());
            // Case-sensitive match (ignoreCase false). A missing setting counts as "everyone", so
            // the PIN is required.
            String checkForPin = prefs.getString("prefs_parental_control_check_pin", "everyone");

            if (StringsKt.equals(checkForPin, "everyone", false)) return true;
            if (StringsKt.equals(checkForPin, "none", false)) return false;

            // Any other setting value asks for the PIN only until one check in this process has
            // succeeded.
            return !pinVerified;
        }
    }

    public interface PinListener {
        public void onResult(boolean success);
    }
}
