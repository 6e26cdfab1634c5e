/*
 * Adapter for one channel's row of programs in the guide grid. It finds its channel by index in
 * GuideTimeline and caches that channel's id. It reads the entries for that id on every count,
 * bind and id request, so a refresh only needs onUpdate to re-read the id and redraw. Blocked
 * placeholders and entries without data get localized fallback titles, and recycled item views
 * drop their pending update and entry.
 */
package guide2;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.guide.ProgramItemView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ProgramRowAdapter extends RecyclerView.Adapter implements GuideTimeline.UpdateListener {
    public String blockedTitle;
    public String channelId;
    public int channelIndex;
    public String noInfoTitle;

    public final class ProgramViewHolder extends RecyclerView.ViewHolder {
        public ProgramViewHolder(View view) {
            super(view);
        }
    }

    public ProgramRowAdapter(Resources resources, int channelIndex) {
        // Stable ids let RecyclerView keep and match item views across notifyDataSetChanged.
        // getItemId supplies these ids.
        setHasStableIds(true);
        this.channelIndex = channelIndex;
        String string = resources.getString(R.string.program_title_for_no_information);
        this.noInfoTitle = string;
        String string2 = resources.getString(R.string.program_title_for_blocked_channel);
        this.blockedTitle = string2;
        // Resolves channelId during construction. If the timeline has no item at this index,
        // channelId stays null until a later onUpdate finds one.
        onUpdate();
    }

    @Override
    public int getItemCount() {
        GuideTimeline timeline = GuideTimeline.getInstance();
        String id = this.channelId;
        ArrayList<GuideTimeline.GuideEntry> entries = timeline.getEntriesByChannel().get(id);
        return entries.size();
    }

    @Override
    public long getItemId(int position) {
        GuideTimeline timeline = GuideTimeline.getInstance();
        String id = this.channelId;
        GuideTimeline.GuideEntry entry = timeline.getEntry(id, position);
        JSONObject program = entry.getChannel();
        // Entries with a channel use its "id", or their start time when that key is missing or not
        // a long, so that each program of the row keeps an id of its own.
        // Entries without one use the negated end time. For example, endMs 1,800,000 gives id
        // -1,800,000, which cannot equal a non-negative channel id.
        if (program != null) {
            try {
                return program.getLong("id");
            } catch (Exception ex) {
                return entry.getStartMs();
            }
        } else {
            return -entry.getEndMs();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ProgramViewHolder holder = (ProgramViewHolder) viewHolder;
        GuideTimeline timeline = GuideTimeline.getInstance();
        String id = this.channelId;
        GuideTimeline.GuideEntry entry = timeline.getEntry(id, position);
        // Placeholder entries get the blocked-channel text and all other entries get the
        // no-information text. The item view receives this title together with the timeline's
        // genre id and visible time range.
        String title = entry.getPlaceholder() ? this.blockedTitle : this.noInfoTitle;
        ((ProgramItemView) holder.itemView).setValues(entry, timeline.getGenreId(), timeline.getStartMs(), timeline.getEndMs(), title);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ProgramViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        ProgramViewHolder holder = (ProgramViewHolder) viewHolder;
        ProgramItemView itemView = (ProgramItemView) holder.itemView;
        // getHandler is null while the view is not attached to a window, so in that case removing
        // the pending update is skipped.
        if (itemView.getHandler() != null) {
            itemView.getHandler().removeCallbacks(itemView.updateRunnable);
        }
        // Clearing the tag and the entry stops the recycled view from holding on to the old
        // program.
        itemView.setTag(null);
        itemView.entry = null;
    }

    @Override
    public void onUpdate() {
        JSONObject item = GuideTimeline.getInstance().getItem(this.channelIndex);
        if (item != null) {
            String id = null;
            try {
                // A missing or JSON-null id leaves channelId null, and a failing getString also
                // gives null. A null item leaves the previous channelId in place and skips the
                // redraw.
                if (!item.isNull("id")) {
                    id = item.getString("id");
                }
            } catch (Exception ex) {
                id = null;
            }
            this.channelId = id;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.program_guide_table_item;
    }
}
