package app.sbox.leanback.catchontv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;

import app.sbox.leanback.catchontv.manager.AlarmManager;

import e2.o_2;

import f2.c_2;

import h2.b_2;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import v1.l_2;
import v1.r_2;

import w1.j_2;

public final class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Re-schedules stored alarms after boot, since pending work requests must be rebuilt from
        // the saved time map.
        final AlarmManager manager = AlarmManager.companion.getInstance();
        final j_2 workManager = j_2.b(SboxApplication.getAppContext());
        ((b_2)workManager.d).a.execute(new c_2(workManager));
        final long timeInMillis = Calendar.getInstance().getTimeInMillis();
        final Iterator<String> keys = manager.getTimeMap().keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                // Keys are alarm times in epoch milliseconds; an unparsable key or a missing
                // "alarmId" drops just that entry.
                final long alarmTime = Long.parseLong(key);
                final JSONObject jsonObject = manager.getTimeMap().getJSONObject(key);
                final String alarmId = manager.getTimeMap().getJSONObject(key).getString("alarmId");
                // Alarms whose time has already passed are removed from both maps instead of being
                // scheduled.
                if (alarmTime <= timeInMillis) {
                    manager.getTimeMap().remove(key);
                    manager.getAlarmMap().remove(alarmId);
                    continue;
                }
                final v1.b_2 constraints = new v1.b_2(new v1.b_2.a_2());
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("contents", jsonObject.toString());
                final Data data = new Data(hashMap);
                // Fire the worker one minute before the alarm time.
                final r_2.a_2 builder = (l_2.a_2)new l_2.a_2(AlarmManager.Worker.class).b(alarmTime - 60000L - Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS);
                final o_2 workSpec = builder.b;
                workSpec.j = constraints;
                workSpec.e = data;
                final l_2 workRequest = (l_2)builder.a();
                // Enqueued as unique work under alarmId with policy 1, so a rebooted alarm
                // replaces any existing request with that id.
                j_2.b(SboxApplication.getAppContext()).a(alarmId, 1, workRequest);
            }
            catch (Exception ex) {}
        }
        // Saves the maps so that the removals of past alarms persist.
        manager.saveAlarmData();
    }
}
