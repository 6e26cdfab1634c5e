package guide2;

import kotlin.jvm.internal.Intrinsics;

import app.sbox.leanback.catchontv.guide.ProgramRow;

/**
 * Kind 0 refreshes the row. Any other kind moves focus to it.
 */
public final class RowRunnable implements Runnable {
    public final int kind;
    public final ProgramRow target;

    public RowRunnable(ProgramRow programRow, int i) {
        this.kind = i;
        this.target = programRow;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                target.updateRow();
                return;

            default:
                Intrinsics.checkNotNullParameter(target, "this$0");
                target.requestFocus();

        }

     }
}
