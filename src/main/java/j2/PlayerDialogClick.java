/*
 * Dialog click listener shared as two instances: POSITIVE asks the ContentsManager singleton to
 * exit with true, and NEGATIVE, like any other non-zero mode, passes false.
 */
package j2;

import android.content.DialogInterface;

import app.sbox.leanback.catchontv.PlayerActivity;

import app.channels.ContentsManager;

public final class PlayerDialogClick implements DialogInterface.OnClickListener {
    public static final PlayerDialogClick POSITIVE = new PlayerDialogClick(0);
    public static final PlayerDialogClick NEGATIVE = new PlayerDialogClick(1);

    public final int mode;

    public PlayerDialogClick(int mode) {
        this.mode = mode;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The clicked button index is ignored, so the instance alone decides the exit argument.
        switch (mode) {
            case 0: {
                int i = PlayerActivity.DEFAULT_INDEX;
                ContentsManager.Companion.getInstance().exit(true);
                return;

            }
            default:
                ContentsManager.Companion.getInstance().exit(false);
                return;
        }
    }
}
