/*
 * Keeps the app's user state for channels and catalogues as one shared instance: getInstance
 * creates it and runs start(), which reads the config, recent keywords, recent contents, favorites
 * and locks from JSON files in the app's files directory and registers three content providers.
 * The lock, favorite and recent methods change an in-memory JSON map, write the whole map back to
 * its file, then call the change listeners, and favorite changes also call the refresh listeners.
 * The fetch methods send a JSON request through NativeSigner.callNative and parse the reply. A
 * failed parse gives an empty result, except in resolveStreamUrl, which returns a copy of its
 * input. exit shuts the UI down, and either ends the process or cancels the background jobs and
 * reports an event.
 */
package app.channels

import addons.AddonClient
import androidx.lifecycle.ViewModel
import app.sbox.leanback.catchontv.SboxApplication
import com.synedor.leanback.utils.SboxNative
import content.RecentHistory
import content.JsonBuilder
import content.NativeSigner
import content.SeriesProvider
import content.MovieProvider
import content.ServerConfig
import files.FileUtils
import j2.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import http.SboxHttpClient
import provider.DefaultProvider
import q2.PlexTvProvider
import q2.PlutoTvProvider
import q2.Plugin
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

class ContentsManager {
    var isLoaded = false
    var isExiting = false
    /**
     * Gates the event timer in EventTimer.start and the closing "ui" event sent by exit.
     */
    var sessionActive = false
    var refreshIntervalMs: Long = 30000
    var lastSyncTime: Long = 0
    var hasPendingSync = false
    // The startup check's sec5_test flag.
    var sec5Test = false
    /**
     * Newest first, as addKeyword rebuilds it, and mirrored in recentKeywords.dat.
     */
    var recentKeywords = JSONArray()
    /**
     * Keyed by lowercased type. Each bucket holds a "list" of ids, turned into an
     * ArrayList<String> by start(), and a "map" from id to entry, which removeRecentContents edits
     * together.
     */
    var recentContents = JSONObject()
    lateinit var appConfig: JSONObject
    /**
     * Keyed by the lowercased type plus the lowercased xtKey, with "movie" and "series" xtKeys
     * counting as empty. Each value is an object mapping an id to true.
     */
    var favMap = JSONObject()
    /**
     * Keyed by the lowercased type. Each value is an object mapping a locked id to true.
     */
    var lockMap = JSONObject()
    val observers = CopyOnWriteArraySet<Any>()
    var host = "service.example"
    /**
     * Filled by start() in registration order; providersByName indexes the same objects by
     * getName().
     */
    var providers = ArrayList<Plugin>()
    var providersByName = HashMap<String, Plugin>()
    var deviceId = ""
    @JvmField
    var channelDefaults = JSONObject()
    var epgCache = JSONObject()
    /**
     * Sent with fetchPluginUrl; its "main" array also drives searchSources.
     */
    var session = JSONObject()
    /**
     * Holds the clients made by loadXtreamClients. Favorite and recent methods look a client up by
     * the contents' xtKey exactly as given, without lowercasing it.
     */
    var xtreamClients = JSONObject()
    /**
     * A copy-on-write set, so notifyRefresh iterates a snapshot: a listener may remove itself
     * inside onRefresh, and adding the same listener twice keeps one entry.
     */
    val refreshListeners = CopyOnWriteArraySet<RefreshListener>()
    var lastMessage = ""
    var pendingContents = JSONObject()
    var contentsList = ArrayList<JSONObject>()

    /**
     * A plain list iterated directly by notifyChanged, so listeners must not add or remove entries
     * from inside onChanged.
     */
    val changeListeners = ArrayList<ChangeListener>()
    @JvmField
    var chGroupFilterMap = JSONObject()

    var eventTimer = EventTimer()
    var sessionModel = SessionViewModel()

    fun start(): Boolean {
        val context = SboxApplication.appContext

        // A missing or unparsable config.dat gives an empty config, so the defaults below are
        // filled in and saved.
        appConfig = try {
            val file = File(context.filesDir.absolutePath + "/config.dat")
            if (file.exists()) JSONObject(FileUtils.readText(file, "UTF-8")) else JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }

        try {
            // Each missing default is saved at once, so a first run writes config.dat twice.
            if (!appConfig.has("version")) {
                appConfig.put("version", 1)
                saveConfig()
            }

            if (!appConfig.has("chGroupFilterMap")) {
                appConfig.put("chGroupFilterMap", chGroupFilterMap)
                saveConfig()
            } else {
                val storedFilters = appConfig.getJSONObject("chGroupFilterMap")
                // Keys are lowercased with the default locale; stored keys that differ only in
                // case collapse into one, and the last one iterated wins.
                for (k in storedFilters.keys()) {
                    chGroupFilterMap.put(k.lowercase(Locale.getDefault()), storedFilters.get(k))
                }
            }
        } catch (_: Exception) {
        }

        try {
            val file = File(context.filesDir.absolutePath + "/recentKeywords.dat")
            if (file.exists()) {
                val keywordsText = FileUtils.readText(file, "UTF-8")
                // An empty file leaves the current empty array in place.
                if (keywordsText.isNotEmpty()) recentKeywords = JSONArray(keywordsText)
            }
        } catch (_: Exception) {
        }

        try {
            val recentFile = File(context.filesDir.absolutePath + "/recentContents.dat")
            if (recentFile.exists()) {
                recentContents = JSONObject(FileUtils.readText(recentFile, "UTF-8"))
                // Lists are saved as plain text. "[12, 34]" loses its brackets to give "12, 34",
                // splits into "12" and " 34", and is trimmed into the list ["12","34"]. An empty
                // "[]" stays as its text.
                for (rcType in recentContents.keys()) {
                    // A bucket that is not an object throws, and the catch below then drops every
                    // bucket, not only the bad one.
                    val bucket = recentContents.getJSONObject(rcType)
                    var listText: String? = null
                    try {
                        if (!bucket.isNull("list")) listText = bucket.getString("list")
                    } catch (_: Exception) {
                    }

                    if (listText != null) {
                        listText = listText.replace("[", "").replace("]", "")
                        if (listText.isNotEmpty()) {
                            val parts: List<String> = listText.split(",")
                            val ids: ArrayList<String> = ArrayList()
                            for (j in parts.indices) {
                                ids.add(parts[j].trim())
                            }
                            bucket.put("list", ids)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            recentContents = JSONObject()
        }

        try {
            val favFile = File(context.filesDir.absolutePath + "/favMap.dat")
            if (favFile.exists()) favMap = JSONObject(FileUtils.readText(favFile, "UTF-8"))
        } catch (e: Exception) {
            favMap = JSONObject()
        }

        try {
            val lockFile = File(context.filesDir.absolutePath + "/lockMap.dat")
            if (lockFile.exists()) lockMap = JSONObject(FileUtils.readText(lockFile, "UTF-8"))
        } catch (e: Exception) {
            lockMap = JSONObject()
        }

        // Registered in the order Pluto, default, Plex. If two providers shared a name, both would
        // stay in the list and the map would keep the later one.
        val pluto = PlutoTvProvider()
        providers.add(pluto)
        providersByName.put(pluto.getName(), pluto)
        val defaultProvider = DefaultProvider()
        providers.add(defaultProvider)
        providersByName.put(defaultProvider.getName(), defaultProvider)
        val plex = PlexTvProvider()
        providers.add(plex)
        providersByName.put(plex.getName(), plex)

        // Always true; each load step above falls back to empty state instead of failing.
        return true
    }

    /**
     * Rewrites the whole config. Write errors are swallowed and true is returned either way, so
     * callers cannot tell if the file was saved.
     */
    fun saveConfig(): Boolean {
        val file = File(SboxApplication.appContext.filesDir.absolutePath + "/config.dat")
        try {
            FileUtils.writeText(
                file,
                appConfig.toString()
            )
        } catch (_: Exception) {
        }
        return true
    }

    fun lockContent(contents: JSONObject) {
        try {
            // A missing "type" or "id" throws to the outer catch before anything changes, so
            // nothing is saved or notified.
            val type = contents.getString("type").lowercase(Locale.getDefault())
            val id = contents.getString("id")
            var ids: JSONObject? = null
            try {
                // isNull is true for an absent key, so the first lock of a type creates its
                // bucket. A non-object value is swallowed here and replaced by a fresh bucket.
                if (!lockMap.isNull(type)) ids = lockMap.getJSONObject(type)
            } catch (_: Exception) {
            }
            if (ids == null) {
                ids = JSONObject()
                lockMap.put(type, ids)
            }
            ids.put(id, true)

            val file = File(
                SboxApplication.appContext.filesDir.absolutePath + "/lockMap.dat"
            )
            try {
                FileUtils.writeText(
                    file,
                    lockMap.toString()
                )
            } catch (_: Exception) {
            }

            // Listeners get isReady false, the notifyChanged default.
            notifyChanged(this)
        } catch (e: Exception) {
        }
    }

    fun unlockContent(contents: JSONObject) {
        try {
            val type = contents.getString("type").lowercase(Locale.getDefault())
            // With no bucket for the type, getJSONObject throws, so unlocking ends without saving
            // or notifying.
            lockMap.getJSONObject(type).remove(contents.getString("id"))
            val file = File(
                SboxApplication.appContext.filesDir.absolutePath + "/lockMap.dat"
            )
            try {
                FileUtils.writeText(
                    file,
                    lockMap.toString()
                )
            } catch (_: Exception) {
            }
            notifyChanged(this)
        } catch (e: Exception) {
        }
    }

    fun isLocked(contents: JSONObject): Boolean {
        try {
            val type = contents.getString("type").lowercase(Locale.getDefault())
            // A missing field or bucket counts as not locked.
            if (lockMap.getJSONObject(type).has(contents.getString("id"))) return true
        } catch (_: Exception) {
        }
        return false
    }

    fun addFavorite(contents: JSONObject) {
        try {
            val type = contents.getString("type").lowercase(Locale.getDefault())
            val xtKey = if (!contents.isNull("xtKey")) contents.getString("xtKey") else ""

            // "movie" and "series" keys share the plain type bucket
            var combinedKey = xtKey.lowercase()
            if (combinedKey == "movie" || combinedKey == "series") combinedKey = ""
            // For example, type "xtMovie" with xtKey "Movie" gives "xtmovie", with xtKey "Acct2"
            // gives "xtmovieacct2", and type "live" with no xtKey gives "live".
            combinedKey = type + combinedKey

            val id = contents.getString("id")

            var ids: JSONObject? = null
            try {
                if (!favMap.isNull(combinedKey)) ids = favMap.getJSONObject(combinedKey)
            } catch (_: Exception) {
            }
            if (ids == null) {
                ids = JSONObject()
                favMap.put(combinedKey, ids)
            }
            ids.put(id, true)

            // type is already lowercased, so the comparison must ignore case to match "xtMovie" or
            // "xtSeries". These branches mirror the favorite into the in-memory lists the screens
            // read.
            if (type.equals("live", ignoreCase = true)) {
                try {
                    val favGroup = ChannelList.getInstance().groups
                        .get("*fav") as ArrayList<JSONObject>
                    favGroup.add(contents)
                } catch (_: Exception) {
                }
            } else if (type.equals("xtMovie", ignoreCase = true)) {
                try {
                    // A missing client or a client of another class throws here. The error is
                    // swallowed, so favMap is still saved and listeners still run.
                    val xtClient = xtreamClients.get(xtKey) as MovieProvider
                    xtClient.favorites.add(contents)
                } catch (_: Exception) {
                }
            } else if (type.equals("xtSeries", ignoreCase = true)) {
                try {
                    val xtClient = xtreamClients.get(xtKey) as SeriesProvider
                    xtClient.favorites.add(contents)
                } catch (_: Exception) {
                }
            }

            val file = File(
                SboxApplication.appContext.filesDir.absolutePath + "/favMap.dat"
            )
            try {
                FileUtils.writeText(
                    file,
                    favMap.toString()
                )
            } catch (_: Exception) {
            }
            // Change listeners run before refresh listeners.
            notifyChanged(this)
            notifyRefresh()
        } catch (e: Exception) {
        }
    }

    fun removeFavorite(contents: JSONObject) {
        try {
            val type = contents.getString("type").lowercase(Locale.getDefault())
            val xtKey = if (!contents.isNull("xtKey")) contents.getString("xtKey") else ""

            var combinedKey = xtKey.lowercase()

            if (combinedKey == "movie" || combinedKey == "series") combinedKey = ""
            combinedKey = type + combinedKey
            // With no bucket for the key this throws, so nothing below runs: the in-memory lists,
            // the file and the listeners stay untouched.
            favMap.getJSONObject(combinedKey).remove(contents.getString("id"))

            if (type.equals("live", ignoreCase = true)) {
                try {
                    val favGroup = ChannelList.getInstance().groups
                        .get("*fav") as ArrayList<JSONObject>
                    // org.json's JSONObject does not override equals, so this removes the entry
                    // only when it is the same instance that was added.
                    favGroup.remove(contents)
                } catch (_: Exception) {
                }
            } else if (type.equals("xtMovie", ignoreCase = true)) {
                try {
                    val xtClient = xtreamClients.get(xtKey) as MovieProvider
                    xtClient.removeFavorite(contents)
                } catch (_: Exception) {
                }
            } else if (type.equals("xtSeries", ignoreCase = true)) {
                try {
                    val xtClient = xtreamClients.get(xtKey) as SeriesProvider
                    xtClient.removeFavorite(contents)
                } catch (_: Exception) {
                }
            }

            val file = File(
                SboxApplication.appContext.filesDir.absolutePath + "/favMap.dat"
            )
            try {
                FileUtils.writeText(
                    file,
                    favMap.toString()
                )
            } catch (_: Exception) {
            }

            notifyChanged(this)
            notifyRefresh()
        } catch (e: Exception) {
        }
    }

    fun isFavorite(contents: JSONObject): Boolean {
        try {
            // This lowercases with the default locale, like addFavorite, which uses
            // Locale.getDefault() explicitly. Both give the same key.
            val type = contents.getString("type").lowercase(Locale.getDefault())
            val xtKey = if (!contents.isNull("xtKey")) contents.getString("xtKey") else ""

            var combinedKey = xtKey.lowercase()
            if (combinedKey == "movie" || combinedKey == "series") combinedKey = ""
            combinedKey = type + combinedKey
            if (favMap.getJSONObject(combinedKey).has(contents.getString("id"))) return true
        } catch (_: Exception) {
        }
        return false
    }

    fun removeRecentContents(contents: JSONObject) {
        try {
            // Any failure here falls back to the local path below. That covers a missing xtKey, an
            // unknown client, a client that is not a RecentHistory, or an error inside
            // removeHistory.
            val recentManager = xtreamClients.get(contents.getString("xtKey")) as RecentHistory
            recentManager.removeHistory(contents)
        } catch (e: Exception) {
            try {
                val type = contents.getString("type").lowercase(Locale.getDefault())
                val id = contents.getString("id")

                val bucket = recentContents.getJSONObject(type)
                var rmAll = false
                try {
                    // rmAll is optional and defaults to false, which removes only this id.
                    rmAll = contents.getBoolean("rmAll")
                } catch (_: Exception) {
                }
                if (!rmAll) {
                    val map = bucket.getJSONObject("map")
                    // Relies on start() having turned the list into an ArrayList<String>;
                    // otherwise the cast throws and nothing is removed.
                    val list = bucket.get("list") as ArrayList<String>

                    list.remove(id)
                    map.remove(id)

                    // An emptied bucket is dropped, leaving the same state rmAll gives.
                    if (list.isEmpty()) recentContents.remove(type)
                } else {
                    recentContents.remove(type)
                }
                // The history view is refreshed before the file is written, so a failed write
                // still shows the change until the next start.
                ChannelList.getInstance().refreshHistory()
                val file = File(
                    SboxApplication.appContext.filesDir.absolutePath + "/recentContents.dat"
                )
                FileUtils.writeText(
                    file,
                    recentContents.toString()
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Makes the Xtream clients from the accounts that the startup check left in epgCache and
     * starts their catalogue refresh: "adultXtream" becomes the "adult" ServerConfig, an account
     * whose key names series a SeriesProvider, any other a MovieProvider, each under its key.
     */
    fun loadXtreamClients() {
        for (key in epgCache.keys()) {
            // Entries that are not objects are skipped.
            val info = epgCache.optJSONObject(key) ?: continue
            when {
                // This check runs before the series test, so "adultXtream" is always stored under
                // "adult", never under its own key.
                key == "adultXtream" -> xtreamClients.put("adult", ServerConfig(info).also { it.reload() })
                key.contains("series", true) -> xtreamClients.put(key, SeriesProvider(info).also { it.refreshCategories() })
                else -> xtreamClients.put(key, MovieProvider(info).also { it.refreshCategories() })
            }
        }
    }

    /**
     * Puts the keyword first in recentKeywords, dropping an earlier one of the same name or that it
     * extends (the text typed on the way to it), and saves.
     */
    fun addKeyword(keyword: JSONObject) {
        val keywords = JSONArray().put(keyword)
        for (i in 0 until recentKeywords.length()) {
            val old = recentKeywords.optJSONObject(i)
            // Example: with ["ab","xyz"] stored, adding "abc" drops "ab", since "abc" starts with
            // "ab", giving ["abc","xyz"]. An equal name is dropped the same way, so a keyword
            // appears only once.
            if (old != null && !keyword.optString("name").startsWith(old.optString("name"))) keywords.put(old)
        }
        recentKeywords = keywords
        try {
            FileUtils.writeText(File(SboxApplication.appContext.filesDir.absolutePath + "/recentKeywords.dat"), recentKeywords.toString())
        } catch (_: Exception) {
        }
    }

    fun addRefreshListener(listener: RefreshListener) {
        refreshListeners.add(listener)
    }

    fun removeRefreshListener(listener: RefreshListener) {
        refreshListeners.remove(listener)
    }

    /**
     * Called after each favorite change, after notifyChanged.
     */
    fun notifyRefresh() {
        for (listener in refreshListeners) {
            listener.onRefresh()
        }
    }

    fun fetchUrlList(url: String): JSONArray {
        var directory = JSONArray()
        val requestBody = JsonBuilder.of("function", "omni.getUrlList", "url", url)
        val response = NativeSigner.callNative(
            requestBody,
            "json.toString()",
            SboxNative.getInstance()
        )
        try {
            // A reply that is not a JSON array gives an empty array.
            directory = JSONArray(response)
        } catch (_: Exception) {
        }
        return directory
    }

    fun fetchPluginUrl(plugin: String?): String {
        val requestBody = JsonBuilder.of("function", "omni.getPluginDataUrl", "plugin", plugin)
        // This is the only request here that carries the session. The reply is returned as raw
        // text, without parsing.
        requestBody.put("session", session)
        return NativeSigner.callNative(
            requestBody,
            "json.toString()",
            SboxNative.getInstance()
        )
    }

    fun fetchDirectory(url: String): JSONObject {
        var directory = JSONObject()
        val requestBody = JsonBuilder.of("function", "omni.getDirectory", "url", url)
        val response = NativeSigner.callNative(
            requestBody,
            "json.toString()",
            SboxNative.getInstance()
        )
        // A bare array reply is wrapped, so "[{..}]" becomes {"list":[{..}]}. An empty array gives
        // {} with no "list", and unparsable text also gives {}.
        if (response.startsWith("[")) {
            var list = JSONArray()
            try {
                list = JSONArray(response)
            } catch (_: Exception) {
                return directory
            }
            if (list.length() > 0){
                directory.put("list",list)
            }
        } else {
            try {
                directory = JSONObject(response)
            } catch (_: Exception) {
                return JSONObject()
            }
        }
        return directory
    }

    /**
     * Same reply handling as fetchDirectory; type and page choose the slice of the listing.
     */
    fun fetchDirectoryPage(method: String, type: Int, page: Int): JSONObject {
        var directory = JSONObject()
        val requestBody = JsonBuilder.of("function", "cocoa.getDirectory", "method", method)
        requestBody.put("type", type)
        requestBody.put("page", page)
        val response = NativeSigner.callNative(
            requestBody,
            "json.toString()",
            SboxNative.getInstance()
        )
        if (response.startsWith("[")) {
            var list = JSONArray()
            try {
                list = JSONArray(response)
            } catch (_: Exception) {
                return directory
            }
            if (list.length() > 0){
                directory.put("list",list)
            }
        } else {
            try {
                directory = JSONObject(response)
            } catch (_: Exception) {
                return JSONObject()
            }
        }
        return directory
    }

    fun fetchEpg(epgId: String?): JSONObject {
        var epgObject = JSONObject()
        val requestBody = JsonBuilder.of("function", "omni.getEpg", "epgId", epgId)
        val response = NativeSigner.callNative(
            requestBody,
            "json.toString()",
            SboxNative.getInstance()
        )
        try {
            // A reply that is not an object gives an empty object.
            epgObject = JSONObject(response)
        } catch (_: Exception) {
        }
        return epgObject
    }

    fun resolveStreamUrl(contents: JSONObject): JSONObject {
        var resolved = JSONObject()
        val requestBody = JsonUtils.singleJson("function", "omni.getRealUrl")
        // JSONObject.put with a null value leaves the key out, so contents without a url send no
        // "url".
        requestBody.put("url", if (!contents.isNull("url")) contents.getString("url") else null)
        val payload = NativeSigner.callNative(
            requestBody,
            "json.toString()",
            SboxNative.getInstance()
        )
        val responseArray = try {
            // An object reply is returned as is. An array reply yields its first element, and an
            // empty array or a non-object first element gives {}. Unparsable text returns a copy
            // of the input, so callers can play the original url.
            if (payload.startsWith("[")) JSONArray(payload) else return JSONObject(payload)
        } catch (_: Exception) {
            return JSONObject(contents.toString())
        }
        try {
            if (!responseArray.isNull(0)) resolved = responseArray.getJSONObject(0)
        } catch (_: Exception) {
        }
        return resolved
    }

    fun reportEvent(selfEvent: Int, type: String, name: String) {
        val eventBody = JSONObject()
        eventBody.put("function", "oass.eventCPC")
        eventBody.put("app", "catchontv")
        eventBody.put("host", host)
        // Short keys: "s" is the event code, "t" the type and "n" the name, which is left out when
        // empty.
        eventBody.put("s", selfEvent)
        eventBody.put("t", type)
        if (name.isNotEmpty()) eventBody.put("n", name)

        SboxHttpClient.factory.getInstance()
        // A blocking native call, so exit runs it on the IO dispatcher.
        SboxNative.getInstance().sboxJniCall(eventBody.toString())
    }

    fun exit(isSysExit: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            // Needs a current activity; if there is none, the !! throws inside this coroutine and
            // nothing below runs.
            val activity = SboxApplication.currentActivity!!
            activity.finishAffinity()

            if (isSysExit) {
                // Waiting for sendExit before System.exit lets the exit message finish before the
                // process ends.
                async(Dispatchers.IO) {
                    GoblinManager.getInstance().sendExit()
                }.await()
                System.exit(0)
            } else {
                // Cancelled jobs are not set back to null, so EventTimer.start on this same timer
                // will not launch again.
                eventTimer.job?.cancel()
                ProgramDataManager.getInstance().updateViewModel.job?.cancel()
                val monitor = GoblinManager.getInstance().networkState
                monitor.job?.cancel()
                GoblinManager.getInstance().channelMap = JSONObject()

                // The closing "ui" event, code 0, is sent only when event reporting was on.
                if (sessionActive) {
                    async(Dispatchers.IO) {
                        reportEvent(0, "ui", "")
                    }.await()
                }
            }
        }
    }

    interface ChangeListener {
        fun onChanged(ready: Boolean)
    }

    interface RefreshListener {
        fun onRefresh()
    }

    class EventTimer : ViewModel() {
        var step: Int = 0
        var playContent: JSONObject? = null
        var job: Job? = null

        /** Starts the event timer loop once, when the startup check turned event reports on. */
        fun start() {
            // Runs only when sessionActive is set and no job exists yet, so repeated calls start a
            // single loop.
            if (getInstance().sessionActive && job == null) {
                job = CoroutineScope(Dispatchers.IO).launch { eventTimerLoop(this@EventTimer) }
            }
        }
    }

    inner class SessionViewModel : ViewModel() {
    }

    // Set false when a start-up dialog is answered or dismissed.
    var dialogShowing = false

    companion object {
        @Volatile
        @JvmField
        var instance: ContentsManager? = null

        fun getInstance(): ContentsManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = ContentsManager().also { it.start() }
                    }
                }
            }
            return instance!!
        }

        @JvmStatic
        fun notifyChanged(manager: ContentsManager, isReady: Boolean = false) {
            for (listener in manager.changeListeners) {
                listener.onChanged(isReady)
            }
        }
    }

    /** The addon clients of the services, by their base url. */
    val addons = HashMap<String, AddonClient>()

    /** The search's sources: the session's main-menu items, then each youtube service of their collections with its addon client. */
    val searchSources: MutableList<JSONObject>
        get() {
            val menu = session.optJSONArray("main") ?: JSONArray()
            // The queue starts with the menu items and grows while they are scanned.
            val queue = MutableList(menu.length()) { menu.getJSONObject(it) }
            // The loop iterates a snapshot, because the queue gets appended to inside it. Example:
            // a menu item whose collections hold a youtube service "A" and a web service yields
            // [item, {"name":"A","addon":client}].
            for (item in queue.toList()) {
                val services = item.optJSONArray("collections") ?: continue
                for (i in 0 until services.length()) {
                    val service = services.getJSONObject(i)
                    val url = service.optString("url")
                    // getOrPut keeps one AddonClient per url, so repeated reads of searchSources
                    // reuse the same clients.
                    if (service.optString("type").equals("youtube", true)) queue.add(JSONObject().put("name", service.optString("name")).put("addon", addons.getOrPut(url) { AddonClient(url) }))
                }
            }
            return queue
        }
}
