/*
 * Shared stateless runnable whose run only reads PlayerActivity.DEFAULT_INDEX into a local and
 * returns.
 */
package j2;

import app.sbox.leanback.catchontv.PlayerActivity;

public final class PlayerInitRunnable implements Runnable {

    public static final PlayerInitRunnable INSTANCE = new PlayerInitRunnable();

    @Override
    public final void run() {
        int i = PlayerActivity.DEFAULT_INDEX;
    }
}
