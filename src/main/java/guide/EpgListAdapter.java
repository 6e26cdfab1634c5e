/*
 * Loads the programs of one channel that start after the current time from ProgramDataManager,
 * once at construction, and shows each as a row through ProgramRowHolder. The fragment is handed
 * to every row holder. The list is fixed after construction, since nothing here reloads it.
 */
package guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.catchontv.R;

import app.channels.ProgramDataManager;

import app.livetv.guide.LiveChannelFragment;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public final class EpgListAdapter extends RecyclerView.Adapter {

    public LiveChannelFragment fragment;
    public ArrayList<JSONObject> mEpgs = new ArrayList<>();
    public String channelId = "";

    public EpgListAdapter(Context context, String channelId, LiveChannelFragment fragment) {
        this.channelId = channelId;
        this.fragment = fragment;

        // Any failure while loading leaves an empty list, so the guide shows no rows for this
        // channel instead of crashing.
        try {
            ProgramDataManager epgManager = ProgramDataManager.Companion.getInstance();
            Date date = new Date();
            long now = date.getTime();
            mEpgs = epgManager.getProgramsAfter(channelId, now);
        }
        catch (Exception ex) {
            mEpgs = new ArrayList<JSONObject>();
        }
    }

    @Override
    public int getItemCount() {
        return mEpgs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ProgramRowHolder programRowHolder = (ProgramRowHolder) viewHolder;
        programRowHolder.bindProgram(mEpgs.get(i));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(type, viewGroup, false);
        return new ProgramRowHolder(view,fragment);
    }

    /**
     * The layout resource id doubles as the view type, and onCreateViewHolder inflates it
     * directly; all rows share this one layout.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.epg_gird_row;
    }
}
