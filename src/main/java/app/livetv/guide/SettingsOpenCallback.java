/*
 * Receives the PIN dialog result from the settings click in PlayerClickListener. It starts
 * SettingsActivity only when the PIN was accepted; a rejection leaves the screen unchanged.
 */
package app.livetv.guide;

import android.content.Intent;

import app.sbox.leanback.catchontv.SettingsActivity;
import search.PinCodeDialogFragment;

public final class SettingsOpenCallback implements PinCodeDialogFragment.PinListener {
    public final MainFragment fragment;

    public SettingsOpenCallback(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(boolean accept) {
        if (accept) {
            // requireActivity throws if the fragment is no longer attached when the result
            // arrives.
            Intent intent = new Intent(this.fragment.requireActivity().getBaseContext(), SettingsActivity.class);
            this.fragment.startActivity(intent);
        }
    }
}
