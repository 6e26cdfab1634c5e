package search;

import android.view.View;
import android.widget.ImageView;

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
                target.enteredPin = new Regex(".$").replace(target.enteredPin, "");
                int i = 0;
                // The loop always walks four dots, so pinDots needs at least four entries, and a
                // PIN longer than four still shows only four. For example, length 2 shows dots 0
                // and 1 and sets dots 2 and 3 to View.INVISIBLE, which keeps their space.
                while (i < 4) {
                    int nextI = i + 1;
                    if (i < target.enteredPin.length()) {
                        ImageView[] dots = target.pinDots;
                        // This throws if pinDots has not been set.
                        Intrinsics.checkNotNull(dots);
                        dots[i].setVisibility(View.VISIBLE);
                    } else {
                        ImageView[] dots = target.pinDots;
                        Intrinsics.checkNotNull(dots);
                        dots[i].setVisibility(View.INVISIBLE);
                    }
                    i = nextI;
                }
                return;
            // Digits by kind: 1 to 3 append 7 to 9, 6 appends 0, 7 to 11 append 1 to 5, and the
            // default appends 6.
            case 1:
                target.enteredPin = Intrinsics.stringPlus(target.enteredPin, "7");
                target.processPin();
                return;
            case 2:
                target.enteredPin = Intrinsics.stringPlus(target.enteredPin, "8");
                target.processPin();
                return;
            case 3:
                target.enteredPin = Intrinsics.stringPlus(target.enteredPin, "9");
                target.processPin();
                return;
            // This is the same as kind 0.
            case 4:
                target.enteredPin = new Regex(".$").replace(target.enteredPin, "");
                int j = 0;
                while (j < 4) {
                    int nextJ = j + 1;
                    if (j < target.enteredPin.length()) {
                        ImageView[] dots = target.pinDots;
                        Intrinsics.checkNotNull(dots);
                        dots[j].setVisibility(View.VISIBLE);
                    } else {
                        ImageView[] dots = target.pinDots;
                        Intrinsics.checkNotNull(dots);
                        dots[j].setVisibility(View.INVISIBLE);
                    }
                    j = nextJ;
                }
                return;
            case 5:
                // target is dismissed as in DialogButtonClickListener.
                target.dismiss();
                return;
            case 6:
                target.enteredPin = Intrinsics.stringPlus(target.enteredPin, "0");
                target.processPin();
                return;
            case 7:
                target.enteredPin = Intrinsics.stringPlus(target.enteredPin, "1");
                target.processPin();
                return;
            case 8:
                target.enteredPin = Intrinsics.stringPlus(target.enteredPin, "2");
                target.processPin();
                return;
            case 9:
                target.enteredPin = Intrinsics.stringPlus(target.enteredPin, "3");
                target.processPin();
                return;
            case 10:
                target.enteredPin = Intrinsics.stringPlus(target.enteredPin, "4");
                target.processPin();
                return;
            case 11:
                target.enteredPin = Intrinsics.stringPlus(target.enteredPin, "5");
                target.processPin();
                return;
            // Any kind not listed above, including negative values and values over 11, appends 6.
            default:
                target.enteredPin = Intrinsics.stringPlus(target.enteredPin, "6");
                target.processPin();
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
