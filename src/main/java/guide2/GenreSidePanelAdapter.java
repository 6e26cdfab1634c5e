package guide2;

import kotlin.jvm.internal.Intrinsics;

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

/**
 * The row count comes from GuideTimeline's channelIds, but labels come from genreNames. genreNames
 * must therefore be at least as long as channelIds.
 */
public final class GenreSidePanelAdapter extends RecyclerView.Adapter {
    public ArrayList<String> genreNames;
    public EpgGuide listener;

    public GenreSidePanelAdapter(Context context, EpgGuide listener) {
        this.genreNames = new ArrayList<>();
        this.listener = listener;
        GuideTimeline guideInstance = GuideTimeline.getInstance();
        // On a type change, the labels become the channel list's groupOrder list itself, not a
        // copy. Then every row is refreshed.
        guideInstance.addListener(new GuideTimeline.GuideListenerAdapter() {
            @Override
            public void onReset() {
                ArrayList<String> arrayList = ChannelList.Companion.getInstance().getGroupOrder();
                GenreSidePanelAdapter.this.genreNames = arrayList;
                GenreSidePanelAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        List<String> list = GuideTimeline.getInstance().getChannelIds();
        // A null id list yields an empty panel.
        return list == null ? 0 : list.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GenreViewHolder holder = (GenreViewHolder) viewHolder;
        Intrinsics.checkNotNullParameter(holder, "holder");
        List<String> list = GuideTimeline.getInstance().getChannelIds();
        Intrinsics.checkNotNull(list);
        String str = list.get(i);
        String str2 = this.genreNames.get(i);
        Intrinsics.checkNotNullParameter(str, "genreId");
        holder.genreId = str;
        TextView textView = (TextView) holder.itemView;
        // The reserved ids "*", "*fav" and "*hist" show localized strings instead of the
        // genreNames entry.
        if (str.equals("*")) {
            String string = SboxApplication.getAppContext().getResources().getString(R.string.all_chs);
            str2 = string;
        } else if (str.equals("*fav")) {
            String string2 = SboxApplication.getAppContext().getResources().getString(R.string.fav);
            str2 = string2;
        } else if (str.equals("*hist")) {
            String string3 = SboxApplication.getAppContext().getResources().getString(R.string.history);
            str2 = string3;
        }
        textView.setText(str2);
        View view = holder.itemView;
        // The holder is the focus listener, so focusing a row reports that row's genre id.
        view.setOnFocusChangeListener(holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View inflate = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "itemView");
        EpgGuide listener = this.listener;
        return new GenreViewHolder(inflate, listener);
    }

    @Override
    public int getItemViewType(int position) {
        // Only one layout is used, and its id is also the view type that j inflates.
        return R.layout.program_guide_side_panel_row;
    }
}
