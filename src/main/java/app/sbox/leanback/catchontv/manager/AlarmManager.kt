/*
 * Schedules reminders for program start times as one-time WorkManager jobs and keeps them in two
 * JSON indexes saved to a file in the app's files directory. A singleton loads that file once,
 * when it is first accessed. addAlarm, hasAlarm and removeAlarm each build a key from the
 * program's channelId, id, label or title plus its start time, then read or update idMap and
 * timeMap and rewrite the file. The queued Worker first shows a preview toast one minute before
 * the start. It then queues itself again under the same unique name, and on that second run it
 * plays or announces the program and removes the alarm.
 */
package app.sbox.leanback.catchontv.manager

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.Html
import android.util.Log
import android.widget.Toast
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.SboxApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import files.FileUtils
import appinfo.AppInfo
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

class AlarmManager {

  /**
   * Root object written to disk. idMap and timeMap are the same objects nested in it under those
   * keys, so saveAlarmData also saves every change made to the two maps.
   */
  lateinit var alarmData: JSONObject

  /**
   * Keys are alarm ids of the form "<source>:_:<startUtcMs>", for example "ch7:_:5000". Values are
   * the stored program JSON.
   */
  lateinit var idMap: JSONObject
  /**
   * Keys are start times written as decimal strings, so only one alarm can exist for a given start
   * time.
   */
  lateinit var timeMap: JSONObject

  companion object {
    @Volatile private var INSTANCE: AlarmManager? = null

    /**
     * The fast path reads the volatile field without taking the lock. Creation and loadAlarmData
     * both run inside the synchronized block, so only one thread loads the file.
     */
    fun getInstance(): AlarmManager {
      return INSTANCE
        ?: synchronized(this) {
          INSTANCE
            ?: AlarmManager().also {
              INSTANCE = it
              loadAlarmData(it)
            }
        }
    }

    /**
     * Always returns true. If the file is missing or cannot be parsed, or if either map key is
     * absent, all three objects start empty.
     */
    fun loadAlarmData(instance: AlarmManager): Boolean {
      instance.let { manager ->
        val fileName = SboxApplication.appContext.getFilesDir().getAbsolutePath() + "/" + "alarmData.dat"
        val file = File(fileName)
        if (file.exists()) {
          try {
            val fileData = FileUtils.readText(file, "UTF-8")
            manager.alarmData = JSONObject(fileData)
            manager.idMap = manager.alarmData.getJSONObject("idMap")
            manager.timeMap = manager.alarmData.getJSONObject("timeMap")
            return true
          } catch (ignored: Exception) {
            manager.alarmData = JSONObject()
            manager.idMap = JSONObject()
            manager.timeMap = JSONObject()
          }
        } else {
          manager.alarmData = JSONObject()
          manager.idMap = JSONObject()
          manager.timeMap = JSONObject()
        }
        // On the fallback paths, this attaches the new maps to alarmData so that a later save
        // writes both keys. A successful parse returns before reaching these lines.
        manager.alarmData.put("idMap", manager.idMap)
        manager.alarmData.put("timeMap", manager.timeMap)
      }
      return true
    }
  }

  @SuppressLint("RestrictedApi")
  fun addAlarm(contents: JSONObject) {
    var prog: JSONObject
    var startTime: Long
    var alarmId: String? = ""

    try {
      // The copy is made through toString so that the flags and alarmId added below do not change
      // the caller's object.
      prog = JSONObject(contents.toString())
      prog.put("isPreview", true)

      startTime = contents.getLong("startUtcMs")

      // Key source priority is channelId (marked as epg), then id, then label, then title. A
      // present but null channelId or id leaves the key empty, and the alarm is then skipped.
      if (contents.has("channelId")) {
        // live(EPG)
        try {
          if (!contents.isNull("channelId")) alarmId = contents.getString("channelId")
        } catch (ignored: Exception) {}

        prog.put("type", "epg")
      } else if (contents.has("id")) {
        try {
          if (!contents.isNull("id")) alarmId = contents.getString("id")
        } catch (ignored: Exception) {}
      } else {
        var name: String? = ""
        try {
          if (!contents.isNull("label")) name = contents.getString("label")
        } catch (ignored: Exception) {}
        if (name!!.isNotEmpty()) {
          alarmId = name
        } else {
          try {
            if (!contents.isNull("title")) alarmId = contents.getString("title")
          } catch (ignored: Exception) {}
        }
      }
    } catch (ex: Exception) {
      return
    }

    try {
      // Without a key nothing is stored or scheduled. A missing startUtcMs has already returned
      // earlier.
      if (alarmId!!.isEmpty()) return

      alarmId += ":_:$startTime"
      prog.put("alarmId", alarmId)
      // An alarm already set at the same start time is replaced. removeAlarm drops it from both
      // maps, cancels its work and saves the file.
      if (timeMap.has(startTime.toString())) {
        val oldProg = timeMap.getJSONObject(startTime.toString())
        removeAlarm(oldProg)
      }

      timeMap.put(startTime.toString(), prog)
      idMap.put(alarmId, prog)

      saveAlarmData()

      val constraints = Constraints.Builder().build()
      val now = Calendar.getInstance().timeInMillis
      // The delay targets one minute before the start. For a start ten minutes away the delay is
      // 540000 ms. For a start 90 seconds away it is 30000 ms, which is under a minute, so the
      // preview is skipped and the worker plays directly. A negative delay is passed on unchanged.
      var deltaTime = startTime - 60 * 1000 - now
      if (deltaTime < 60 * 1000) {
        // This changes the same object held in both maps after the file was written, so the saved
        // copy still reads true until the next save.
        prog.put("isPreview", false)
      }
      val data: Data = Data(hashMapOf("contents" to prog.toString()))
      val request =
        OneTimeWorkRequest.Builder(Worker::class.java)
          .setInitialDelay(deltaTime, TimeUnit.MILLISECONDS)
          .setConstraints(constraints)
          .setInputData(data)
          .build()

      // REPLACE under alarmId means that adding the same program and start time again replaces the
      // pending job.
      WorkManager.getInstance(SboxApplication.appContext)
        .enqueueUniqueWork(alarmId, ExistingWorkPolicy.REPLACE, request)
    } catch (ignored: Exception) {}
  }

  /**
   * Checks only idMap, using the same key rule as addAlarm. Any exception, such as a missing
   * startUtcMs, reports false.
   */
  fun hasAlarm(contents: JSONObject): Boolean {
    return try {
      val startTime: Long = contents.getLong("startUtcMs")
      var alarmId: String? = ""

      if (contents.has("channelId")) {
        try {
          if (!contents.isNull("channelId")) alarmId = contents.getString("channelId")
        } catch (ignored: Exception) {}
      } else if (contents.has("id")) {
        try {
          if (!contents.isNull("id")) alarmId = contents.getString("id")
        } catch (ignored: Exception) {}
      } else {
        var name: String? = ""
        try {
          if (!contents.isNull("label")) name = contents.getString("label")
        } catch (ignored: Exception) {}
        if (name!!.isNotEmpty()) {
          alarmId = name
        } else {
          try {
            if (!contents.isNull("title")) alarmId = contents.getString("title")
          } catch (ignored: Exception) {}
        }
      }

      if (alarmId!!.isEmpty()) return false

      alarmId += ":_:$startTime"

      idMap.has(alarmId)
    } catch (ex: Exception) {
      false
    }
  }

  /**
   * Builds the key the same way as addAlarm. The timeMap entry is removed by start time alone.
   * Every error is silently ignored.
   */
  fun removeAlarm(contents: JSONObject) {
    try {
      val startTime: Long = contents.getLong("startUtcMs")
      var alarmId: String? = ""

      if (contents.has("channelId")) {
        try {
          if (!contents.isNull("channelId")) alarmId = contents.getString("channelId")
        } catch (ignored: Exception) {}
      } else if (contents.has("id")) {
        try {
          if (!contents.isNull("id")) alarmId = contents.getString("id")
        } catch (ignored: Exception) {}
      } else {
        var name: String? = ""
        try {
          if (!contents.isNull("label")) name = contents.getString("label")
        } catch (ignored: Exception) {}
        if (name!!.isNotEmpty()) {
          alarmId = name
        } else {
          try {
            if (!contents.isNull("title")) alarmId = contents.getString("title")
          } catch (ignored: Exception) {}
        }
      }

      if (alarmId!!.isEmpty()) return

      alarmId += ":_:$startTime"

      idMap.remove(alarmId)
      timeMap.remove(startTime.toString())
      WorkManager.getInstance(SboxApplication.appContext).cancelUniqueWork(alarmId)

      saveAlarmData()
    } catch (ignored: Exception) {}
  }

  /**
   * Always returns true. A write failure is swallowed, so the file can fall behind the maps in
   * memory.
   */
  fun saveAlarmData(): Boolean {
    val fileName = SboxApplication.appContext.getFilesDir().getAbsolutePath() + "/" + "alarmData.dat"
    val file = File(fileName)

    try {
      FileUtils.writeText(file, alarmData.toString())
    } catch (ignored: Exception) {}

    return true
  }

  /**
   * Runs once per scheduled job. The input payload is the program JSON under "contents", carrying
   * isPreview and alarmId.
   */
  class Worker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    @SuppressLint("RestrictedApi")
    override suspend fun doWork(): Result {
      try {
        Log.d("AlarmManager", "@jdoe : Noti Alaram!!!")
        // The work runs in a new coroutine on the main thread, where the toasts and activity
        // starts happen. doWork returns success without waiting for it, so what happens inside
        // does not affect the Result.
        CoroutineScope(Dispatchers.Main).launch {
          var contents: JSONObject
          try {
            // If the payload is absent or is not valid JSON, the block ends without doing
            // anything.
            contents = JSONObject(inputData.keyValueMap["contents"] as? String)
          } catch (ex: Exception) {
            return@launch
          }

          try {
            var contentsName: String? = ""
            try {
              if (!contents.isNull("label")) contentsName = contents.getString("label")
            } catch (ignored: Exception) {}
            // The display name falls back from label to title and may stay empty.
            if (contentsName!!.isEmpty()) {
              try {
                if (!contents.isNull("title")) contentsName = contents.getString("title")
              } catch (ignored: Exception) {}
            }

            var isPreview = false
            // A missing or non-boolean isPreview counts as false, so the program is played.
            try {
              isPreview = contents.getBoolean("isPreview")
            } catch (ignored: Exception) {}

            if (!isPreview) {
              Log.d("AlarmManager", "@jdoe : Play Contents")
              try {
                // There are three outcomes. A running player switches to the content. Otherwise a
                // foreground activity opens PlayerActivity, live by chId when channelId is present
                // and with the full contents otherwise. With no activity at all, only a toast is
                // shown.
                val player = SboxApplication.playerActivity
                if (player != null) player.changeContents(contents)
                else if (SboxApplication.currentActivity != null) {
                  if (contents.has("channelId")) {
                    var chId: String? = ""
                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("isLive", true)
                    try {
                      if (!contents.isNull("channelId")) chId = contents.getString("channelId")
                    } catch (ignored: Exception) {}
                    intent.putExtra("chId", chId)
                    SboxApplication.currentActivity!!.startActivity(intent)
                  } else {
                    val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    intent.putExtra("contents", contents.toString())
                    SboxApplication.currentActivity!!.startActivity(intent)
                  }
                } else {
                  var msg = "<b>[ <font color=\"#2a7de2\">" + context.getString(AppInfo.getAppNameResId()) + "</font> ]</b><br>"
                  msg += "The <b>" + contentsName + "</b> starts now."
                  Toast.makeText(applicationContext, Html.fromHtml(msg), Toast.LENGTH_LONG).show()
                }
              } catch (ex: Exception) {
                var msg = "<b>[ <font color=\"#2a7de2\">" + context.getString(AppInfo.getAppNameResId()) + "</font> ]</b><br>"
                msg += "The <b>" + contentsName + "</b> starts now."
                Toast.makeText(applicationContext, Html.fromHtml(msg), Toast.LENGTH_LONG).show()
              }

              // The payload still holds startUtcMs and the key fields copied from the original
              // contents, so removeAlarm can rebuild the same key and clear the alarm from the
              // maps and the file.
              AlarmManager.getInstance().removeAlarm(contents)
            } else { // preview is first.
              // First stage: announce the program, then schedule the play stage one minute later.
              var msg = "<b>[ <font color=\"#2a7de2\">" + context.getString(AppInfo.getAppNameResId()) + "</font> ]</b><br>"
              msg += "The <b>" + contentsName + "</b> starts after 1 minute."
              Toast.makeText(applicationContext, Html.fromHtml(msg), Toast.LENGTH_LONG).show()

              val constraints = Constraints.Builder().build()
              // The follow-up run sees isPreview false and takes the play path.
              contents.put("isPreview", false)

              val playData: Data = Data(hashMapOf("contents" to contents.toString()))
              val request =
                OneTimeWorkRequest.Builder(Worker::class.java)
                  .setInitialDelay(1 * 60 * 1000, TimeUnit.MILLISECONDS)
                  .setConstraints(constraints)
                  .setInputData(playData)
                  .build()

              // Uses the alarmId stored by addAlarm so the play stage keeps the same unique work
              // name, which lets removeAlarm cancel it. A missing alarmId leaves the name empty.
              var alarmId: String? = ""
              try {
                if (!contents.isNull("alarmId")) alarmId = contents.getString("alarmId")
              } catch (ignored: Exception) {}

              WorkManager.getInstance(applicationContext)
                .enqueueUniqueWork(alarmId!!, ExistingWorkPolicy.REPLACE, request)
            }
          } catch (ignored: Exception) {}
        }
      } catch (ignored: Exception) {
        Result.failure()
      }
      return Result.success()
    }
  }
}
