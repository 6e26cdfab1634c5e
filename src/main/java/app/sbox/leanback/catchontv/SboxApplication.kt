package app.sbox.leanback.catchontv

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.j_2
import j2.AppLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import network.NetworkListener
import app.channels.GoblinManager
import peer.ChannelPeerListener
import com.synedor.goblin.GoblinHooks

/**
 * Application class. Gives access to the application context
 * and holds the main, player and settings activities.
 */
class SboxApplication : Application() {
    var lifecycleObserver: j_2? = null
    var initialized: Boolean = false

    companion object {
        var instance: SboxApplication? = null
        var mainActivity: MainActivity? = null
        var settingsActivity: SettingsActivity? = null
        var playerActivity: PlayerActivity? = null
        /**
         * Throws NullPointerException if read before an instance has been constructed.
         */
        val appContext: Context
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

        // configure goblin library
        val goblinManager = GoblinManager.getInstance()
        val peerListener = ChannelPeerListener()
        val networkListener = NetworkListener
        // The logger hook receives the manager's networkListener, not the NetworkListener object
        // given as the NPT listener.
        val logger = goblinManager.networkListener
        GoblinHooks.setPeerListener(peerListener)
        GoblinHooks.setNptListener(networkListener)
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
