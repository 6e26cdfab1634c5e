/*
 * Receives the PIN result for a main-menu entry. Only an accepted PIN opens the row-browse screen
 * for the stored index, passing false as the second argument; a rejected PIN does nothing.
 */
package app.livetv.guide;

import search.PinCodeDialogFragment;

public final class SelectIndexCallback implements PinCodeDialogFragment.PinListener {
    public final MainFragment fragment;
    public final int index;

    public SelectIndexCallback(MainFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onResult(boolean accept) {
        if (accept) {
            this.fragment.showRowBrowse(this.index, false);
        }
    }
}
