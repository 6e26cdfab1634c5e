package search;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

/**
 * Click handler for the PIN pad, where kind (set by the constructor) picks the action. Digit keys
 * append one character to enteredPin and call processPin. Kinds 0 and 4 rewrite enteredPin and
 * redraw the dots. Kind 5 dismisses the target.
 */
public final class PinPadClickListener implements View.OnClickListener {
    public final int kind;
    public final PinCodeDialogFragment target;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // This rewrites enteredPin through a Regex with the pattern ".$" and an empty
            // replacement, then redraws the dots from the new length.
            case 0:
                PinCodeDialogFragment pinCodeDialogFragment = (PinCodeDialogFragment) target;
                String str = pinCodeDialogFragment.enteredPin;
                String str2 = ".$";
                String str3 = "";
                pinCodeDialogFragment.enteredPin = new Regex(str2).replace(str, str3);
                int i = 0;
                // The loop always walks four dots, so pinDots needs at least four entries, and a
                // PIN longer than four still shows only four. For example, length 2 shows dots 0
                // and 1 and sets dots 2 and 3 to 4, View.INVISIBLE, which keeps their space.
                while (i < 4) {
                    int nextI = i + 1;
                    if (i < pinCodeDialogFragment.enteredPin.length()) {
                        ImageView[] dots = pinCodeDialogFragment.pinDots;
                        // This throws if pinDots has not been set.
                        Intrinsics.checkNotNull(dots);
                        dots[i].setVisibility(0);
                    } else {
                        ImageView[] dots = pinCodeDialogFragment.pinDots;
                        Intrinsics.checkNotNull(dots);
                        dots[i].setVisibility(4);
                    }
                    i = nextI;
                }
                return;
            // Digits by kind: 1 to 3 append 7 to 9, 6 appends 0, 7 to 11 append 1 to 5, and the
            // default appends 6.
            case 1:
                PinCodeDialogFragment pinCodeDialogFragment2 = (PinCodeDialogFragment) target;
                pinCodeDialogFragment2.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment2.enteredPin, "7");
                pinCodeDialogFragment2.processPin();
                return;
            case 2:
                PinCodeDialogFragment pinCodeDialogFragment3 = (PinCodeDialogFragment) target;
                pinCodeDialogFragment3.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment3.enteredPin, "8");
                pinCodeDialogFragment3.processPin();
                return;
            case 3:
                PinCodeDialogFragment pinCodeDialogFragment4 = (PinCodeDialogFragment) target;
                pinCodeDialogFragment4.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment4.enteredPin, "9");
                pinCodeDialogFragment4.processPin();
                return;
            // This is the same as kind 0.
            case 4:
                PinCodeDialogFragment pinCodeDialogFragment5 = (PinCodeDialogFragment) target;
                String str4 = pinCodeDialogFragment5.enteredPin;
                String str5 = ".$";
                String str6 = "";
                pinCodeDialogFragment5.enteredPin = new Regex(str5).replace(str4, str6);
                int j = 0;
                while (j < 4) {
                    int nextJ = j + 1;
                    if (j < pinCodeDialogFragment5.enteredPin.length()) {
                        ImageView[] dots = pinCodeDialogFragment5.pinDots;
                        Intrinsics.checkNotNull(dots);
                        dots[j].setVisibility(0);
                    } else {
                        ImageView[] dots = pinCodeDialogFragment5.pinDots;
                        Intrinsics.checkNotNull(dots);
                        dots[j].setVisibility(4);
                    }
                    j = nextJ;
                }
                return;
            case 5:
                // target is cast only to DialogFragment here, and dismissed as in
                // DialogButtonClickListener.
                DialogFragment dialogFragment = (DialogFragment) target;
                dialogFragment.dismiss();
                return;
            case 6:
                PinCodeDialogFragment pinCodeDialogFragment6 = (PinCodeDialogFragment) target;
                pinCodeDialogFragment6.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment6.enteredPin, "0");
                pinCodeDialogFragment6.processPin();
                return;
            case 7:
                PinCodeDialogFragment pinCodeDialogFragment7 = (PinCodeDialogFragment) target;
                pinCodeDialogFragment7.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment7.enteredPin, "1");
                pinCodeDialogFragment7.processPin();
                return;
            case 8:
                PinCodeDialogFragment pinCodeDialogFragment8 = (PinCodeDialogFragment) target;
                pinCodeDialogFragment8.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment8.enteredPin, "2");
                pinCodeDialogFragment8.processPin();
                return;
            case 9:
                PinCodeDialogFragment pinCodeDialogFragment9 = (PinCodeDialogFragment) target;
                pinCodeDialogFragment9.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment9.enteredPin, "3");
                pinCodeDialogFragment9.processPin();
                return;
            case 10:
                PinCodeDialogFragment pinCodeDialogFragment10 = (PinCodeDialogFragment) target;
                pinCodeDialogFragment10.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment10.enteredPin, "4");
                pinCodeDialogFragment10.processPin();
                return;
            case 11:
                PinCodeDialogFragment pinCodeDialogFragment11 = (PinCodeDialogFragment) target;
                pinCodeDialogFragment11.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment11.enteredPin, "5");
                pinCodeDialogFragment11.processPin();
                return;
            // Any kind not listed above, including negative values and values over 11, appends 6.
            default:
                PinCodeDialogFragment pinCodeDialogFragment12 = (PinCodeDialogFragment) target;
                pinCodeDialogFragment12.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment12.enteredPin, "6");
                pinCodeDialogFragment12.processPin();
                return;
        }
    }

    /**
     * kind is not range-checked, so an unlisted value falls to the default branch.
     */
    public PinPadClickListener(PinCodeDialogFragment target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
