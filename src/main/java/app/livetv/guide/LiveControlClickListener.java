/*
 * Handles three controls of the live-playback overlay in LiveControlFragment, chosen by kind. Kind
 * 0 closes the overlay and brings back the EPG, kind 1 toggles the selected channel as a favorite,
 * and any other kind toggles its parental lock. Both toggles read ChannelList's selectedChannel,
 * change state through ContentsManager, then swap the icon on the fragment's button. Unlocking may
 * pass through a PinCodeDialogFragment, whose UnlockCallback finishes the unlock only when the PIN
 * is accepted.
 */
package app.livetv.guide;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import j2.PlayerModeRunnable;
import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.SboxApplication;
import search.PinCodeDialogFragment;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class LiveControlClickListener implements View.OnClickListener {
        /**
         * Values other than 0 and 1 all go to the lock toggle in the default branch.
         */
        public final int kind;
        public final LiveControlFragment target;

        public LiveControlClickListener(final LiveControlFragment target, final int kind) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void onClick(final View view) {
            switch (this.kind) {
                default: {
                    final LiveControlFragment fragment = this.target;
                    final JSONObject channel = ChannelList.Companion.getInstance().selectedChannel;
                    // A locked channel starts the unlock path. An unlocked one is locked at once,
                    // with no PIN asked.
                    if (ContentsManager.Companion.getInstance().isLocked(channel)) {
                        final FragmentManager supportFragmentManager = fragment.requireActivity().getSupportFragmentManager();
                        // One callback object is built before the check, so the direct unlock and
                        // the dialog result both finish in UnlockCallback.
                        final UnlockCallback unlockCallback =  new UnlockCallback(channel, fragment);
                        // The PIN is asked always, never, or until it has been entered once
                        final String preference = androidx.preference.PreferenceManager.getDefaultSharedPreferences(SboxApplication.getAppContext()).getString("prefs_parental_control_check_pin", "everyone");
                        // An unset preference falls back to "everyone", which always asks; "none"
                        // never asks; any other value asks only while
                        // PinCodeDialogFragment.pinVerified is false. The comparisons are
                        // case-sensitive because ignoreCase is false.
                        boolean needsPin = false;
                        if (StringsKt.equals(preference, "everyone", false)) {
                            needsPin = true;
                        } else if (!StringsKt.equals(preference, "none", false)) {
                            needsPin = !PinCodeDialogFragment.pinVerified;
                        }
                        if (!needsPin) {
                            // Even without a dialog, the unlock and the icon change go through the
                            // same callback.
                            unlockCallback.onResult(true);
                        } else {
                            final PinCodeDialogFragment dialog = new PinCodeDialogFragment();
                            // The dialog reports its result to this listener; a false result
                            // leaves the channel locked.
                            dialog.listener = unlockCallback;
                            dialog.show(supportFragmentManager, null);
                        }
                    }
                    else {
                        // After locking, the button shows the lock_open icon, while UnlockCallback
                        // shows the lock icon after unlocking.
                        ContentsManager.Companion.getInstance().lockContent(channel);
                        final ImageButton lockButton = fragment.mLockBtn;
                        if (lockButton != null) {
                            lockButton.setImageResource(R.drawable.ic_baseline_lock_open_w);
                        }
                        else {
                            // This call always throws when the button was never initialised, so
                            // the throw after it is never reached.
                            Intrinsics.throwUninitializedPropertyAccessException("mLockBtn");
                            throw null;
                        }
                    }
                    return;
                }
                case 0: {
                    final LiveControlFragment fragment = this.target;
                    // The overlay is hidden before the player activity is checked, so a missing
                    // PlayerActivity throws only after the overlay is already gone.
                    fragment.hideOverlay();
                    final PlayerActivity player = SboxApplication.playerActivity;
                    Intrinsics.checkNotNull(player);
                    player.getEpgFragment().show(PlayerModeRunnable.RESTORE);
                    return;
                }

                case 1: {
                    final LiveControlFragment fragment = this.target;
                    final JSONObject channel = ChannelList.Companion.getInstance().selectedChannel;
                    final ContentsManager contents = ContentsManager.Companion.getInstance();
                    final boolean favorite = contents.isFavorite(channel);
                    final ContentsManager instance = ContentsManager.Companion.getInstance();
                    // Example: a channel already in favorites is removed and the button gets
                    // ic_baseline_favorite_w; otherwise the channel is added and the button gets
                    // ic_baseline_favorite_border_w.
                    if (favorite) {
                        instance.removeFavorite(channel);
                        final ImageButton favButton = fragment.mFavBtn;
                        if (favButton != null) {
                            favButton.setImageResource(R.drawable.ic_baseline_favorite_w);
                        }
                        else {
                            Intrinsics.throwUninitializedPropertyAccessException("mFavBtn");
                            throw null;
                        }
                    }
                    else {
                        instance.addFavorite(channel);
                        final ImageButton favButton2 = fragment.mFavBtn;
                        if (favButton2 != null) {
                            favButton2.setImageResource(R.drawable.ic_baseline_favorite_border_w);
                        }
                        else {
                            Intrinsics.throwUninitializedPropertyAccessException("mFavBtn");
                            throw null;
                        }
                    }
                    return;
                }
            }
        }
    }
