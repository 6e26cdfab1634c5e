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
        // Mode 0 ends the back-press window; any other mode hides the overlay and the channel
        // panel.
        switch (mode) {
            case 0: {
                PlayerActivity activity2 = this.activity;
                int i = PlayerActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(activity2, "this$0");
                // Clearing the flag means the next back press starts a new window instead of
                // counting as the second press.
                activity2.backPressedOnce = false;
                View view = activity2.mBackExitView;
                if (view != null) {
                    // The view is hidden only when it exists; if it is null, an
                    // uninitialized-property exception is thrown.
                    view.setVisibility(8); // View.GONE
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mBackExitView");
                throw null;
            }
            default: {
                PlayerActivity activity3 = this.activity;
                int i2 = PlayerActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(activity3, "this$0");
                LiveControlFragment liveControlFragment = activity3.liveControlFragment;
                // Both fragments must already be set; a null fragment throws here before anything
                // is hidden.
                Intrinsics.checkNotNull(liveControlFragment);
                liveControlFragment.hideOverlay();
                LiveChannelFragment liveChannelFragment = activity3.liveChannelFragment;
                Intrinsics.checkNotNull(liveChannelFragment);
                int i3 = LiveChannelFragment.DEFAULT_POSITION;
                // Both flags are false and the panel is hidden.
                liveChannelFragment.hide();
                return;
            }
        }
    }
}
