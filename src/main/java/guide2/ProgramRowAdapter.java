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

/**
 * One adapter per channel row. channelIndex is fixed at construction, and channelId is looked up
 * again on every onUpdate.
 */
public final class ProgramRowAdapter extends RecyclerView.e_2 implements GuideTimeline.UpdateListener {
    public String blockedTitle;
    public String channelId;
    public int channelIndex;
    public String noInfoTitle;

    public final class ProgramViewHolder extends RecyclerView.z_2 {
        public ProgramViewHolder(View view) {
            super(view);
        }
    }

    public ProgramRowAdapter(Resources resources, int i) {
        o(true);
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
    public int d() {
        GuideTimeline companion = GuideTimeline.companion.getInstance();
        String str = this.channelId;
        w2.b_2.d(str);
        w2.b_2.g(str, "channelId");
        // entriesByChannel must hold a list for channelId, and the row's item count is that list's
        // size.
        ArrayList<?> arrayList = (ArrayList<?>) companion.entriesByChannel.get(str);
        w2.b_2.d(arrayList);
        return arrayList.size();
    }

    @Override
    public long e(int i) {
        GuideTimeline companion = GuideTimeline.companion.getInstance();
        String str = this.channelId;
        w2.b_2.d(str);
        GuideTimeline.GuideEntry entry = companion.getEntry(str, i);
        w2.b_2.d(entry);
        JSONObject jSONObject = entry.channel;
        // Entries with a channel use its "id", or 0 when that key is missing or not a long.
        // Entries without one use the negated end time. For example, endMs 1,800,000 gives id
        // -1,800,000, which cannot equal a non-negative channel id.
        if (jSONObject != null) {
            w2.b_2.d(jSONObject);
            w2.b_2.g(jSONObject, "src");
            w2.b_2.g("id", "key");
            try {
                return jSONObject.getLong("id");
            } catch (Exception unused) {
                return 0L;
            }
        } else {
            return -entry.endMs;
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.e_2
    public void h(RecyclerView.z_2 viewHolder, int i) {
        ProgramViewHolder holder = (ProgramViewHolder) viewHolder;
        w2.b_2.g(holder, "holder");
        GuideTimeline.Companion companion = GuideTimeline.companion;
        GuideTimeline companion2 = companion.getInstance();
        String str = this.channelId;
        w2.b_2.d(str);
        GuideTimeline.GuideEntry entry = companion2.getEntry(str, i);
        w2.b_2.d(entry);
        // Placeholder entries get the blocked-channel title and all others the no-information
        // title. The chosen title goes to setValues.
        String str2 = entry.placeholder ? this.blockedTitle : this.noInfoTitle;
        w2.b_2.d(str2);

        w2.b_2.g(entry, "entry");
        ((ProgramItemView) holder.f).setValues(entry, companion.getInstance().genreId, companion.getInstance().startMs, companion.getInstance().endMs, str2);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.e_2
    public RecyclerView.z_2 j(ViewGroup viewGroup, int i) {
        w2.b_2.g(viewGroup, "parent");
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
        w2.b_2.f(inflate, "itemView");
        return new ProgramViewHolder(inflate);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.e_2
    public void n(RecyclerView.z_2 viewHolder) {
        ProgramViewHolder holder = (ProgramViewHolder) viewHolder;
        w2.b_2.g(holder, "holder");
        ProgramItemView itemView = (ProgramItemView) holder.f;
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
        JSONObject item = GuideTimeline.companion.getInstance().getItem(this.channelIndex);
        if (item != null) {
            w2.b_2.g(item, "src");
            w2.b_2.g("id", "key");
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
            a.b();
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.e_2
    public int f(int i) {
        return R.layout.program_guide_table_item;
    }
}
