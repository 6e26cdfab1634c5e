package app.livetv.guide;

import android.content.Intent;

import app.sbox.leanback.catchontv.SettingsActivity;
import search.PinCodeDialogFragment;

public final class SettingsOpenCallback implements PinCodeDialogFragment.Listener {
    public final MainFragment fragment;

    public SettingsOpenCallback(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirmed(boolean accept) {
        // A rejected or cancelled PIN leaves the screen as it is.
        if (accept) {
            // Uses the host activity's base context, so the fragment must still be attached.
            Intent intent = new Intent(this.fragment.g0().getBaseContext(), SettingsActivity.class);
            this.fragment.s0(intent);
        }
    }
}
