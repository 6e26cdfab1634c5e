/*
 * Handles clicks on guide program items through one shared instance. The entry's getChannel()
 * value is the program JSON that AlarmManager keys reminders by. When that value is present and
 * the program starts later than now, the reminder is toggled and the item is redrawn in place.
 * Otherwise the entry's channel id is looked up in the channel index, and the switch task runs
 * when it is found.
 */
package guide2;

import android.view.View;

import app.channels.ChannelList;
import app.sbox.leanback.catchontv.guide.ProgramItemView;
import app.sbox.leanback.catchontv.manager.AlarmManager;

import org.json.JSONObject;

/**
 * Click on a guide program: a program still to come toggles its reminder; anything else switches
 * to its channel and closes the guide.
 */
public final class ClickHandlers implements View.OnClickListener {
    public static final ClickHandlers INSTANCE = new ClickHandlers();

    @Override
    public void onClick(View view) {
        ProgramItemView item = (ProgramItemView) view;
        GuideTimeline.GuideEntry entry = item.entry;
        if (entry == null) return;
        JSONObject program = entry.getChannel();
        if (program != null && entry.getStartMs() > System.currentTimeMillis()) {
            AlarmManager alarms = AlarmManager.Companion.getInstance();
            if (alarms.hasAlarm(program)) alarms.removeAlarm(program);
            else alarms.addAlarm(program);
            GuideTimeline timeline = GuideTimeline.getInstance();
            // Rebinds with the timeline's current genre and window, so the item reflects the
            // toggled reminder.
            item.setValues(entry, timeline.getGenreId(), timeline.getStartMs(), timeline.getEndMs(), "");
            return;
        }
        JSONObject channel = ChannelList.Companion.getInstance().channelIndex.optJSONObject(entry.getChannelId());
        // An id missing from the index makes the click do nothing.
        if (channel != null) new ChannelSwitchTask(channel, 0).run();
    }
}
