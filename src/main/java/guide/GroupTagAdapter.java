/*
 * Lays out group tags in a grid of 52 spans whose sizes are kept in SpanState, with each panel
 * instance keeping only the groups on its side of the channelDefaults split. The work runs in
 * stages. onAttachedToRecyclerView hides the list while measuring and registers
 * ColumnWidthListener. After the first global layout, that listener computes the column width,
 * sets measured and rebinds, so rows exist only from then on. While measuring, each bound row gets
 * a ViewWidthUpdater. Setting measuringDone to true installs MultipleSpanGridLayoutManager with
 * the collected spans and shows the list.
 */
package guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.widget.MultipleSpanGridLayoutManager;

import app.channels.ChannelList;
import app.channels.ContentsManager;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ObservableProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import app.livetv.guide.GroupSetFragment;

import spans.SpanState;
import details.ViewWidthUpdater;

import java.util.ArrayList;

import org.json.JSONObject;

public final class GroupTagAdapter extends RecyclerView.Adapter {
    public GroupSetFragment groupSetFragment;
    public boolean isEssentialPanel = false;
    // set to TRUE when first GlobalLayout complete
    public boolean measured = false;
    public final ReadWriteProperty measuringDoneDelegate = (ReadWriteProperty)(new MeasuringDoneProperty(((Boolean)false), this));
    public JSONObject mGroupFilterMap = new JSONObject();
    public ArrayList<String> groups = new ArrayList<String>();
    /**
     * Created in the constructor with one slot per kept group, after filtering, so row positions
     * index the same list as groups.
     */
    public SpanState spanState = null;
    public static final class MeasuringDoneProperty extends ObservableProperty<Boolean> {
        public final GroupTagAdapter adapter;

        public MeasuringDoneProperty(Boolean initialValue, GroupTagAdapter adapter) {
            super(initialValue);
            this.adapter = adapter;
        }

        // Once every tag is measured, the grid is laid out with the measured spans.
        @Override
        protected void afterChange(KProperty<?> property, Boolean oldValue, Boolean newValue) {
            // Runs on every set to true, even when the value was already true, so each such set
            // rebuilds the layout manager; a false value only stores the flag.
            if (newValue) adapter.setupGridLayout();
        }
    }

    public final boolean getMeasuringDone() {
        return (Boolean) measuringDoneDelegate.getValue(this, PROPERTIES[0]);
    }

    public final void setMeasuringDone(boolean done) {
        measuringDoneDelegate.setValue(this, PROPERTIES[0], done);
    }



    /**
     * Example: with groupIds [a, b, c] and only b in channelDefaults, the essential panel shows
     * [b] and the other panel shows [a, c], in groupIds order.
     */
    public GroupTagAdapter(Context context, GroupSetFragment groupSetFragment, boolean isEssentialPanel) {
        this.groupSetFragment = groupSetFragment;
        this.isEssentialPanel = isEssentialPanel;
        ChannelList channelList = ChannelList.Companion.getInstance();
        ArrayList<String> groupIds = channelList.groupIds;
        int count = groupIds.size();
        for (int i = 0; i < count; i++) {
            // The essential panel keeps only groups that have an entry in channelDefaults, and the
            // other panel keeps only groups that do not, so each group shows in exactly one panel.
            if ((this.isEssentialPanel && (ContentsManager.Companion.getInstance().channelDefaults.has(groupIds.get(i)) ))||
                    (!this.isEssentialPanel && !(ContentsManager.Companion.getInstance().channelDefaults.has(groupIds.get(i)) )))
                this.groups.add(groupIds.get(i));
        }

        // 初期値はgroupAdapter
        this.spanState = new SpanState(this,this.groups.size());
        try {
            // Copied through its string form so this adapter gets its own object; on failure
            // mGroupFilterMap stays an empty object.
            this.mGroupFilterMap = new JSONObject(ContentsManager.Companion.getInstance().chGroupFilterMap.toString());
        }catch(Exception ex) {

        }

    }

    @Override
    public int getItemCount() {
        // Zero rows until ColumnWidthListener sets measured after the first global layout, so no
        // tag is bound before the column width is known.
        return measured ? groups.size() : 0;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GroupTagRowHolder holder = (GroupTagRowHolder) viewHolder;
        boolean isMeasuring = spanState.isMeasuring();
        String title = groups.get(i);
        holder.bindItem(title, isMeasuring, this.isEssentialPanel);
        // While measuring, each row is set to 1 pixel high and gets a ViewWidthUpdater for its
        // position on the row's tree observer.
        if (isMeasuring) {
            SpanState spans = this.spanState;
            GroupTagRowHolder row = (GroupTagRowHolder) viewHolder;
            TextView view = (TextView) row.itemView;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height=1;
            ViewWidthUpdater widthUpdater = new ViewWidthUpdater(view, spans, i);
            view.getViewTreeObserver().addOnGlobalLayoutListener(widthUpdater);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // Every holder of this adapter gets the same filter map object.
        GroupTagRowHolder holder = new GroupTagRowHolder(view, this.mGroupFilterMap, this.groupSetFragment);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.group_tag_row;
    }

    /**
     * The property reference for measuringDone, passed as the KProperty argument on each delegate
     * get and set.
     */
    public static  final KProperty[] PROPERTIES;

    static {
        PROPERTIES = new KProperty[]{(KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(GroupTagAdapter.class, "measuringDone", "getMeasuringDone()Z", 0))};
    }

    public static final class ColumnWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public final RecyclerView recyclerView;
        public final GroupTagAdapter adapter;

        public void onGlobalLayout() {
            // Removed at once, so the width is computed on the first global layout only.
            this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            SpanState spanState = this.adapter.spanState;
            // width of one of the 52 grid spans
            spanState.columnWidth = (this.recyclerView.getWidth() - this.recyclerView.getPaddingStart() - this.recyclerView.getPaddingEnd())/52;

            // Example: a 1100 px list with 24 px padding on each side gives (1100 - 48) / 52 = 20
            // by integer division. Setting measured and notifying then makes getItemCount report
            // every group and starts the first binds.
            this.adapter.measured = true;
            this.adapter.notifyDataSetChanged();
        }

        public ColumnWidthListener(RecyclerView recyclerView, GroupTagAdapter adapter) {
            this.recyclerView = recyclerView;
            this.adapter = adapter;
        }
    }

    public final void setupGridLayout() {
        RecyclerView recyclerView;
        if (this.isEssentialPanel) {
            recyclerView = this.groupSetFragment.getEssentialGroupView();
        } else {
            recyclerView = this.groupSetFragment.getRecyclerView();
        }
        // Shown again because onAttachedToRecyclerView left it invisible while measuring; the span
        // count 52 matches the divisor in ColumnWidthListener.
        recyclerView.setVisibility(View.VISIBLE);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new MultipleSpanGridLayoutManager(context, 52, this.spanState.spans));
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        if(this.isEssentialPanel) {
            // Stored on the fragment before setupGridLayout can run, since that method fetches the
            // list from the fragment.
            this.groupSetFragment.essentialGroupView = recyclerView;
        }else {
            this.groupSetFragment.recyclerView = recyclerView;
        }
        if(  this.spanState.isMeasuring()) {
            // Invisible, so the list still gets laid out and measured but is not drawn
            // until setupGridLayout.
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            // When measuring is already over, the grid is installed straight away; the
            // column-width listener below is registered in both cases.
            this.setupGridLayout();
        }
        ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new GroupTagAdapter.ColumnWidthListener(recyclerView, this));
    }


}
