/*
 * Opens the channel menu for a long-clicked guide program item through one shared instance.
 * KeyHandlers also calls it when MENU is released.
 */
package guide2;

import android.view.View;

import app.channels.ChannelList;
import app.sbox.leanback.catchontv.guide.ProgramItemView;

import org.json.JSONObject;

/** Long click on a guide program opens its channel's menu: watch, favourite, lock. */
public final class LongClickHandlers implements View.OnLongClickListener {
    public static final LongClickHandlers INSTANCE = new LongClickHandlers();

    @Override
    public boolean onLongClick(View view) {
        GuideTimeline.GuideEntry entry = ((ProgramItemView) view).entry;
        JSONObject channel = entry == null ? null : ChannelList.Companion.getInstance().channelIndex.optJSONObject(entry.getChannelId());
        // Returning false for an empty item or an unknown channel leaves the long click unhandled.
        if (channel == null) return false;
        ProgramItemView.Companion.showProgramMenu(channel, view);
        return true;
    }
}
