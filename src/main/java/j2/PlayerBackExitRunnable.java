/*
 * Runnable bound to a PlayerActivity that performs one of two UI resets by mode. Mode 0 ends the
 * back-press-to-exit window and hides its prompt view, and any other mode hides the live control
 * overlay and the channel panel.
 */
package j2;

import android.view.View;

import app.sbox.leanback.catchontv.PlayerActivity;

import app.livetv.guide.LiveChannelFragment;
import app.livetv.guide.LiveControlFragment;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerBackExitRunnable implements Runnable {
    public final PlayerActivity activity;
    public final int mode;

    public PlayerBackExitRunnable(PlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                PlayerActivity activity = this.activity;
                // The flag is cleared before the view check, so it stays cleared even when a
                // missing view throws UninitializedPropertyAccessException.
                activity.backPressedOnce = false;
                View view = activity.mBackExitView;
                if (view != null) {
                    view.setVisibility(View.GONE);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mBackExitView");
                throw null;
            }
            default: {
                PlayerActivity activity = this.activity;
                LiveControlFragment liveControlFragment = activity.liveControlFragment;
                Intrinsics.checkNotNull(liveControlFragment);
                // The overlay is hidden before the channel fragment is checked, so a null channel
                // fragment throws NullPointerException after the overlay is already hidden.
                liveControlFragment.hideOverlay();
                LiveChannelFragment liveChannelFragment = activity.liveChannelFragment;
                Intrinsics.checkNotNull(liveChannelFragment);
                // The channel panel is hidden.
                liveChannelFragment.hide();
                return;
            }
        }
    }
}
