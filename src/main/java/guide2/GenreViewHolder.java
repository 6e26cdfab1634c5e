package guide2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GenreViewHolder extends RecyclerView.z_2 implements View.OnFocusChangeListener {
    public GuideFragment listener;
    /**
     * Stays empty until the adapter binds a row.
     */
    public String genreId = "";

    public GenreViewHolder(View view, GuideFragment listener) {
        super(view);
        this.listener = listener;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        w2.b_2.g(view, "view");
        // Only focus gain is reported. With a null listener, nothing happens.
        if (hasFocus) {
            GuideFragment listener = this.listener;
            if (listener != null) {
                w2.b_2.d(listener);
                listener.onGenreFocused(this.genreId);
            }
        }
    }
}
