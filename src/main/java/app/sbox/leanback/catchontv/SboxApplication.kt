package app.sbox.leanback.catchontv

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import j2.AppLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import network.StreamHttpSetup
import app.channels.GoblinManager
import peer.UptimeClock
import com.synedor.goblin.GoblinHooks

/**
 * Application class. Gives access to the application context
 * and holds the main, player and settings activities.
 */
class SboxApplication : Application() {
    var lifecycleObserver: LifecycleEventObserver? = null
    var initialized: Boolean = false
    // Set by AppLifecycleObserver: true from the process's stop until its next start.
    @JvmField var inBackground = false

    companion object {
        @JvmField var instance: SboxApplication? = null
        @JvmField var mainActivity: MainActivity? = null
        @JvmField var settingsActivity: SettingsActivity? = null
        @JvmField var playerActivity: PlayerActivity? = null
        // The activity in the foreground (resumed), null while none is.
        @JvmField var currentActivity: FragmentActivity? = null
        /**
         * Throws NullPointerException if read before an instance has been constructed.
         */
        @JvmStatic val appContext: Context
            get() = instance!!.applicationContext
    }

    init {
        // Set at construction, before onCreate, so appContext works from onCreate onward.
        instance = this
        initialized = true
    }

    override fun onCreate() {
        super.onCreate()

        // observe process lifecycle changes
        lifecycleObserver = AppLifecycleObserver(this)
        // The cast holds because the field was just assigned an AppLifecycleObserver.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver as AppLifecycleObserver)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { currentActivity = activity as? FragmentActivity }
            override fun onActivityPaused(activity: Activity) { if (currentActivity === activity) currentActivity = null }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // configure goblin library
        val goblinManager = GoblinManager.getInstance()
        val clock = UptimeClock()
        val httpSetup = StreamHttpSetup
        // The logger hook receives the manager's logger, not the StreamHttpSetup object
        // given as the HTTP set-up.
        val logger = goblinManager.logger
        GoblinHooks.setClock(clock)
        GoblinHooks.setHttpSetup(httpSetup)
        GoblinHooks.setLogger(logger)
    }

    override fun onTerminate() {
        Log.e("@devuser", "#### Application :: onTerminate ####")

        // try to handle exit
        CoroutineScope(Dispatchers.Main).launch {
            async(Dispatchers.IO) {
                GoblinManager.getInstance().sendExit()
            }.await()
        }

        super.onTerminate()
    }
}
