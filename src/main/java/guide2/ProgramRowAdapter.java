package guide2;

import kotlin.jvm.internal.Intrinsics;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.guide.ProgramItemView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One adapter per channel row. channelIndex is fixed at construction, and channelId is looked up
 * again on every onUpdate.
 */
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

    public ProgramRowAdapter(Resources resources, int i) {
        setHasStableIds(true);
        this.channelIndex = i;
        String string = resources.getString(R.string.program_title_for_no_information);
        this.noInfoTitle = string;
        String string2 = resources.getString(R.string.program_title_for_blocked_channel);
        this.blockedTitle = string2;
        // Resolves channelId before the first count or bind. If getItem returns null, channelId
        // stays null.
        onUpdate();
    }

    @Override
    public int getItemCount() {
        GuideTimeline companion = GuideTimeline.getInstance();
        String str = this.channelId;
        Intrinsics.checkNotNull(str);
        Intrinsics.checkNotNullParameter(str, "channelId");
        // entriesByChannel must hold a list for channelId, and the row's item count is that list's
        // size.
        ArrayList<?> arrayList = (ArrayList<?>) companion.getEntriesByChannel().get(str);
        Intrinsics.checkNotNull(arrayList);
        return arrayList.size();
    }

    @Override
    public long getItemId(int i) {
        GuideTimeline companion = GuideTimeline.getInstance();
        String str = this.channelId;
        Intrinsics.checkNotNull(str);
        GuideTimeline.GuideEntry entry = companion.getEntry(str, i);
        Intrinsics.checkNotNull(entry);
        JSONObject jSONObject = entry.getChannel();
        // Entries with a channel use its "id", or their start time when that key is missing or not
        // a long, so that each program of the row keeps an id of its own.
        // Entries without one use the negated end time. For example, endMs 1,800,000 gives id
        // -1,800,000, which cannot equal a non-negative channel id.
        if (jSONObject != null) {
            Intrinsics.checkNotNull(jSONObject);
            Intrinsics.checkNotNullParameter(jSONObject, "src");
            Intrinsics.checkNotNullParameter("id", "key");
            try {
                return jSONObject.getLong("id");
            } catch (Exception unused) {
                return entry.getStartMs();
            }
        } else {
            return -entry.getEndMs();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ProgramViewHolder holder = (ProgramViewHolder) viewHolder;
        Intrinsics.checkNotNullParameter(holder, "holder");
        GuideTimeline.Companion companion = GuideTimeline.Companion;
        GuideTimeline companion2 = companion.getInstance();
        String str = this.channelId;
        Intrinsics.checkNotNull(str);
        GuideTimeline.GuideEntry entry = companion2.getEntry(str, i);
        Intrinsics.checkNotNull(entry);
        // Placeholder entries get the blocked-channel title and all others the no-information
        // title. The chosen title goes to setValues.
        String str2 = entry.getPlaceholder() ? this.blockedTitle : this.noInfoTitle;
        Intrinsics.checkNotNull(str2);

        Intrinsics.checkNotNullParameter(entry, "entry");
        ((ProgramItemView) holder.itemView).setValues(entry, companion.getInstance().getGenreId(), companion.getInstance().getStartMs(), companion.getInstance().getEndMs(), str2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "itemView");
        return new ProgramViewHolder(inflate);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        ProgramViewHolder holder = (ProgramViewHolder) viewHolder;
        Intrinsics.checkNotNullParameter(holder, "holder");
        ProgramItemView itemView = (ProgramItemView) holder.itemView;
        // The handler is null while the view is detached. Removing the pending updateRunnable
        // stops a recycled view from refreshing its previous entry.
        if (itemView.getHandler() != null) {
            itemView.getHandler().removeCallbacks(itemView.updateRunnable);
        }
        itemView.setTag(null);
        itemView.entry = null;
    }

    @Override
    public void onUpdate() {
        JSONObject item = GuideTimeline.getInstance().getItem(this.channelIndex);
        if (item != null) {
            Intrinsics.checkNotNullParameter(item, "src");
            Intrinsics.checkNotNullParameter("id", "key");
            String str2 = null;
            try {
                // A JSON null id gives a null channelId, the same as a missing or unreadable id.
                if (!item.isNull("id")) {
                    str2 = item.getString("id");
                }
            } catch (Exception unused) {
                str2 = null;
            }
            this.channelId = str2;
            // Refreshes the whole row after the channel id may have changed.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int i) {
        return R.layout.program_guide_table_item;
    }
}
