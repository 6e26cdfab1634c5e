/*
 * Fills the genre side panel from ChannelList's group order and gives each row a GenreRowHolder,
 * which serves as its focus, key and click listener. The group order is read again on each count
 * and bind, while titles is taken once at construction. The static lastFocusedPosition is shared
 * with GenreRowHolder to track D-pad movement across rows.
 */
package guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.SboxApplication;

import app.channels.ChannelList;

import app.livetv.guide.LiveChannelFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Side panel list of genres; ids and titles both come from ChannelList's group order, at the
 * same index.
 */
public final class GenreAdapter extends RecyclerView.Adapter {
    public LiveChannelFragment fragment;
    public ArrayList<String> titles = new ArrayList<>();
    public static int lastFocusedPosition = 0;

    public GenreAdapter(Context context, LiveChannelFragment fragment) {
        // The field is static and shared by every panel, so it is reset for each new adapter.
        // Starting at 0 means an Up released on row 0 before any other key moves straight to the
        // search field.
        lastFocusedPosition = 0;
        this.titles = ChannelList.Companion.getInstance().getGroupOrder();
        this.fragment=fragment;
    }

    @Override
    public int getItemCount() {
        List<String> groups = ChannelList.Companion.getInstance().getGroupOrder();
        // With no group order the panel has no rows.
        if (groups == null) {
            return 0;
        }
        return groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GenreRowHolder holder = (GenreRowHolder) viewHolder;
        List<String> groups = ChannelList.Companion.getInstance().getGroupOrder();
        String genreId = groups.get(i);
        // Rows other than the three special ids keep the entry at this index of titles as their
        // label.
        String title = titles.get(i);
        holder.genreId = genreId;
        TextView textView = (TextView) holder.itemView;
        // special group ids are shown with localized titles
        if (genreId.equals("*")) {
            title = SboxApplication.getAppContext().getResources().getString(R.string.all_chs);
        } else if (genreId.equals("*fav")) {
            title = SboxApplication.getAppContext().getResources().getString(R.string.fav);
        } else if (genreId.equals("*hist")) {
            title = SboxApplication.getAppContext().getResources().getString(R.string.history);
        }
        textView.setText(title);
        holder.itemView.setOnFocusChangeListener(holder);
        holder.itemView.setOnKeyListener(holder);
        holder.itemView.setOnClickListener(holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(type, viewGroup, false);
        return new GenreRowHolder(view,fragment);
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.program_guide_side_panel_row;
    }
}
