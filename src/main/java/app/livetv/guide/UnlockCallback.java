/*
 * Finishes unlocking a channel after the PIN step started by LiveControlClickListener. On an
 * accepted result it unlocks the stored JSONObject through ContentsManager and sets the owner's
 * lock button to the lock icon; a rejected result changes neither. LiveControlClickListener also
 * calls it directly with true when no PIN is needed.
 */
package app.livetv.guide;

import android.widget.ImageButton;

import app.channels.ContentsManager;
import app.sbox.leanback.catchontv.R;
import search.PinCodeDialogFragment;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class UnlockCallback implements PinCodeDialogFragment.PinListener {
        public final JSONObject item;
        public final LiveControlFragment owner;

        public UnlockCallback(JSONObject item, LiveControlFragment owner) {
            this.item = item;
            this.owner = owner;
        }

        @Override
        public void onResult(boolean accept) {
            if (accept) {
                ContentsManager.Companion.getInstance().unlockContent(this.item);
                ImageButton lockButton = this.owner.mLockBtn;
                // If the button was never initialised, the intrinsic throws, and by then the
                // channel has already been unlocked.
                if (lockButton != null)
                    lockButton.setImageResource(R.drawable.ic_baseline_lock_w);
                else
                    Intrinsics.throwUninitializedPropertyAccessException("mLockBtn");
            }
        }
    }
