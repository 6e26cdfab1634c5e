/*
 * Runs one of two actions on a ProgramRow. Kind 0 refreshes the row's content, and any other kind
 * requests focus for the row.
 */
package guide2;

import app.sbox.leanback.catchontv.guide.ProgramRow;

public final class RowRunnable implements Runnable {
    public final int kind;
    public final ProgramRow target;

    public RowRunnable(ProgramRow target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                target.updateRow();
                return;

            default:
                target.requestFocus();

        }

     }
}
