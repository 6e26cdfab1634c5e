/*
 * Holds one genre row and tells the EpgGuide which genre id gained focus. Loss of focus and a null
 * guide are ignored, and genreId stays empty until the adapter binds it.
 */
package guide2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import epg.EpgGuide;

public final class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
    public EpgGuide listener;
    public String genreId = "";

    public GenreViewHolder(View view, EpgGuide listener) {
        super(view);
        this.listener = listener;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            EpgGuide listener = this.listener;
            if (listener != null) {
                listener.onGenreFocused(this.genreId);
            }
        }
    }
}
