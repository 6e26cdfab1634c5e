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
                boolean z6 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment, "this$0");
                String str = pinCodeDialogFragment.enteredPin;
                String str2 = ".$";
                String str3 = "";
                pinCodeDialogFragment.enteredPin = new Regex(str2).replace(str, str3);
                int i8 = 0;
                // The loop always walks four dots, so pinDots needs at least four entries, and a
                // PIN longer than four still shows only four. For example, length 2 shows dots 0
                // and 1 and sets dots 2 and 3 to 4, View.INVISIBLE, which keeps their space.
                while (i8 < 4) {
                    int i9 = i8 + 1;
                    if (i8 < pinCodeDialogFragment.enteredPin.length()) {
                        ImageView[] imageViewArr2 = pinCodeDialogFragment.pinDots;
                        // This throws if pinDots has not been set.
                        Intrinsics.checkNotNull(imageViewArr2);
                        imageViewArr2[i8].setVisibility(0);
                    } else {
                        ImageView[] imageViewArr3 = pinCodeDialogFragment.pinDots;
                        Intrinsics.checkNotNull(imageViewArr3);
                        imageViewArr3[i8].setVisibility(4);
                    }
                    i8 = i9;
                }
                return;
            // Digits by kind: 1 to 3 append 7 to 9, 6 appends 0, 7 to 11 append 1 to 5, and the
            // default appends 6.
            case 1:
                PinCodeDialogFragment pinCodeDialogFragment2 = (PinCodeDialogFragment) target;
                boolean z7 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment2, "this$0");
                pinCodeDialogFragment2.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment2.enteredPin, "7");
                pinCodeDialogFragment2.processPin();
                return;
            case 2:
                PinCodeDialogFragment pinCodeDialogFragment3 = (PinCodeDialogFragment) target;
                boolean z8 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment3, "this$0");
                pinCodeDialogFragment3.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment3.enteredPin, "8");
                pinCodeDialogFragment3.processPin();
                return;
            case 3:
                PinCodeDialogFragment pinCodeDialogFragment4 = (PinCodeDialogFragment) target;
                boolean z9 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment4, "this$0");
                pinCodeDialogFragment4.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment4.enteredPin, "9");
                pinCodeDialogFragment4.processPin();
                return;
            // This is the same as kind 0.
            case 4:
                PinCodeDialogFragment pinCodeDialogFragment5 = (PinCodeDialogFragment) target;
                boolean z10 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment5, "this$0");
                String str4 = pinCodeDialogFragment5.enteredPin;
                String str5 = ".$";
                String str6 = "";
                pinCodeDialogFragment5.enteredPin = new Regex(str5).replace(str4, str6);
                int i10 = 0;
                while (i10 < 4) {
                    int i11 = i10 + 1;
                    if (i10 < pinCodeDialogFragment5.enteredPin.length()) {
                        ImageView[] imageViewArr4 = pinCodeDialogFragment5.pinDots;
                        Intrinsics.checkNotNull(imageViewArr4);
                        imageViewArr4[i10].setVisibility(0);
                    } else {
                        ImageView[] imageViewArr5 = pinCodeDialogFragment5.pinDots;
                        Intrinsics.checkNotNull(imageViewArr5);
                        imageViewArr5[i10].setVisibility(4);
                    }
                    i10 = i11;
                }
                return;
            case 5:
                // target is cast only to DialogFragment here, and dismissed as in
                // DialogButtonClickListener.
                DialogFragment dialogFragment = (DialogFragment) target;
                boolean z11 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(dialogFragment, "this$0");
                dialogFragment.dismiss();
                return;
            case 6:
                PinCodeDialogFragment pinCodeDialogFragment6 = (PinCodeDialogFragment) target;
                boolean z12 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment6, "this$0");
                pinCodeDialogFragment6.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment6.enteredPin, "0");
                pinCodeDialogFragment6.processPin();
                return;
            case 7:
                PinCodeDialogFragment pinCodeDialogFragment7 = (PinCodeDialogFragment) target;
                boolean z13 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment7, "this$0");
                pinCodeDialogFragment7.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment7.enteredPin, "1");
                pinCodeDialogFragment7.processPin();
                return;
            case 8:
                PinCodeDialogFragment pinCodeDialogFragment8 = (PinCodeDialogFragment) target;
                boolean z14 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment8, "this$0");
                pinCodeDialogFragment8.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment8.enteredPin, "2");
                pinCodeDialogFragment8.processPin();
                return;
            case 9:
                PinCodeDialogFragment pinCodeDialogFragment9 = (PinCodeDialogFragment) target;
                boolean z15 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment9, "this$0");
                pinCodeDialogFragment9.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment9.enteredPin, "3");
                pinCodeDialogFragment9.processPin();
                return;
            case 10:
                PinCodeDialogFragment pinCodeDialogFragment10 = (PinCodeDialogFragment) target;
                boolean z16 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment10, "this$0");
                pinCodeDialogFragment10.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment10.enteredPin, "4");
                pinCodeDialogFragment10.processPin();
                return;
            case 11:
                PinCodeDialogFragment pinCodeDialogFragment11 = (PinCodeDialogFragment) target;
                boolean z17 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment11, "this$0");
                pinCodeDialogFragment11.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment11.enteredPin, "5");
                pinCodeDialogFragment11.processPin();
                return;
            // Any kind not listed above, including negative values and values over 11, appends 6.
            default:
                PinCodeDialogFragment pinCodeDialogFragment12 = (PinCodeDialogFragment) target;
                boolean z18 = PinCodeDialogFragment.pinVerified;
                Intrinsics.checkNotNullParameter(pinCodeDialogFragment12, "this$0");
                pinCodeDialogFragment12.enteredPin = Intrinsics.stringPlus(pinCodeDialogFragment12.enteredPin, "6");
                pinCodeDialogFragment12.processPin();
                return;
        }
    }

    /**
     * kind is not range-checked, so an unlisted value falls to the default branch.
     */
    public PinPadClickListener(PinCodeDialogFragment obj, int i7) {
        this.kind = i7;
        this.target = obj;
    }
}
