/*
 * These tests check the reminder manager against WorkManager. Each reminder is saved to
 * alarmData.dat and queued as unique work named channelId:_:startUtcMs. The first test checks the
 * save, the re-queue after a boot broadcast and the cancel on removal. It also checks that a
 * reminder due in 30 s switches the open player to its channel and then leaves the list. The
 * second checks that, with no player open, a due reminder starts PlayerActivity on its channel
 * from the home screen. Each reminder is a copy of a sport1 programme with a new start time.
 */
package app.livetv.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.channels.ChannelList;
import app.channels.ProgramDataManager;
import app.sbox.leanback.catchontv.BehindGate;
import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.SboxApplication;
import app.sbox.leanback.catchontv.manager.AlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A fixed 960x540 dp screen at xhdpi density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class AlarmManagerTest {
    /**
     * The state of the last WorkInfo under the unique name alarmId, or null when none was ever
     * queued. get blocks on the future.
     */
    private static WorkInfo.State work(PlayerActivity activity, String alarmId) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(alarmId).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    @Test
    public void remindersAreSavedRescheduledAtBootAndSwitchTheOpenPlayer() throws Exception {
        // as at process start: androidx.startup's provider initialises WorkManager
        Robolectric.setupContentProvider(InitializationProvider.class);
        PlayerActivity activity = Gate.liveTv();
        AlarmManager alarms = AlarmManager.Companion.getInstance();
        long now = System.currentTimeMillis();
        // get(1) needs at least two programmes after now; only the copy's channel and fields are
        // used, because startUtcMs is replaced below.
        JSONObject next = ProgramDataManager.Companion.getInstance().getProgramsAfter("sport1", now).get(1);

        // a program three hours on: saved to the alarm file, its work waiting under the alarm id
        JSONObject later = new JSONObject(next.toString()).put("startUtcMs", now + 3 * 3600_000L);
        // The unique work name is the channel id, then :_:, then the start in ms, for example
        // sport1:_: followed by that number.
        String laterId = later.getString("channelId") + ":_:" + later.getLong("startUtcMs");
        alarms.addAlarm(later);
        assertTrue(alarms.hasAlarm(later));
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "alarmData.dat").toPath())).contains(laterId));
        assertEquals(WorkInfo.State.ENQUEUED, work(activity, laterId));
        // BOOT_COMPLETED: all work is dropped and the saved reminders are queued again
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        // Idling runs the broadcast's receiver on the main looper before the state is read.
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.ENQUEUED, work(activity, laterId));
        alarms.removeAlarm(later);
        assertFalse(alarms.hasAlarm(later));
        // Removing the reminder cancels its work, so the last WorkInfo under the name reports
        // CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, work(activity, laterId));

        // a program due in 30 s plays at once, with no "starts after 1 minute" notice first: its work switches the open player
        JSONObject soon = new JSONObject(next.toString()).put("startUtcMs", now + 30_000L);
        alarms.addAlarm(soon);
        // The channel list's selected channel turning to sport1 shows that the work switched the
        // player.
        BehindGate.runUntil(() -> "sport1".equals(ChannelList.Companion.getInstance().selectedChannel.optString("id")));
        // A reminder that has fired is then dropped from the saved list.
        BehindGate.runUntil(() -> !alarms.hasAlarm(soon));
    }

    @Test
    public void aDueReminderWithNoPlayerOpenStartsItOnTheChannel() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class);
        MainActivity home = Gate.home();
        SboxApplication.playerActivity = null; // none open (a player of an earlier test may be left here)
        long now = System.currentTimeMillis();
        JSONObject program = ProgramDataManager.Companion.getInstance().getProgramsAfter("sport1", now).get(1);
        AlarmManager.Companion.getInstance().addAlarm(new JSONObject(program.toString()).put("startUtcMs", now + 30_000L));
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity then takes
        // it.
        BehindGate.runUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("sport1", player.getStringExtra("chId"));
    }
}
