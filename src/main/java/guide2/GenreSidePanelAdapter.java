/*
 * RecyclerView adapter for the genre side panel, where each row is a TextView that reports its
 * focus to the EpgGuide through its view holder. The row count and each row's id come from
 * GuideTimeline's channel id list. Titles come from genreNames, which is refreshed from
 * ChannelList's group order each time the timeline resets.
 */
package guide2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.SboxApplication;

import app.channels.ChannelList;

import epg.EpgGuide;

import java.util.ArrayList;
import java.util.List;

public final class GenreSidePanelAdapter extends RecyclerView.Adapter {
    /**
     * onBindViewHolder reads this list at the same position as GuideTimeline's channel ids, so
     * entry i must be the name of the group whose id is at i.
     */
    public ArrayList<String> genreNames;
    public EpgGuide listener;

    public GenreSidePanelAdapter(Context context, EpgGuide listener) {
        this.genreNames = new ArrayList<>();
        this.listener = listener;
        GuideTimeline timeline = GuideTimeline.getInstance();
        // On each timeline reset, the listener takes the current group order and redraws every
        // row, because both the names and the count may have changed.
        timeline.addListener(new GuideTimeline.GuideListenerAdapter() {
            @Override
            public void onReset() {
                ArrayList<String> groupOrder = ChannelList.Companion.getInstance().getGroupOrder();
                GenreSidePanelAdapter.this.genreNames = groupOrder;
                GenreSidePanelAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        List<String> ids = GuideTimeline.getInstance().getChannelIds();
        // A null channel id list gives an empty panel.
        return ids == null ? 0 : ids.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GenreViewHolder holder = (GenreViewHolder) viewHolder;
        List<String> ids = GuideTimeline.getInstance().getChannelIds();
        String genreId = ids.get(i);
        String title = this.genreNames.get(i);
        holder.genreId = genreId;
        TextView textView = (TextView) holder.itemView;
        // The ids "*", "*fav" and "*hist" replace the group name with the localized all-channels,
        // favourites and history strings. Any other id keeps its title from genreNames.
        if (genreId.equals("*")) {
            title = SboxApplication.getAppContext().getResources().getString(R.string.all_chs);
        } else if (genreId.equals("*fav")) {
            title = SboxApplication.getAppContext().getResources().getString(R.string.fav);
        } else if (genreId.equals("*hist")) {
            title = SboxApplication.getAppContext().getResources().getString(R.string.history);
        }
        textView.setText(title);
        View view = holder.itemView;
        // The holder is the focus listener, so focusing a row reports that row's genreId.
        view.setOnFocusChangeListener(holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        EpgGuide listener = this.listener;
        return new GenreViewHolder(itemView, listener);
    }

    @Override
    public int getItemViewType(int position) {
        // Only one layout is used, and its id is also the view type that onCreateViewHolder inflates.
        return R.layout.program_guide_side_panel_row;
    }
}
