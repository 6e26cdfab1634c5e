/*
 * Handles focus, key and click events for one genre row. Focusing a row opens the side panel and
 * selects its group, and a click moves focus on to the channel grid. Key releases record the row
 * position in GenreAdapter.lastFocusedPosition, so pressing Up twice on the first row hands focus
 * to the search field.
 */
package guide;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.livetv.guide.LiveChannelFragment;

public final class GenreRowHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnKeyListener, View.OnClickListener {
    public LiveChannelFragment fragment;
    public String genreId = "";

    public GenreRowHolder(View itemView, LiveChannelFragment fragment) {
        super(itemView);
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            if (fragment != null) {
                fragment.showSidePanel();
                fragment.selectGroup(genreId, true);
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    GenreAdapter.lastFocusedPosition = getAdapterPosition();
                    break;
            }
        }else if(keyEvent.getAction() == KeyEvent.ACTION_UP){

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Example: arriving on row 0 from row 1 by Up finds 1 stored, records 0 and
                    // returns false. The next Up release on row 0 finds 0, moves to the search
                    // edit if the search bar is visible, and is consumed even if it is not.
                    if (getAdapterPosition() == 0 && GenreAdapter.lastFocusedPosition == getAdapterPosition()) {
                        GenreAdapter.lastFocusedPosition = getAdapterPosition();
                        if (fragment.mSearchBar.getVisibility() == View.VISIBLE) {
                            fragment.getSearchEdit().requestFocus();
                        }
                        return true;
                    }else{
                        GenreAdapter.lastFocusedPosition = getAdapterPosition();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    GenreAdapter.lastFocusedPosition = getAdapterPosition();
                    break;
            }
        }

        // Returning false lets the default D-pad navigation move focus.
        return false;
    }

    @Override
    public void onClick(View view) {
        try {
            fragment.getChGridView().requestFocus();
        }catch (Exception ex){
        }
    }
}
