/*
 * Runnable shared as PLAIN (mode 0) and RESTORE (mode 1). Mode 0 only reads
 * PlayerActivity.DEFAULT_INDEX into a local, and any other mode only reads
 * LiveControlFragment.INITIAL_KEY_STATE into a local.
 */
package j2;

import app.sbox.leanback.catchontv.PlayerActivity;

import app.livetv.guide.LiveControlFragment;

public final class PlayerModeRunnable implements Runnable {
    public static final PlayerModeRunnable PLAIN = new PlayerModeRunnable(0);
    public static final PlayerModeRunnable RESTORE = new PlayerModeRunnable(1);

    public final int mode;

    public PlayerModeRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int i = PlayerActivity.DEFAULT_INDEX;
                return;
            }
            default: {
                int i2 = LiveControlFragment.INITIAL_KEY_STATE;
                return;
            }
        }
    }
}
