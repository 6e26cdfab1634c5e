/*
 * Dismiss listener with the same split as the dialog click listener: DISMISS_EXIT makes
 * ContentsManager exit with true, while DISMISS_KEEP, like any other non-zero mode, passes false.
 */
package j2;

import android.content.DialogInterface;

import app.sbox.leanback.catchontv.PlayerActivity;

import app.channels.ContentsManager;

public final class PlayerDismissListener implements DialogInterface.OnDismissListener {
    public static final PlayerDismissListener DISMISS_EXIT = new PlayerDismissListener(0);
    public static final PlayerDismissListener DISMISS_KEEP = new PlayerDismissListener(1);

    public final int mode;

    public PlayerDismissListener(int mode) {
        this.mode = mode;
    }


    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Runs on any dismissal of the dialog it is attached to, whichever way the dialog was
        // closed.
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
