/*
 * Rebuilds all scheduled alarm work from the AlarmManager singleton's stored maps whenever this
 * receiver gets a broadcast. All existing WorkManager work is cancelled first. Each time-map
 * entry, keyed by an epoch-millisecond string, is then handled in one of two ways. If its time has
 * passed it is dropped along with its id-map entry; otherwise it is rescheduled as a one-time
 * Worker that carries the entry's JSON. The pruned maps are saved at the end.
 */
package app.sbox.leanback.catchontv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.sbox.leanback.catchontv.manager.AlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final AlarmManager manager = AlarmManager.Companion.getInstance();
        final WorkManager workManager = WorkManager.getInstance(SboxApplication.getAppContext());
        workManager.cancelAllWork();
        // A single "now" decides past or future for every entry, while the delay below reads the
        // clock again.
        final long timeInMillis = Calendar.getInstance().getTimeInMillis();
        // The keys are copied first, since past alarms are removed from the map on the way.
        final ArrayList<String> keyList = new ArrayList<String>();
        for (final Iterator<String> it = manager.getTimeMap().keys(); it.hasNext(); ) keyList.add(it.next());
        final Iterator<String> keys = keyList.iterator();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                // A key that does not parse as a long, or an entry without alarmId, throws and is
                // skipped by the empty catch, so it stays in the map.
                final long alarmTime = Long.parseLong(key);
                final JSONObject jsonObject = manager.getTimeMap().getJSONObject(key);
                final String alarmId = manager.getTimeMap().getJSONObject(key).getString("alarmId");
                // An alarm exactly at the current time counts as past and is removed.
                if (alarmTime <= timeInMillis) {
                    manager.getTimeMap().remove(key);
                    manager.getIdMap().remove(alarmId);
                    continue;
                }
                final Constraints constraints = new Constraints.Builder().build();
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("contents", jsonObject.toString());
                // The worker gets the whole alarm entry as a string under "contents". The delay is
                // the alarm time minus one minute minus now: an alarm 300000 ms ahead waits about
                // 240000 ms.
                final Data data = new Data(hashMap);
                // Fire the worker one minute before the alarm time.
                final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AlarmManager.Worker.class).setInitialDelay(alarmTime - 60000L - Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS);
                builder.setConstraints(constraints);
                builder.setInputData(data);
                final OneTimeWorkRequest workRequest = builder.build();
                // Enqueued as unique work under alarmId with policy REPLACE, so a rebooted alarm
                // replaces any existing request with that id.
                workManager.enqueueUniqueWork(alarmId, ExistingWorkPolicy.REPLACE, workRequest);
            }
            catch (Exception ex) {}
        }
        // Saving runs after the loop, so removed past alarms are persisted even when some entries
        // failed.
        manager.saveAlarmData();
    }
}
