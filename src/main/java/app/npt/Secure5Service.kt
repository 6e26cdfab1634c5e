/*
 * Runs a background peer service. start launches one coroutine that calls goblin.peerJoin through
 * the native bridge until a reply carries a channel hash. It then resolves the relay host, starts
 * the NPT session and waits for a connected session with an announced listener. After that it
 * loops in rounds while running. Each round runs a report coroutine on the server-set interval and
 * streamResolver, which turns posted channel URLs into an ffmpeg HLS restream under
 * securex/stream. The NPT callbacks only store values in atomic fields, and the main loop polls
 * those fields every 100 ms to act on them.
 */
package app.npt

import android.net.Uri
import android.os.SystemClock
import credentials.CookieStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.channels.GoblinManager
import app.channels.ContentsManager
import app.channels.LocalChannelUpdate
import app.sbox.leanback.catchontv.SboxApplication
import j2.JsonUtils
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.Level
import com.synedor.goblin.GoblinHooks
import com.synedor.leanback.utils.SboxNative
import goblin.net.NptSession
import http.SboxHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONObject
import scope.CoroutineHost
import server.StreamServer
import app.goblin.raknet.ServiceConfig
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * A process-wide singleton. Its state is read and written from the NPT callbacks, the main
 * coroutine and the main coroutine's two child coroutines, so most of it lives in atomics.
 * connectionCount and statusMessage are plain fields.
 */
object Secure5Service : CoroutineHost {

    /**
     * Identity announced by onPeerConnected. localAddress ends with the listening port after its
     * last '|', which the main loop parses before calling connectTo.
     */
    data class NptListenerInfo(
        val peerId: String,
        val peerKey: String,
        val localAddress: String
    )

    /**
     * Built by onSucceeded only when a listener is already current. It pairs the caller's
     * addresses with a copy of that listener, so a later listener change does not alter it.
     */
    data class NptNewCallerInfo(
        val localPeerId: String,
        val localAddress: String,
        val remotePeerId: String,
        val remoteAddress: String,
        val listenerInfo: NptListenerInfo
    )

    /**
     * Snapshot returned by getServiceState. ffmpegLog carries statusMessage strings such as
     * "Resolving..." or "Connecting...", not ffmpeg output.
     */
    data class ServiceState(
        val enabled: Boolean,
        val channel: JSONObject,
        val peerId: String,
        val peerKey: String,
        val peerProtocol: String,
        var numberOfConnections: Int,
        var ffmpegLog: String,
        var ready: Boolean
    )

    val enabled = true

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * Must be assigned before start, because the join request and buildPeerReport read
     * computerName and cmsServer from it; reading a lateinit property before assignment throws.
     */
    lateinit var config: ServiceConfig
    /**
     * Refreshed from the bridge about once a second by the main loop and reset to 0 at each round
     * and at each channel switch. Reports send it only while peerReady is set.
     */
    private var connectionCount = 0

    private lateinit var mainJob: Job
    private var commandJob: Job? = null
    private var streamJob: Job? = null

    /**
     * When true and args carry no channel, each round replays the channel saved by the last join
     * that returned channel details.
     */
    var useSavedChannel = false
    val running = AtomicBoolean(false)
    private val savedChannel = AtomicReference<JSONObject?>(null)
    /**
     * The main loop consumes pendingChannel: it moves the url into pendingUrl for streamResolver
     * and keeps the object in lastReport for reports and getServiceState.
     */
    private val pendingChannel = AtomicReference<JSONObject?>(null)
    private val lastReport = AtomicReference<JSONObject?>(null)
    private val pendingUrl = AtomicReference<String?>(null)
    /**
     * Set true only by streamResolver after about 10 s of ffmpeg output. It gates the reported
     * count, the reported stream URL and whether new callers get connected.
     */
    private val peerReady = AtomicBoolean(false)
    private val listenerInfo = AtomicReference<NptListenerInfo?>(null)
    /**
     * Written by onSucceeded and cleared by the main loop once handled.
     */
    val newCallerInfo = AtomicReference<NptNewCallerInfo?>(null)
    /**
     * Mailbox from onPeerConnected. The main loop moves it into listenerInfo, first to end the
     * connection wait and later whenever a new listener is announced.
     */
    private val pendingListenerInfo = AtomicReference<NptListenerInfo?>(null)
    private val nptConnected = AtomicBoolean(false)
    /**
     * Both values are in ms and are set from the server's seconds values. They stay at 60 s and 20
     * s until a reply says otherwise.
     */
    private val tryJoinIntervalMs = AtomicLong(60_000L)
    private val reportIntervalMs = AtomicLong(20_000L)
    /**
     * restartRequested ends the current main-loop round. A nonzero restartDeadline is an uptime
     * after which the report loop sets that request.
     */
    private val restartRequested = AtomicBoolean(false)
    private val restartDeadline = AtomicLong(0L)
    /**
     * Uptime of the last report that got a non-empty reply. The value 0 makes the report loop send
     * a report at once.
     */
    private val lastReportTime = AtomicLong(0L)
    private var statusMessage: String = ""

    private val inBackground = AtomicBoolean(false)

    /**
     * The callbacks only store values. All acting on them is left to the main loop's polling, so
     * no service logic runs inside the callbacks.
     */
    private val nptManager = NptSession(object : NptSession.Listener {
        override fun onStatus(connected: Boolean) {
            nptConnected.set(connected)
        }
        override fun onPeerConnected(peerId: String, localAddress: String, peerKey: String) {
            pendingListenerInfo.set(NptListenerInfo(peerId, peerKey, localAddress))
        }
        override fun onSucceeded(localPeerId: String, localAddress: String, remotePeerId: String, remoteAddress: String) {
            // A caller that succeeds before any listener is current is dropped.
            val listener = listenerInfo.get() ?: return
            newCallerInfo.set(NptNewCallerInfo(localPeerId, localAddress, remotePeerId, remoteAddress, listener.copy()))
        }
    })
    /**
     * Used only to schedule the delayed stop and start for the kill-server command.
     */
    private val viewModel = SecureViewModel()

    /**
     * Sends goblin.peerReport through the native call and returns the raw reply. The report loop
     * parses that reply for intervals and commands; the other callers ignore it. A missing
     * listener is sent as empty id and key.
     */
    private fun buildPeerReport(): String? {
        val channel = lastReport.get()
        val peerName = config.computerName
        val peerId = listenerInfo.get()?.peerId ?: ""
        val peerKey = listenerInfo.get()?.peerKey ?: ""

        // The stream URL is only reported while this peer actively serves a stream
        val streamChannel = if (nptConnected.get() && !inBackground.get() && peerReady.get())
            channel?.get("url") as? String
        else null

        val report = JsonUtils
            .singleJson("function", "goblin.peerReport")
            .apply {
                put("bu", "${config.cmsServer}")
                put("app", "catchontv")
                put("pi", peerId)
                put("pn", peerName)
                put("pk", peerKey)
                // cnt stays 0 until the stream is ready, even if the bridge already counts
                // connections.
                put("cnt", if (peerReady.get()) connectionCount else 0)
                put("ra", 0.0)
                put("ta", 0.0)
                put("rs", 0.0)
                put("la", 0.0)
                put("appState", if (inBackground.get()) "background" else "foreground")
                if (streamChannel != null && streamChannel.isNotEmpty()) {
                    put("scu", streamChannel)
                }
            }

        val result = SboxNative.getInstance().sboxJniCall(report.toString())

        // A null reply throws on !!, and the catch swallows it. So only a non-empty reply moves
        // lastReportTime, and a failed report is retried soon after.
        try {
            if (result!!.isNotEmpty()) {
                lastReportTime.set(SystemClock.uptimeMillis())
            }
        } catch (e: Exception) {
        }

        return result
    }

    /**
     * Deletes the HLS output folder with a shell rm and recreates it. It then calls
     * StreamServer.serve on the parent stream folder. It runs before and after each ffmpeg run and
     * on stop, so each run starts with no stale segments.
     */
    private fun clearHlsCache() {
        val context = SboxApplication.appContext
        val cacheDir = "${context.filesDir.absolutePath}/securex"
        val cacheTemp = File("$cacheDir/stream/hls")
        if (cacheTemp.exists()) {
            val path = cacheTemp.absolutePath
            try { Runtime.getRuntime().exec("rm -rf $path").waitFor() } catch (e: Exception) {}
        }
        cacheTemp.mkdirs()
        StreamServer.serve(File("$cacheDir/stream"), "Secure5Server")
    }

    /**
     * Reads each field separately, so the values may come from slightly different moments. channel
     * is an empty object when no channel is current.
     */
    fun getServiceState() = ServiceState(
        enabled = enabled,
        channel = lastReport.get() ?: JSONObject(),
        peerId = listenerInfo.get()?.peerId ?: "",
        peerKey = listenerInfo.get()?.peerKey ?: "",
        peerProtocol = "secure5",
        numberOfConnections = connectionCount,
        ffmpegLog = statusMessage,
        ready = peerReady.get()
    )

    /**
     * Clears running first so every loop sees it. It then cancels ffmpeg and the NPT session and
     * blocks the caller until mainJob ends. A call while already stopped returns at once.
     */
    fun stop() {
        if (!running.get()) return
        running.set(false)
        runBlocking {
            FFmpegKit.cancel()
            nptManager.stop()
            val job = mainJob
            if (job.isActive) job.join()
        }
        // Runs after the join. The report and stream coroutines are children of mainJob, so they
        // have also finished by then.
        clearHlsCache()
    }

    /**
     * Ignored while running. args may carry nptServerHost and an initial channel JSONObject. args
     * is also passed to nptManager.start and to scheduled restarts.
     */
    fun start(args: Map<String, Any>) {
        if (running.get()) return
        running.set(true)
        mainJob = launch {
            SboxApplication.appContext
            var lastJoinMs = 0L
            var hasChannelInfo = false
            while (true) {
                if (!running.get()) break
                // Join attempts are spaced by tryJoinIntervalMs. The 500 ms polls let a stop be
                // noticed quickly.
                if (SystemClock.uptimeMillis() - lastJoinMs < tryJoinIntervalMs.get()) {
                    delay(500)
                    continue
                }
                hasChannelInfo = false
                val peerName = config.computerName
                var details = JSONObject()
                val request = JsonUtils.singleJson("function", "goblin.peerJoin").apply {
                    put("bu", "${config.cmsServer}")
                    put("app", "catchontv")
                    put("pi", "")
                    put("pn", peerName)
                    put("pk", "")
                    put("appState", if (inBackground.get()) "background" else "foreground")
                }
                val result = SboxNative.getInstance().sboxJniCall(request.toString())
                try {
                    // A null or non-JSON reply leaves details empty, so the result lookup below
                    // fails.
                    details = JSONObject(result!!)
                } catch (e: Exception) {
                }
                // With no result code the loop waits 15 s and retries. lastJoinMs is not updated,
                // so the join interval does not hold that retry back further.
                val resultCode = try { details.getInt("result") } catch (e: Exception) {
                    delay(15000)
                    continue
                }

                // Server can update polling/report intervals via the join response
                // Values are in seconds; convert to ms and store directly
                try {
                    // The inner fallback applies when the key is absent. For example, tryjoin_intv
                    // 90 gives 90_000 ms, and a missing key gives 60_000.
                    tryJoinIntervalMs.set((try { details.getInt("tryjoin_intv") } catch (e: Exception) { 60 }) * 1000L)
                } catch (e: Exception) {}
                try {
                    reportIntervalMs.set((try { details.getInt("report_intv") } catch (e: Exception) { 20 }) * 1000L)
                } catch (e: Exception) {}

                if (resultCode == 0) {
                    try {
                        // The value is read only so that a reply lacking ch_id throws. Any missing
                        // field skips the channel and leaves hasChannelInfo false.
                        details.getString("ch_id")
                        val chName = details.getString("ch_name")
                        val hash = details.getString("hash")
                        val serviceUrl = details.getString("service_url")
                        val peerKey = details.getString("peer_key")
                        // Only a non-empty hash ends the join loop. Any other reply, including a
                        // nonzero resultCode, waits another join interval.
                        hasChannelInfo = hash.isNotEmpty()
                        try {
                            val channel = JSONObject().apply {
                                put("url", serviceUrl)
                                put("key", peerKey)
                                put("hash", hash)
                                put("name", chName)
                            }
                            savedChannel.set(channel)
                        } catch (e: Exception) {
                        }
                    } catch (e: Exception) {
                    }
                }
                lastJoinMs = SystemClock.uptimeMillis()
                if (hasChannelInfo) break
            }

            // If stop happens during this wait, the code below still resolves the host and starts
            // the session. It then stops the session at the check after the connection wait.
            while (running.get() && !NptClient.ready) { delay(100) }

            // The setting prefs_npt_host, when given, stands for the relay host.
            val relayHost = PreferenceManager.getDefaultSharedPreferences(SboxApplication.appContext).getString("prefs_npt_host", null)
                ?: (args["nptServerHost"] as? String) ?: "relay-server.example"
            // A relay host that does not resolve (no network) ends this run, so that a later start begins anew.
            val relayIp = try { InetAddress.getByName(relayHost).hostAddress ?: "" } catch (e: Exception) { running.set(false); return@launch }
            // The bridge is given the resolved address, not the host name.
            NptClient.bridge?.setServerHost(relayIp)
            delay(2000)

            connectionCount = 0
            statusMessage = ""
            restartDeadline.set(0L)
            restartRequested.set(false)
            // When the app instance is unavailable, the state defaults to background. In
            // background, reports leave out the stream URL.
            inBackground.set(try { SboxApplication.instance!!.inBackground } catch (e: Exception) { true })

            // A listener that an earlier session announced after it was stopped is not this session's.
            pendingListenerInfo.set(null)
            nptManager.start(args)

            // Waits until the session is connected and a listener has been announced. A listener
            // announced before the connection stays pending until the connection comes up.
            while (running.get()) {
                val connected = nptConnected.get()
                val pending = pendingListenerInfo.get()
                if (connected && pending != null) {
                    pendingListenerInfo.set(null)
                    listenerInfo.set(pending)
                    break
                }
                delay(500)
            }
            if (!running.get()) {
                nptManager.stop()
                return@launch
            }

            while (true) {
                if (!running.get()) {
                    nptManager.stop()
                    return@launch
                }
                // Each round starts from a clean state, so a restart carries over no count,
                // readiness or stale restart request.
                connectionCount = 0
                peerReady.set(false)
                statusMessage = ""
                restartDeadline.set(0L)
                restartRequested.set(false)

                // The report loop ends on stop, or when restartDeadline passes, which requests a
                // restart. Server commands "kill-server" and "restart-server" are also read from
                // the report reply; restart-server ends it too.
                commandJob = launch {
                    // Resetting the time makes each round send its first report immediately.
                    lastReportTime.set(0L)
                    while (true) {
                        // Wait for the next report slot or a pending restart deadline
                        while (true) {
                            if (!running.get()) return@launch
                            // For example, with reportIntervalMs at 20_000 and the last report 15
                            // s ago, the loop keeps polling every 500 ms for about 5 s more.
                            if (SystemClock.uptimeMillis() - lastReportTime.get() >= reportIntervalMs.get()) break
                            val deadline = restartDeadline.get()
                            if (deadline != 0L && deadline < SystemClock.uptimeMillis()) {
                                restartDeadline.set(0L)
                                restartRequested.set(true)
                                return@launch
                            }
                            delay(500)
                        }

                        while (running.get()) {
                            val payload = buildPeerReport()
                            // A null or unparsable reply is retried after 1 s instead of a full
                            // interval.
                            val parsed = try { JSONObject(payload!!) } catch (e: Exception) {
                                delay(1000)
                                continue
                            }

                            try {
                                // An absent key keeps the current value by a round trip through
                                // seconds: 20_000 ms gives 20, and 20 gives back 20_000.
                                tryJoinIntervalMs.set((try { parsed.getInt("tryjoin_intv") } catch (e: Exception) { (tryJoinIntervalMs.get() / 1000).toInt() }) * 1000L)
                            } catch (e: Exception) {}
                            try {
                                reportIntervalMs.set((try { parsed.getInt("report_intv") } catch (e: Exception) { (reportIntervalMs.get() / 1000).toInt() }) * 1000L)
                            } catch (e: Exception) {}

                            try {
                                // kill-server clears local channels and schedules a full stop and
                                // start after tryJoinIntervalMs; this loop keeps reporting until
                                // that stop clears running. restart-server only ends the current
                                // round, so the NPT session and listener stay up.
                                if (parsed.getString("cmd").equals("kill-server", ignoreCase = true)) {
                                    GoblinManager.getInstance().localChannels = JSONObject()
                                    viewModel.scheduleRestart(tryJoinIntervalMs.get(), args)
                                } else if (parsed.getString("cmd").equals("restart-server", ignoreCase = true)) {
                                    GoblinManager.getInstance().localChannels = JSONObject()
                                    restartRequested.set(true)
                                    return@launch
                                }
                            } catch (e: Exception) {}
                            // One successful report is sent per slot, and the outer loop then
                            // waits for the next slot.
                            break
                        }
                    }
                }

                streamJob = launch { streamResolver() }

                // On every round, a channel in args takes precedence over the saved one.
                val initChannel = args["channel"] as? JSONObject
                if (initChannel != null) {
                    pendingChannel.set(initChannel)
                } else {
                    val saved = savedChannel.get()
                    if (saved != null && useSavedChannel) pendingChannel.set(saved)
                }

                var tick = 0
                while (running.get() && !restartRequested.get()) {
                    // A newly announced listener, such as after a return to foreground, is adopted
                    // and reported right away. The server then learns the new peer id and key.
                    val pendingListener = pendingListenerInfo.get()
                    if (pendingListener != null) {
                        pendingListenerInfo.set(null)
                        listenerInfo.set(pendingListener)
                        buildPeerReport()
                    }

                    val caller = newCallerInfo.get()
                    if (caller != null) {
                        newCallerInfo.set(null)
                        // Callers that arrive while the stream is not ready are discarded, not
                        // queued.
                        if (listenerInfo.get() != null && peerReady.get()) {
                            // The listener's local address ends with the port after the last '|'
                            val port = caller.listenerInfo.localAddress.split("|").last().toInt()
                            NptClient.bridge?.connectTo(port)
                        }
                    }

                    val channel = pendingChannel.get()
                    if (channel != null) {
                        // A channel switch drops the bridge's connections and waits 1 s before
                        // posting the URL. streamResolver cancels the running ffmpeg once it sees
                        // the new pendingUrl.
                        NptClient.bridge?.resetConnections()
                        delay(1000)
                        connectionCount = 0
                        statusMessage = ""
                        pendingUrl.set(channel.get("url") as? String)
                        lastReport.set(channel)
                        pendingChannel.set(null)
                    }

                    delay(100)

                    // Every tenth pass of 100 ms, about once a second, the connection count and
                    // app state are refreshed.
                    if (tick % 10 == 0) {
                        connectionCount = NptClient.bridge?.getConnectionCount() ?: 0
                        val background = try { SboxApplication.instance!!.inBackground } catch (e: Exception) { true }
                        if (background != inBackground.get()) {
                            inBackground.set(background)
                            // Going to background stops the NPT session and blanks the listener's
                            // id and key, so reports carry no peer identity. Returning to
                            // foreground restarts the session, and onPeerConnected then supplies a
                            // new listener.
                            if (background) {
                                nptManager.stop()
                                val listener = listenerInfo.get()
                                if (listener != null) {
                                    listenerInfo.set(listener.copy(peerId = "", peerKey = ""))
                                }
                            } else {
                                nptManager.start(args)
                            }
                            buildPeerReport()
                        }
                    }
                    tick++
                }

                // On restart, both child jobs are joined before the next iteration. The report
                // loop exits via restartRequested, and the stream loop is cancelled with the ffmpeg
                // cancel. Together this keeps only one pair of jobs running.
                lastReport.set(null)
                try {
                    val job = commandJob
                    if (job != null && job.isActive) job.join()
                } catch (e: Exception) {}
                try {
                    FFmpegKit.cancel()
                    val job = streamJob
                    if (job != null && job.isActive) job.cancelAndJoin()
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Takes each URL posted in pendingUrl, resolves it to a play URL and runs ffmpeg to copy it
     * into rolling HLS files. After a failure or an ffmpeg exit it retries the same URL every 5 s
     * until a newer URL is posted.
     */
    private suspend fun streamResolver() {
        while (true) {
            if (!running.get()) return
            peerReady.set(false)
            var channelUrl: String? = null

            // Polls every 100 ms until a URL is posted. The URL is then taken and cleared, so a
            // later post shows up as a switch.
            while (running.get() && pendingUrl.get() == null) { delay(100) }
            if (pendingUrl.get() != null) {
                channelUrl = pendingUrl.get()
                pendingUrl.set(null)
            }

            while (running.get() && channelUrl != null) {
                var finished = false
                val started = AtomicBoolean(false)
                statusMessage = "Resolving..."
                val url = channelUrl!!
                val streamFormat = "ts"
                // streamFormat is fixed at "ts", so an .m3u8 URL is rewritten: for example,
                // .../a.m3u8 becomes .../a.ts.
                var streamUrl = if (streamFormat == "m3u8") {
                    url.replace(".ts", ".m3u8")
                } else {
                    url.replace(".m3u8", ".ts")
                }
                try {
                    URL(streamUrl)
                } catch (e: Exception) {}

                // URLs of this scheme are looked up through ContentsManager, and the first entry
                // is used. A virtual entry is resolved once more, to its first url or to the
                // returned object. Any failure leaves streamUrl unchanged.
                if (streamUrl.startsWith("omniiptv://")) {
                    try {
                        var playContents = ContentsManager.getInstance().fetchUrlList(streamUrl).getJSONObject(0)
                        var isVirtual = false
                        try {
                            isVirtual = playContents.getBoolean("isVirtual")
                        } catch (e: Exception) {}
                        if (isVirtual) {
                            val virtualContents = ContentsManager.getInstance().resolveStreamUrl(playContents)
                            if (virtualContents.has("urls")) {
                                playContents = virtualContents.getJSONArray("urls").getJSONObject(0)
                            } else if (virtualContents.has("url")) {
                                playContents = virtualContents
                            }
                        }
                        streamUrl = playContents.getString("url")
                    } catch (e: Exception) {}
                }
                try {
                    URL(streamUrl)
                } catch (e: Exception) {
                    // A url that the lookup left unresolved (a custom scheme) fails as a resolve does.
                    statusMessage = "Resolving fail"
                    delay(5000)
                    if (pendingUrl.get() != null) break
                    continue
                }

                // The GoblinHooks setup fills client and request settings from this object.
                // Redirects are turned off so that a redirect can be read as the answer.
                val request = JSONObject()
                request.put("url", streamUrl)
                request.put("nxt", true)
                val clientBuilder = GoblinHooks.httpSetup.fillClientBuilder(
                    OkHttpClient.Builder().followRedirects(false), request
                )
                val requestBuilder = GoblinHooks.httpSetup.fillRequestBuilder(Request.Builder(), request, true)
                clientBuilder.connectTimeout(10L, TimeUnit.SECONDS)
                clientBuilder.readTimeout(30L, TimeUnit.SECONDS)
                val client = clientBuilder.build()
                requestBuilder.url(streamUrl)
                val httpRequest = requestBuilder.build()

                // The server answers either with an encrypted body or with a redirect
                val resolvedUrl: String? = try {
                    client.newCall(httpRequest).execute().use { response ->
                        if (response.isSuccessful) {
                            val body = response.body?.string()
                            if (body != null) {
                                val json = JSONObject()
                                json.put("function", "xt.decrypt")
                                json.put("str", body)
                                // The decrypted body is taken as the resolved URL. A null body or
                                // any status other than success or redirect yields null.
                                SboxNative.getInstance().sboxJniCall(json.toString())
                            } else null
                        } else if (response.isRedirect) {
                            response.header("Location")
                        } else null
                    }
                } catch (e: Exception) {
                    null
                }

                // Pairs a URL on the resolved host's fixed port with the resolved URL itself. A
                // resolved URL that does not parse gives null, which counts as a resolve failure.
                val streamEndpoint: Pair<String, String>? = if (resolvedUrl != null) {
                    try {
                        Pair("http://" + URL(resolvedUrl).host + ":50111/live/stream", resolvedUrl)
                    } catch (e: Exception) {
                        null
                    }
                } else null

                var playEndpoint: Pair<Int, String>? = null
                if (streamEndpoint != null) {
                    val (publicUrl, realChannelUrl) = streamEndpoint
                    val urlHost = try { URL(realChannelUrl).host } catch (e: Exception) { null }
                    if (urlHost != null) {
                        var realUrlHost: String = urlHost
                        // Resolve the host through DNS over HTTPS, keeping the plain host on failure
                        try {
                            // A 10 MiB OkHttp cache in cacheDir backs the lookup client and is
                            // closed after this single lookup.
                            val cache = Cache(File(SboxApplication.appContext.cacheDir, "okhttpcache"), 10485760L)
                            val bootstrapClient = OkHttpClient.Builder().cache(cache).build()
                            // The setting prefs_doh_url, when given, stands for the resolver's address.
                            val dohUrl = PreferenceManager.getDefaultSharedPreferences(SboxApplication.appContext)
                                .getString("prefs_doh_url", "https://1.1.1.1/dns-query")!!
                            val dns = DnsOverHttps.Builder()
                                .client(bootstrapClient)
                                .url(dohUrl.toHttpUrl())
                                .bootstrapDnsHosts(ArrayList())
                                .build()
                            val addresses = try {
                                dns.lookup(realUrlHost)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                emptyList()
                            }
                            cache.close()
                            // Only the first address is used. When there is none, the host name
                            // stays.
                            val address = addresses.getOrNull(0)
                            if (address != null) {
                                realUrlHost = address.hostAddress ?: realUrlHost
                            }
                        } catch (e: Exception) {}
                        val playUrl = Uri.parse(realChannelUrl).buildUpon().apply {
                            scheme("https")
                            encodedAuthority("$realUrlHost:8889")
                        }.build().toString()
                        playEndpoint = Pair(0, playUrl.replace("/live/play", ""))
                    }
                }

                val playUrl = playEndpoint?.second
                // On failure the same URL is retried every 5 s, unless a new URL was posted in the
                // meantime.
                if (playUrl == null) {
                    statusMessage = "Resolving fail"
                    delay(5000)
                    if (pendingUrl.get() != null) break
                    continue
                }

                statusMessage = "Connecting..."
                val lastStatTime = AtomicLong()
                lastStatTime.set(SystemClock.uptimeMillis())
                FFmpegKitConfig.setLogLevel(Level.AV_LOG_QUIET)
                // The output folder is emptied before ffmpeg writes to it.
                clearHlsCache()

                val hlsDir = "${SboxApplication.appContext.filesDir.absolutePath}/securex" + "/stream/hls"
                val cookie = CookieStore.getCookie()
                // -re reads the input at its native rate. Streams are copied without re-encoding
                // into 10 s segments, with a 5-entry playlist that deletes old segments. The
                // cookie and user agent are sent as request headers, and rw_timeout is in
                // microseconds, which makes it 20 s.
                val ffmpegCommand = arrayOf(
                    "-re",
                    "-headers", "Cookie: $cookie;\r\nUser-Agent: ${SboxHttpClient.factory.instance.userAgent}\r\n",
                    "-i", playUrl,
                    "-timeout", "20",
                    "-rw_timeout", "20000000",
                    "-codec", "copy",
                    "-f", "hls",
                    "-hls_time", "10",
                    "-hls_list_size", "5",
                    "-hls_flags", "delete_segments",
                    "-hls_segment_filename", "$hlsDir/1_%d.ts",
                    "$hlsDir/1_.m3u8"
                )
                // The completion callback sets finished. The statistics callback marks output as
                // started and refreshes lastStatTime, which the stall check reads.
                val session = FFmpegKit.executeWithArgumentsAsync(
                    ffmpegCommand,
                    { finished = true },
                    { },
                    {
                        started.set(true)
                        lastStatTime.set(SystemClock.uptimeMillis())
                    }
                )

                // Mark the peer ready after ~10s of output; stop ffmpeg when a new URL arrives or output stalls
                var readyTicks = 0
                var tick = 0
                while (running.get() && !finished) {
                    delay(100)
                    if (pendingUrl.get() == null) {
                        if (!peerReady.get() && started.get()) {
                            // readyTicks counts only passes after output began, so 100 passes of
                            // 100 ms give the 10 s. Readiness is then pushed to the local channels
                            // and reported once.
                            if (readyTicks >= 100) {
                                peerReady.set(true)
                                LocalChannelUpdate.update(GoblinManager.getInstance())
                                buildPeerReport()
                            }
                            readyTicks++
                        }
                        // Because of tick++, stalls are checked on every tenth pass, and the run
                        // is cancelled only when no statistics have arrived for 30 s. A posted
                        // pendingUrl skips this whole block and cancels the run at once.
                        if (tick++ % 10 != 0 || SystemClock.uptimeMillis() - lastStatTime.get() < 30_000L) continue
                    }
                    FFmpegKit.cancel(session.sessionId)
                    break
                }

                // After any exit the HLS folder is reset. If the peer had been ready, the loss of
                // readiness is reported right away.
                clearHlsCache()
                if (peerReady.get()) {
                    peerReady.set(false)
                    buildPeerReport()
                }
                // A newly posted URL leaves the retry loop so that the outer loop takes it.
                // Otherwise the same URL is retried after 5 s.
                if (pendingUrl.get() != null) break
                delay(5000)
            }
        }
    }

    /**
     * Holds at most one pending restart, because a new schedule cancels the previous one. The
     * restart runs stop, which blocks until the main job ends, then waits delayMs and calls start
     * with the same args.
     */
    class SecureViewModel : ViewModel() {
        var job: Job? = null
        fun scheduleRestart(delayMs: Long, args: Map<String, Any>) {
            job?.cancel()
            job = viewModelScope.launch(Dispatchers.IO) {
                stop()
                delay(delayMs)
                start(args)
            }
        }
    }
}
