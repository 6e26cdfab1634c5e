/*
 * Plays a single item, a playlist or live TV channels in a full-screen ExoPlayer, and handles
 * remote keys, debug statistics and watch-progress saving. onCreate picks a mode from the intent
 * extras and calls startPlayback, which records the contents and hands them to a coroutine run by
 * JobHolder. When prepareAndPlay is called, it rebuilds the player through initializePlayer and
 * gives it the source from buildMediaSource, which picks a network stack by URL scheme (peer,
 * loopback, rnet, http3 or plain HTTP). Player callbacks and PlaylistManager callbacks then decide
 * whether to retry, advance, show an error or close, steered by the flags liveMode,
 * isLiveChannelMode, isPlaylistMode and buffering. onStop releases the player and the P2P source,
 * and onStart rebuilds them.
 */
package app.sbox.leanback.catchontv

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.ext.cronet.CronetDataSource
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.extractor.ts.TsExtractor
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.DebugTextViewHelper
import com.google.android.exoplayer2.util.MimeTypes
import com.synedor.goblin.GoblinHooks
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter
import com.synedor.leanback.exoplayer.ui.SboxPlayerView
import com.synedor.leanback.utils.SboxNative
import search.AlertDialogFragment
import search.PinCodeDialogFragment
import epg.EpgGuide
import app.goblin.raknet.P2pDataSource
import app.goblin.raknet.LoopbackDataSource
import app.goblin.raknet.GoblinRaknetDataSource
import j2.PeerStatusRunnable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import app.livetv.guide.LiveChannelFragment
import app.livetv.guide.LiveControlFragment
import app.channels.ChannelList
import app.channels.GoblinManager
import app.channels.ContentsManager
import app.channels.PlayDataManager
import app.channels.PlaylistManager
import app.channels.ProgramDataManager
import meter.ThroughputMeter
import http.SboxHttpClient
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.chromium.net.ExperimentalCronetEngine
import org.json.JSONException
import org.json.JSONObject
import app.npt.Secure5Service
import credentials.ClientCertificate
import credentials.CookieStore
import storage.MediaCache
import appinfo.AppInfo
import j2.PlayerBackExitRunnable
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.max

class PlayerActivity : FragmentActivity(), Player.EventListener, PlaylistManager.Listener {

    /**
     * Set in onCreate and used with !! everywhere after, so every method here assumes onCreate has
     * run.
     */
    var playerView: SboxPlayerView? = null
    /**
     * Null between releases: onStop, onDestroy and the final back press release it and set it to
     * null, and initializePlayer replaces it with a fresh instance.
     */
    var exoPlayer: SimpleExoPlayer? = null
    /**
     * The contents now playing, replaced by startPlayback; buildMediaSource takes its label from
     * here rather than from its argument, and reportWatchProgress, onPlayerError and
     * restartPlayContents all read it.
     */
    private var playContents: JSONObject? = null
    private lateinit var mBusyView: FrameLayout
    private lateinit var mDebugView: ViewGroup
    private lateinit var mDebugTextView1: TextView
    private lateinit var mDebugTextView2: TextView
    lateinit var mDebugTextView3: TextView
    private lateinit var mDebugTextView4: TextView
    private lateinit var mDebugServerTextView: TextView
    private var debugOverlay: DebugTextViewHelper? = null
    private lateinit var errCodeView: TextView
    /**
     * The layout color of mDebugTextView3, captured in onCreate; the non-P2P stats branch paints
     * that view green, so the loopback and rnet branches restore this color.
     */
    private var debugTextColor: Int = 0
    /**
     * Counts entries into STATE_BUFFERING after the first READY of the current item; startPlayback
     * resets it and the stats line shows it.
     */
    private var bufferingCount: Int = 0
    @JvmField var liveChannelFragment: LiveChannelFragment? = null
    @JvmField var liveControlFragment: LiveControlFragment? = null
    lateinit var mBackExitView: View
    var epgFragment: EpgGuide? = null
    private var goblinDataSource: P2pDataSource? = null
    // The Cronet engine of the last peer or http3 stream, shut down when the next is built and at destroy.
    private var lastCronetEngine: ExperimentalCronetEngine? = null

    /**
     * True when items come from PlaylistManager; decides whether the end of an item closes the
     * screen or moves on.
     */
    var isPlaylistMode = false
    /**
     * True once the screen shows live channels with the EPG and channel fragments; key handling,
     * errors and stream ends then act on the channel.
     */
    private var isLiveChannelMode = false
    /**
     * Live contents loop (REPEAT_MODE_ALL), get a shorter start buffer, and ignore the play/pause
     * and skip keys.
     */
    private var liveMode = false
    /**
     * Set true when the player first reaches STATE_READY for the current item, and cleared by
     * startPlayback and by errors, so it marks that playback actually started.
     */
    private var buffering = false
    // Set when onStop released the player, so that onStart plays the contents again.
    private var releasedOnStop = false
    @JvmField var backPressedOnce = false
    // The ordinal of the last GoblinEvent the peer source reported (PeerStatusRunnable), sent as "ft"
    // with the next peer channel request; a new media source resets it.
    @JvmField
    var lastPeerEvent = 0
    /**
     * Flipped by a hidden digit sequence, which then replays the current contents.
     */
    var useRnet3 = false
    /**
     * Running mean of the loss percentages, lossSum divided by lossSamples; samples of 10 and 30
     * give 40 / 2 = 20.
     */
    private var totalLoss = 0.0
    private var lossSum = 0.0
    /**
     * Largest single loss percentage seen; the loss fields are zeroed only in the stats branch
     * that has no P2P source and no average rate.
     */
    private var maxLoss = 0.0
    private var lossSamples = 0.0
    /**
     * Number of one-second samples whose loss reached 50 percent or more.
     */
    private var overLossCount = 0L
    /**
     * Byte figures for the non-P2P stats line, divided by 1024 for KB/s; buildMediaSource and
     * startPlayback zero them for each new source.
     */
    var receivedBytes = 0L
    var averageBytes = 0.0

    /**
     * One holder per activity, so a new playback request cancels the job of the request before it.
     */
    private val jobHolder = JobHolder()
    /**
     * Digits typed on the number keys; cleared by any other key, by a match, or after four digits
     * without a match.
     */
    private var keyBuffer: String = ""
    /**
     * Peer status shown above the rate figures in the stats view; the rnet branch sets it to the
     * resolving message.
     */
    @JvmField var statusText: String = ""
    /**
     * Tolerates extra keys in decoded JSON.
     */
    @JvmField val json = Json { ignoreUnknownKeys = true }
    /**
     * Drives the once-a-second stats refresh on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Start-up report for the peer path: buildMediaSource stores the start time, and the first
     * READY turns it into a log entry and empties it, so each item is reported once.
     */
    var playReportLogInfo = JSONObject()
    /**
     * Last player or load error text from the analytics listener; statsUpdater shows it in
     * mDebugTextView4 while it is non-empty, and startPlayback clears it.
     */
    private var analyticsError: String = ""
    /**
     * Numeric code taken from the last load error message by extractErrorCode.
     */
    private var errorCode: String = ""

    /**
     * Counts bytes for both the Cronet and the OkHttp factories built in buildMediaSource; only
     * onBytesTransferred does work, passing each chunk size to the meter.
     */
    private val bandwidthListener = object : TransferListener {
        private val meter = ThroughputMeter(ThroughputListener(this@PlayerActivity))

        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        }

        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        }

        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            meter.add(bytesTransferred.toLong())
        }

        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        }
    }

    /**
     * Lets other classes refresh the stats views at once instead of waiting for the next tick.
     */
    fun updateStats() = statsUpdater.updateStats()

    /**
     * Posted in onStart and removed in onStop, so it rewrites the debug views once a second only
     * while the screen is started.
     */
    private val statsUpdater = object : Runnable {
        fun updateStats() {
            // Read once into a local, since other methods may set the field to null between ticks.
            val source = goblinDataSource
            if (source != null) {
                val stats = source.statistics
                // Rates arrive in bytes per second, and dividing by 1024 gives KB/s; 262144 shows
                // as 256.00.
                val rxRate = stats.bps / 1024.0
                val avgRate = stats.avgBps / 1024.0
                maxLoss = max(maxLoss, stats.loss)
                lossSamples += 1.0
                if (lossSamples == Double.MAX_VALUE) {
                    lossSamples = 1.0
                    totalLoss = 0.0
                    lossSum = 0.0
                }
                // Each tick adds one sample, so totalLoss is the mean loss over all ticks since
                // the last reset.
                lossSum += stats.loss
                totalLoss = lossSum / lossSamples
                if (stats.loss >= 50.0) {
                    overLossCount += 1L
                }
                val text = "Rx: " + String.format("%.2f", rxRate) +
                    " (avg: " + String.format("%.2f", avgRate) +
                    ") KB/s, loss=" + String.format("%.2f", stats.loss) +
                    "%, totalLoss=" + String.format("%.2f", totalLoss) +
                    "%, maxLoss=" + String.format("%.2f", maxLoss) +
                    "%, overLossCnt = " + overLossCount
                // With a status text set, the rate figures appear in brackets on the line below
                // it.
                mDebugTextView3.text = if (statusText.isNotEmpty()) "$statusText\n($text)" else text
            } else {
                // Without a P2P source, the line comes from receivedBytes, averageBytes and the
                // player's buffered percentage; while averageBytes is zero nothing is shown and
                // the loss statistics are reset instead.
                val average = averageBytes
                if (average != 0.0) {
                    val rxRate = receivedBytes / 1024.0
                    val text = "Rx: " + String.format("%.2f", rxRate) +
                        " (avg: " + String.format("%.2f", average / 1024.0) + ") KB/s"
                    val prefix = if (statusText.isNotEmpty()) {
                        "$statusText\n($text)\nBuffering: "
                    } else {
                        "$text\nBuffering: "
                    }
                    // With no player, Kotlin string concatenation prints the buffered percentage
                    // as "null".
                    mDebugTextView3.text = prefix + exoPlayer?.bufferedPercentage + "%, Buffering count: " + bufferingCount
                    mDebugTextView3.setTextColor(Color.GREEN)
                    mDebugTextView3.visibility = View.VISIBLE
                } else {
                    totalLoss = 0.0
                    lossSum = 0.0
                    lossSamples = 0.0
                    maxLoss = 0.0
                    overLossCount = 0L
                }
            }

            // The error line is shown only while the text is non-empty; startPlayback clears it
            // for the next item.
            if (analyticsError.isNotEmpty()) {
                mDebugTextView4.text = analyticsError
                mDebugTextView4.visibility = View.VISIBLE
            } else {
                mDebugTextView4.text = ""
                mDebugTextView4.visibility = View.GONE
            }

            // The server line appears only while the service state reports ready; otherwise it is
            // hidden.
            val serverStatus = Secure5Service.getServiceState().takeIf { it.ready }
            if (serverStatus == null) {
                mDebugServerTextView.visibility = View.GONE
            } else {
                mDebugServerTextView.visibility = View.VISIBLE
                var channelName = " "
                // A channel without a readable name leaves a single space in the text.
                try {
                    channelName = "[ " + serverStatus.channel.getString("name") + " ] "
                } catch (e: Exception) {
                }
                mDebugServerTextView.text =
                    "Serving " + channelName + "channel> peers: " + serverStatus.numberOfConnections + "\n" + serverStatus.ffmpegLog
            }
        }

        // Reposts itself every 1000 ms; the removeCallbacks in onStop ends the loop.
        override fun run() {
            updateStats()
            mainHandler.postDelayed(this, 1000)
        }
    }

    /** The peer a goblin source reports on, shown in the status text as "name at address". */
    open class PeerLabel {
        @JvmField var name = ""
        @JvmField var address = ""
    }

    /**
     * Listens to the current P2P source; the rnet branch clears its name and address fields before
     * each new source.
     */
    private val goblinListener = object : PeerLabel(), P2pDataSource.DataSourceListener {

        override fun onEvent(event: GoblinHooks.GoblinEvent, message: String?) {
            // Loopback sources produce no peer status updates.
            if (goblinDataSource is LoopbackDataSource) {
                return
            }
            // The status update is posted to the UI thread; a null message becomes an empty
            // string.
            runOnUiThread(PeerStatusRunnable(this@PlayerActivity, message ?: "", this, event))
        }
    }

    /**
     * No-op callback given to EpgGuide when it is built and shown.
     */
    private val epgCallback = Runnable { }

    /**
     * Chooses one of three modes from the intent: "isLive" for live channels, "usePlayList" for
     * PlaylistManager's current list, or a single item from the "contents" JSON extra; each mode
     * returns once playback has been requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each player screen starts with an empty program cache.
        ProgramDataManager.getInstance().programCache = JSONObject()
        setContentView(R.layout.player_activity)

        // Global reference other classes use to reach this screen; the final back press clears it.
        SboxApplication.playerActivity = this

        val userAgentCall = JSONObject()
        userAgentCall.put("function", "http.getUserAgent")
        SboxNative.getInstance().sboxJniCall(userAgentCall.toString())

        playerView = findViewById(R.id.playerView)
        mBusyView = findViewById(R.id.player_busy_frame)
        mBackExitView = findViewById(R.id.backPressKeyView)
        mDebugView = findViewById(R.id.debug_view)
        mDebugTextView1 = findViewById(R.id.debug_text_view)
        mDebugTextView2 = findViewById(R.id.debug_text_view2)
        mDebugTextView3 = findViewById(R.id.debug_text_view3)
        mDebugTextView4 = findViewById(R.id.debug_text_view4)
        mDebugServerTextView = findViewById(R.id.server_text_view)
        errCodeView = findViewById(R.id.errCodeView)
        errCodeView.visibility = View.GONE

        // Saved so the stats view can go back to its layout color after being painted green.
        debugTextColor = mDebugTextView3.currentTextColor

        // The debug overlay shows only when the saved config has showDebugView set to true; a
        // missing key leaves it hidden.
        val debugViewSettings = ContentsManager.getInstance().appConfig
        var showDebugView = false
        try {
            showDebugView = debugViewSettings.getBoolean("showDebugView")
        } catch (e: Exception) {
        }
        mDebugView.visibility = if (showDebugView) View.VISIBLE else View.GONE

        backPressedOnce = false
        mBackExitView.visibility = View.GONE

        // White text with a black outline on transparent backgrounds keeps subtitles readable over
        // any picture.
        val subtitleView = playerView!!.subtitleView
        subtitleView!!.setStyle(
            CaptionStyleCompat(
                Color.WHITE,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK,
                null
            )
        )
        playerView!!.setShowBuffering(1)
        // Next and previous stay hidden unless the playlist branch below finds more than one item,
        // and the controller does not pop up on its own.
        playerView!!.setShowNextButton(false)
        playerView!!.setShowPreviousButton(false)
        playerView!!.setControllerAutoShow(false)

        epgFragment = null

        // Live mode: builds the EPG, points PlaylistManager at this screen with an empty list, and
        // plays the "chId" channel or, with no id, the first channel.
        if (intent.getBooleanExtra("isLive", false)) {
            epgFragment = EpgGuide(this, null, epgCallback)
            isPlaylistMode = true
            isLiveChannelMode = true
            liveMode = true
            val playlistManager = PlaylistManager.getInstance()
            playlistManager.listener = this
            playlistManager.clear()
            var channel = JSONObject()
            val chId = intent.getStringExtra("chId")
            var defaultPlay: Boolean
            // If the lookup throws, channel stays an empty object and is still passed to
            // startPlayback.
            try {
                if (chId == null || chId.isEmpty()) {
                    channel = ChannelList.getInstance().getFirstChannel()
                    defaultPlay = true
                } else {
                    channel = ChannelList.getInstance().channelsById.getJSONObject(chId)
                    defaultPlay = false
                }
            } catch (e: Exception) {
                defaultPlay = false
            }

            // Playback is requested before the control and channel fragments are added; their
            // transactions commit asynchronously after this method.
            startPlayback(channel, true)

            if (intent.getBooleanExtra("isShowEpg", false)) {
                epgFragment!!.show(epgCallback)
            }

            // Both fragments must exist before key or back handling runs in live channel mode,
            // since those paths use them with !!.
            liveControlFragment = LiveControlFragment()
            supportFragmentManager.beginTransaction().add(R.id.liveControlView, liveControlFragment!!).commit()

            liveChannelFragment = LiveChannelFragment()
            supportFragmentManager.beginTransaction().add(R.id.playerFrameView, liveChannelFragment!!).commit()

            // Posted 100 ms later, after the fragment transaction committed above has had a chance
            // to run.
            if (defaultPlay) {
                try {
                    // No channel was requested, so offer the channel list
                    Handler().postDelayed({ liveChannelFragment?.showChannelList(true, false) }, 100)
                } catch (e: Exception) {
                }
            }
            return
        }

        // Playlist mode: PlaylistManager already holds the list and starts the current item,
        // reaching this screen through the Listener methods below.
        if (intent.getBooleanExtra("usePlayList", false)) {
            isPlaylistMode = true
            try {
                val mediaList = PlaylistManager.getInstance().playList
                if (mediaList!!.length() > 1) {
                    playerView!!.setShowNextButton(true)
                    playerView!!.setShowPreviousButton(true)
                }
            } catch (e: Exception) {
            }
            val playlistManager = PlaylistManager.getInstance()
            playlistManager.listener = this
            playlistManager.play()
            return
        }

        // Single-item mode: detaches this screen from PlaylistManager and empties it, so no
        // earlier list answers playlist callbacks.
        isPlaylistMode = false
        val playlistManager = PlaylistManager.getInstance()
        playlistManager.listener = null
        playlistManager.clear()

        val playContentsStr = intent.getStringExtra("contents")
        try {
            playContents = JSONObject(playContentsStr)
            val type: String? = try {
                if (!playContents!!.isNull("type")) playContents!!.getString("type") else null
            } catch (e: Exception) {
                null
            }

            // Contents without a type are played as they are. These types are looped through the
            // playlist manager in live mode.
            if (type == "webcast" || type == "19Itv" || type == "event" || type == "cocoaEvt") {
                isPlaylistMode = true
                liveMode = true
                playlistManager.listener = this
                playlistManager.setContent(playContents!!)
            }
            // A malformed "contents" extra throws here and leaves the screen without playback.
            startPlayback(playContents!!, true)
        } catch (e: Exception) {
        }
    }

    /**
     * Restores what onStop tore down: keeps the screen on, registers with ContentsManager in live
     * channel mode, restarts the stats loop and, if onStop released the player, replays
     * playContents.
     */
    override fun onStart() {
        super.onStart()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (isLiveChannelMode) {
            ContentsManager.getInstance().observers.add(this)
        }
        liveControlFragment?.showOverlay()
        mainHandler.post(statsUpdater)
        if (releasedOnStop) {
            releasedOnStop = false
            restartPlayContents()
        }
    }

    /**
     * Saves watch progress before clearing the items, since reportWatchProgress reads the player's
     * position and duration; then releases the player and closes the P2P source so nothing plays
     * or downloads while the screen is hidden.
     */
    override fun onStop() {
        ContentsManager.getInstance().observers.remove(this)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mainHandler.removeCallbacks(statsUpdater)

        try {
            // debugOverlay may already be null; the resulting exception is caught and ignored,
            // here and in the other teardown paths.
            debugOverlay!!.stop()
            debugOverlay = null
        } catch (e: Exception) {
        }

        if (exoPlayer != null) {
            exoPlayer!!.removeListener(this)
            reportWatchProgress()
            exoPlayer!!.clearMediaItems()
            exoPlayer!!.stop()
            exoPlayer!!.release()
            exoPlayer = null
            // Tells onStart that it must rebuild the player.
            releasedOnStop = true
        }

        try {
            if (goblinDataSource != null) {
                goblinDataSource?.removeListener(goblinListener)
                goblinDataSource?.close()
                goblinDataSource = null
            }
        } catch (e: Exception) {
        }

        super.onStop()
    }

    /**
     * Like onStop, but releases rather than closes the P2P source, shuts down the last Cronet
     * engine, and empties the pending contents in ContentsManager.
     */
    override fun onDestroy() {
        ContentsManager.getInstance().pendingContents = JSONObject()

        try {
            debugOverlay!!.stop()
            debugOverlay = null
        } catch (e: Exception) {
        }

        if (exoPlayer != null) {
            exoPlayer!!.removeListener(this)
            reportWatchProgress()
            exoPlayer!!.clearMediaItems()
            exoPlayer!!.stop()
            exoPlayer!!.release()
            exoPlayer = null
        }
        // Errors from shutting the engine down are ignored so the rest of the teardown still runs.
        try { lastCronetEngine?.shutdown() } catch (e: Exception) {}

        try {
            if (goblinDataSource != null) {
                goblinDataSource!!.removeListener(goblinListener)
                goblinDataSource?.release()
                goblinDataSource = null
            }
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

    /**
     * Handles remote keys on both press and release. In live channel mode the keys act here only
     * while no channel list, EPG or control overlay is open; otherwise they pass to super and the
     * open fragment. Presses: MENU is swallowed, BOOKMARK and DPAD_CENTER open the channel list,
     * arrows are swallowed. Releases: INFO and arrows show the control overlay, MENU and GUIDE
     * open the EPG, and digits feed keyBuffer.
     */
    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // A null event fails here at once.
        event!!
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Outside live channel mode MENU toggles the player controller and then still passes
            // on to super.
            if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                if (isLiveChannelMode) {
                    if (!liveChannelFragment!!.isShowing() && !epgFragment!!.isVisible() && !liveControlFragment!!.isOverlayVisible()) {
                        return true
                    }
                } else {
                    if (playerView!!.isControllerVisible()) {
                        playerView!!.hideController()
                    } else {
                        playerView!!.showController()
                    }
                }
            } else if (event.keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                // showChannelList gets true as its second argument here and false for DPAD_CENTER.
                if (event.keyCode == KeyEvent.KEYCODE_BOOKMARK) {
                    if (isLiveChannelMode) {
                        if (!liveChannelFragment!!.isShowing() && !epgFragment!!.isVisible() && !liveControlFragment!!.isOverlayVisible()) {
                            liveChannelFragment!!.showChannelList(true, true)
                            return true
                        }
                    }
                } else if (event.keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                    && event.keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                    && event.keyCode != KeyEvent.KEYCODE_DPAD_UP
                    && event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                ) {
                    // Play and pause keys reach the player view only outside live mode and are
                    // always consumed, so live streams cannot be paused.
                    if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                        || event.keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                    ) {
                        if (!liveMode) {
                            playerView!!.dispatchKeyEvent(event)
                        }
                        return true
                    }
                    // Skip keys reach the player view 100 ms later, and only outside live mode.
                    if (event.keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                        || event.keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD
                        || event.keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        || event.keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
                    ) {
                        if (!liveMode) {
                            Handler().postDelayed({ playerView!!.dispatchKeyEvent(event) }, 100)
                        }
                        return true
                    }
                } else if (isLiveChannelMode) {
                    // Arrow presses are swallowed while nothing is open; their release shows the
                    // control overlay.
                    if (!liveChannelFragment!!.isShowing() && !epgFragment!!.isVisible() && !liveControlFragment!!.isOverlayVisible()) {
                        return true
                    }
                }
            } else if (isLiveChannelMode) {
                if (!liveChannelFragment!!.isShowing() && !epgFragment!!.isVisible() && !liveControlFragment!!.isOverlayVisible()) {
                    liveChannelFragment!!.showChannelList(true, false)
                    return true
                }
            } else {
                // Outside live channel mode, the center key shows the controller and then also
                // reaches it through super.
                if (!playerView!!.isControllerVisible()) {
                    playerView!!.showController()
                }
            }
        } else if (event.action == KeyEvent.ACTION_UP) {
            // MENU and GUIDE releases go to the last branch, which opens the EPG in live channel
            // mode.
            if (event.keyCode != KeyEvent.KEYCODE_MENU && event.keyCode != KeyEvent.KEYCODE_GUIDE) {
                if (event.keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                    && event.keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                    && event.keyCode != KeyEvent.KEYCODE_DPAD_UP
                    && event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                ) {
                    if (event.keyCode == KeyEvent.KEYCODE_INFO) {
                        keyBuffer = ""
                        if (isLiveChannelMode) {
                            if (!liveChannelFragment!!.isShowing() && !epgFragment!!.isVisible() && !liveControlFragment!!.isOverlayVisible()) {
                                liveControlFragment!!.showOverlay()
                                return true
                            }
                        }
                    } else if (event.keyCode >= KeyEvent.KEYCODE_0 && event.keyCode <= KeyEvent.KEYCODE_9) {
                        // Hidden debug codes typed on the number keys
                        val digit = event.keyCode - 7
                        // The digit is keyCode minus 7, because KEYCODE_0 is 7 and the digit codes
                        // follow in order; KEYCODE_5, code 12, appends "5".
                        keyBuffer += digit
                        // This toggles the debug overlay and saves the choice in the settings, so
                        // it also applies to later player screens through the check in onCreate.
                        if (keyBuffer == "2463") {
                            keyBuffer = ""
                            val contentsManager = ContentsManager.getInstance()
                            val debugViewSettings = contentsManager.appConfig
                            var isDebugMode = false
                            try {
                                isDebugMode = debugViewSettings.getBoolean("showDebugView")
                            } catch (e: Exception) {
                            }
                            val showDebug = !isDebugMode
                            contentsManager.appConfig.put("showDebugView", showDebug)
                            contentsManager.saveConfig()
                            mDebugView.visibility = if (showDebug) View.VISIBLE else View.GONE
                        } else if (keyBuffer == "3687") {
                            keyBuffer = ""
                            val goblinManager = GoblinManager.getInstance()
                            goblinManager.forceP2P = !goblinManager.forceP2P
                            val status = if (goblinManager.forceP2P) "Disable Force P2P Mode" else "Enable Force P2P Mode"
                            Toast.makeText(applicationContext, status, Toast.LENGTH_SHORT).show()
                            restartPlayContents()
                        } else if (keyBuffer == "1489") {
                            keyBuffer = ""
                            useRnet3 = !useRnet3
                            val status = if (useRnet3) "Disable Rnet3" else "Enable Rnet3"
                            Toast.makeText(applicationContext, status, Toast.LENGTH_SHORT).show()
                            restartPlayContents()
                        } else if (keyBuffer.length >= 4) {
                            keyBuffer = ""
                        }
                    } else {
                        keyBuffer = ""
                    }
                } else {
                    keyBuffer = ""
                    if (isLiveChannelMode) {
                        if (!liveChannelFragment!!.isShowing() && !epgFragment!!.isVisible() && !liveControlFragment!!.isOverlayVisible()) {
                            liveControlFragment!!.showOverlay()
                            return true
                        }
                    }
                }
            } else {
                keyBuffer = ""
                if (isLiveChannelMode) {
                    // The try covers an EPG that is null or not yet usable; the key then goes on
                    // to super.
                    try {
                        if (!liveChannelFragment!!.isShowing() && !epgFragment!!.isVisible() && !liveControlFragment!!.isOverlayVisible()) {
                            epgFragment!!.show(epgCallback)
                            return true
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Closes the topmost layer first: EPG, then channel list, then control overlay, then player
     * controller. Outside live channel mode those fragments are null, so the exception is caught
     * and the check moves on to the controller.
     */
    override fun onBackPressed() {
        try {
            if (epgFragment!!.isVisible()) {
                epgFragment!!.hide()
                return
            }
            if (liveChannelFragment!!.isShowing()) {
                liveChannelFragment!!.hide()
                return
            }
            if (liveControlFragment!!.isOverlayVisible()) {
                liveControlFragment!!.hideOverlay()
                return
            }
        } catch (e: Exception) {
        }

        if (playerView!!.isControllerVisible()) {
            playerView!!.hideController()
            return
        }

        // The first press only shows the exit hint and posts PlayerBackExitRunnable to run 3000 ms
        // later; a press while backPressedOnce is still true leaves the screen.
        if (!backPressedOnce) {
            backPressedOnce = true
            mBackExitView.visibility = View.VISIBLE
            Handler().postDelayed(PlayerBackExitRunnable(this, 0), 3000)
            return
        }

        // Progress is saved before the player is released, while its position can still be read.
        reportWatchProgress()
        buffering = false
        liveMode = false
        isPlaylistMode = false
        jobHolder.cancelJob()

        try {
            if (goblinDataSource != null) {
                goblinDataSource!!.removeListener(goblinListener)
                goblinDataSource?.close()
                goblinDataSource = null
            }
        } catch (e: Exception) {
        }

        try {
            debugOverlay!!.stop()
            debugOverlay = null
        } catch (e: Exception) {
        }

        if (exoPlayer != null) {
            exoPlayer!!.removeListener(this)
            exoPlayer!!.clearMediaItems()
            exoPlayer!!.stop()
            exoPlayer!!.release()
            exoPlayer = null
        }

        // Clears the shared references, so other classes no longer see this screen or its channel
        // and contents.
        SboxApplication.playerActivity = null
        ChannelList.getInstance().selectedChannel = JSONObject()
        ContentsManager.getInstance().eventTimer.playContent = null
        super.onBackPressed()
    }

    /**
     * Entry point for every playback request. When ContentsManager's lastSyncTime is earlier than
     * now it shows the expiry message and plays nothing. Otherwise it resets the per-item counters
     * and errors, records contents as the current, pending and timed contents, and starts a new
     * playback job that cancels the previous one; shouldRestartPlayer and peerUrl go to that job
     * unchanged.
     */
    fun startPlayback(
        contents: JSONObject,
        shouldRestartPlayer: Boolean = true,
        peerUrl: String = "",
    ) {
        if (ContentsManager.getInstance().lastSyncTime < Date().time) {
            val dialogFragment = AlertDialogFragment(
                this,
                AppInfo.getAppNameResId(),
                R.string.msg_expiry_date_pop,
                AppInfo.getAppIconResId()
            )
            dialogFragment.addButton(R.string.ok) { _, _ -> }
            // Shown after 100 ms through the fragment manager; the method returns without touching
            // the player.
            Handler().postDelayed({ dialogFragment.show(supportFragmentManager) }, 100)
            return
        }

        var isSameContents = false
        try {
            // Ids are compared with the previous contents; a missing id or no previous contents
            // counts as different.
            isSameContents = contents.getString("id") == playContents!!.getString("id")
        } catch (e: Exception) {
        }

        // A replay of the same contents keeps an error code already on screen; otherwise the code
        // view is emptied and shown, and STATE_READY hides it.
        if (!isSameContents || errCodeView.visibility != View.VISIBLE) {
            errCodeView.text = ""
            errCodeView.visibility = View.VISIBLE
        }

        receivedBytes = 0L
        averageBytes = 0.0
        analyticsError = ""
        buffering = false
        bufferingCount = 0

        ContentsManager.getInstance().pendingContents = contents
        playContents = contents
        ContentsManager.getInstance().eventTimer.playContent = contents

        // launch uses Dispatchers.Main, which dispatches the body rather than running it at once,
        // so the lines below finish before the job body starts.
        jobHolder.launchPlayback(contents, shouldRestartPlayer, peerUrl)

        playerView!!.setContentsData(contents)
        if (isLiveChannelMode) {
            // In live channel mode the selected channel follows the contents; prepareAndPlay reads
            // it for the PIN check.
            ChannelList.getInstance().selectedChannel = contents
        }
    }

    /**
     * Puts contents on the player. With shouldRestartPlayer a new player is built first; otherwise
     * the existing one is reused, and exoPlayer must not be null. Live channel mode may ask for a
     * PIN before setting the source and does no resume seek; other modes hide the controller,
     * prepare and seek to the saved position.
     */
    fun prepareAndPlay(contents: JSONObject, shouldRestartPlayer: Boolean = true) {
        try {
            // The old items are cleared first; when there is no player yet the exception is
            // ignored.
            exoPlayer!!.clearMediaItems()
        } catch (e: Exception) {
        }

        if (shouldRestartPlayer) {
            initializePlayer()
            playerView!!.setCustomErrorMessage(null)
            playerView!!.setShutterBackgroundColor(Color.BLACK)
        }

        if (isLiveChannelMode) {
            try {
                val fragmentManager = supportFragmentManager
                // Sets the source and repeat mode only when access is granted; a refused PIN
                // leaves the player empty.
                val resultListener = PinCodeDialogFragment.PinListener { granted ->
                    if (granted) {
                        exoPlayer!!.setMediaSource(buildMediaSource(contents)!!, true)
                        exoPlayer!!.prepare()
                        exoPlayer!!.repeatMode = if (liveMode) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
                    }
                }
                val lastContents = ChannelList.getInstance().selectedChannel
                // A PIN is asked for only when the selected channel is locked and PinGate says a
                // PIN is still required.
                if (ContentsManager.getInstance().isLocked(lastContents) && PinCodeDialogFragment.PinGate.isPinRequired()) {
                    val pinCodeDialogFragment = PinCodeDialogFragment()
                    pinCodeDialogFragment.listener = resultListener
                    pinCodeDialogFragment.show(fragmentManager)
                    return
                }
                resultListener.onResult(true)
                return
            } catch (e: Exception) {
            }
        }

        // If anything in the live channel branch throws, execution falls through to this general
        // path.
        if (playerView!!.isControllerVisible()) {
            playerView!!.hideController()
        }

        val mediaSource = buildMediaSource(contents)
        // setMediaSource with true resets the position, so the seek below is the only way playback
        // resumes mid-item.
        exoPlayer!!.setMediaSource(mediaSource!!, true)
        exoPlayer!!.prepare()

        try {
            // Resumes from the saved position "p" unless it has reached 97 percent of the duration
            // "d", both in seconds; p=600 and d=1200 give 0.5 and a seek to 600000 ms, while d=0
            // gives infinity or NaN and no seek.
            val recentData = PlayDataManager.getInstance().getPlayInfo(playContents!!, false)
            if (recentData.getLong("p").toDouble() / recentData.getLong("d") < 0.97f) {
                exoPlayer!!.seekTo(recentData.getLong("p") * 1000L)
            }
        } catch (e: Exception) {
        }

        // Live contents loop; other contents stop at their end so STATE_ENDED fires.
        if (liveMode) {
            exoPlayer!!.repeatMode = Player.REPEAT_MODE_ALL
        } else {
            exoPlayer!!.repeatMode = Player.REPEAT_MODE_OFF
        }
    }

    fun buildMediaSource(contents: JSONObject): MediaSource? {
        val headerMap = HashMap<String, String>()
        var agent: String = SboxHttpClient.factory.getInstance().userAgent

        // The "url" field is used unless it is empty, and then "realUrl"; a missing "url" leaves
        // url null and the !! below throws out of this method.
        var url: String? = try {
            if (!contents.isNull("url")) contents.getString("url") else null
        } catch (e: Exception) {
            null
        }
        if (url!!.isEmpty()) {
            url = try {
                if (!contents.isNull("realUrl")) contents.getString("realUrl") else null
            } catch (e: Exception) {
                null
            }
        }

        // The label is read from playContents, not from the contents argument, falling back from
        // "label" to "name" to "title" and finally to "Unknown".
        val labelSource = playContents!!
        var resourceName: String = try {
            if (!labelSource.isNull("label")) labelSource.getString("label") else ""
        } catch (e: Exception) {
            ""
        }
        if (resourceName.isEmpty()) {
            val nameSource = playContents!!
            resourceName = try {
                if (!nameSource.isNull("name")) nameSource.getString("name") else ""
            } catch (e: Exception) {
                ""
            }
        }
        if (resourceName.isEmpty()) {
            val titleSource = playContents!!
            resourceName = try {
                if (!titleSource.isNull("title")) titleSource.getString("title") else "Unknown"
            } catch (e: Exception) {
                "Unknown"
            }
        }

        // The sender id prefix appears only in live channel mode or when it contains "(P2P)".
        if (!isLiveChannelMode && !GoblinManager.getInstance().senderId.contains("(P2P)")) {
            mDebugTextView2.text = ""
        } else {
            mDebugTextView2.text = GoblinManager.getInstance().senderId + " : "
        }
        mDebugTextView2.text = "${mDebugTextView2.text}$resourceName\n$url\n"

        // The previous P2P source is closed before any new one is made, with its listener removed
        // first, so only one is open at a time.
        try {
            if (goblinDataSource != null) {
                goblinDataSource!!.removeListener(goblinListener)
                goblinDataSource?.close()
                goblinDataSource = null
            }
        } catch (e: Exception) {
        }

        // Each new source starts with no peer event and zero byte counts.
        lastPeerEvent = 0
        receivedBytes = 0L
        averageBytes = 0.0

        if (url!!.startsWith("peer://")) {
            try {
                val internalPort = contents.getInt("internalPort")
                val hostName = contents.getString("hostName")
                val port = contents.getInt("port")
                val quicOptions = JSONObject()
                val quicSetting = JSONObject()
                quicSetting.put("internal_port", internalPort)
                quicOptions.put("QUIC", quicSetting)
                val cronetEngine = ExperimentalCronetEngine.Builder(this)
                    .addQuicHint(hostName, port, port)
                    .enableHttp2(false)
                    .enableQuic(true)
                    .setExperimentalOptions(quicOptions.toString())
                    .build()
                // Only the newest engine is kept; the one before is shut down here.
                try { lastCronetEngine?.shutdown() } catch (e: Exception) {}
                lastCronetEngine = cronetEngine
                // 10 s connect and 20 s read timeouts; the bandwidth listener counts every byte.
                val factory = CronetDataSource.Factory(cronetEngine, Executors.newCachedThreadPool())
                    .setTransferListener(bandwidthListener)
                    .setConnectionTimeoutMs(10000)
                    .setReadTimeoutMs(20000)
                    .setRequestPriority(4)
                // The TS reader accepts non-IDR keyframes, and CEA-608 captions are exposed even
                // when the playlist does not declare them.
                val extractorFactory = DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true)
                // Errors that are neither a Cronet open failure with reason 2002 nor ones the
                // default policy would exclude get the default retry delay. The rest log one error
                // entry if playback has not yet started, and return TIME_UNSET so the load is not
                // retried and the error reaches the player.
                val retryHandler = object : DefaultLoadErrorHandlingPolicy() {
                    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                        val exception = loadErrorInfo.exception
                        var isConnectionTimeout = false
                        try {
                            // Any other exception type fails the cast and leaves the flag false.
                            isConnectionTimeout = (exception as CronetDataSource.OpenException).reason == 2002
                        } catch (e: Exception) {
                        }
                        if (!isConnectionTimeout && getBlacklistDurationMsFor(loadErrorInfo) == C.TIME_UNSET) {
                            return super.getRetryDelayMsFor(loadErrorInfo)
                        }
                        if (!buffering) {
                            try {
                                playReportLogInfo = JSONObject()
                                val peerUrl = contents.getString("peerUrl")
                                val peerHost = peerUrl.replace("peer://", "").split("/")[0]
                                GoblinManager.getInstance().playLogModel.addErrorLog(
                                    contents.getString("id"),
                                    peerHost,
                                    2,
                                    loadErrorInfo.exception.message!!
                                )
                            } catch (e: Exception) {
                            }
                        }
                        // Give up on this peer instead of retrying
                        return C.TIME_UNSET
                    }
                }
                // Start time for the first-READY report in onPlayerStateChanged.
                playReportLogInfo.put("startMs", Date().time)
                val mediaUri = Uri.parse(url.replace("peer://", "https://"))
                // An m3u8 last path segment selects HLS; anything else plays as a progressive
                // stream.
                if (mediaUri.lastPathSegment != null) {
                    if (mediaUri.lastPathSegment!!.contains("m3u8")) {
                        return HlsMediaSource.Factory(factory)
                            .setExtractorFactory(extractorFactory)
                            .setLoadErrorHandlingPolicy(retryHandler)
                            .createMediaSource(
                                MediaItem.Builder().setUri(mediaUri).setMimeType(MimeTypes.APPLICATION_M3U8).build()
                            )
                    }
                }
                return ProgressiveMediaSource.Factory(factory)
                    .setContinueLoadingCheckIntervalBytes(32768)
                    .setLoadErrorHandlingPolicy(retryHandler)
                    .createMediaSource(mediaUri)
            } catch (e: Exception) {
            }
        } else if (url.startsWith("loopback://")) {
            try {
                // Loopback contents are read from LoopbackDataSource and parsed as MPEG-TS only,
                // and the stats view shows a connecting message in its layout color.
                val factory = LoopbackDataSource.LoopbackDataSourceFactory(this)
                goblinDataSource = factory.createDataSource() as P2pDataSource
                goblinDataSource!!.addListener(goblinListener)
                val extractorsFactory = ExtractorsFactory { arrayOf<Extractor>(TsExtractor()) }
                mDebugTextView3.text = "Connecting to NPTS..."
                mDebugTextView3.setTextColor(debugTextColor)
                mDebugTextView3.visibility = View.VISIBLE
                exoPlayer!!.repeatMode = Player.REPEAT_MODE_OFF
                return DefaultMediaSourceFactory(factory, extractorsFactory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
            } catch (e: Exception) {
            }
        } else if (url.startsWith("rnet://")) {
            mDebugTextView2.text = "(RNet) : $resourceName\n$url\n"

            // The rnet data source gets the URL and a fixed relay host and port, and the
            // listener's peer label is cleared so the status starts empty; unlike the peer branch,
            // errors here are not caught.
            val factory = GoblinRaknetDataSource.GoblinRaknetDataSourceFactory(this, url, "relay.example", 61113)
            goblinDataSource = factory.createDataSource() as P2pDataSource

            statusText = "Resolving URL..."
            mDebugTextView3.text = "Resolving URL..."
            mDebugTextView3.setTextColor(debugTextColor)
            mDebugTextView3.visibility = View.VISIBLE

            if (goblinDataSource != null) {
                goblinListener.name = ""
                goblinListener.address = ""
                goblinDataSource!!.addListener(goblinListener)
            }

            val extractorsFactory = ExtractorsFactory { arrayOf<Extractor>(TsExtractor()) }
            return DefaultMediaSourceFactory(factory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        } else if (url.startsWith("http3://")) {
            val displayUrl = url.replace("http3://", "rnet3://")
            mDebugTextView2.text = "(Rnet3) : $resourceName\n$displayUrl\n"

            val httpsUrl = url.replace("http3://", "https://")
            val parsedUrl = URL(httpsUrl)
            val quicOptions = JSONObject()
            try {
                quicOptions.put("HostResolverRules", contents.getJSONObject("param"))
            } catch (e: Exception) {
            }
            val cronetEngine = ExperimentalCronetEngine.Builder(this)
                .addQuicHint(parsedUrl.host, parsedUrl.port, parsedUrl.port)
                .enableHttp2(false)
                .enableQuic(true)
                .setExperimentalOptions(quicOptions.toString())
                .build()
            try { lastCronetEngine?.shutdown() } catch (e: Exception) {}
            lastCronetEngine = cronetEngine
            // Same setup as the peer branch but with a 20 s connect timeout and the default retry
            // policy.
            val factory = CronetDataSource.Factory(cronetEngine, Executors.newCachedThreadPool())
                .setTransferListener(bandwidthListener)
                .setConnectionTimeoutMs(20000)
                .setReadTimeoutMs(20000)
                .setRequestPriority(4)
            val extractorFactory = DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true)
            val uri = Uri.parse(httpsUrl)
            if (uri.lastPathSegment != null) {
                if (uri.lastPathSegment!!.contains("m3u8")) {
                    return HlsMediaSource.Factory(factory)
                        .setExtractorFactory(extractorFactory)
                        .createMediaSource(
                            MediaItem.Builder().setUri(uri).setMimeType(MimeTypes.APPLICATION_M3U8).build()
                        )
                }
            }
            return ProgressiveMediaSource.Factory(factory)
                .setContinueLoadingCheckIntervalBytes(32768)
                .createMediaSource(uri)
        }

        // The stats and error lines stay hidden until statsUpdater has something to show in them.
        mDebugTextView3.visibility = View.GONE
        mDebugTextView4.visibility = View.GONE

        val customHeaders: JSONObject? = try {
            if (!contents.isNull("headers")) contents.getJSONObject("headers") else null
        } catch (e: Exception) {
            null
        }

        // Headers come from the "headers" object and from "url|key=value&..." suffixes
        run parseHeaders@{
            // Entries of the headers object go into headerMap, except User-Agent, which replaces
            // agent; a bad entry ends all header parsing, so the "|" suffix is not read either.
            if (customHeaders != null) {
                try {
                    if (customHeaders.length() > 0) {
                        val headerKeys = customHeaders.keys()
                        while (headerKeys.hasNext()) {
                            val key = headerKeys.next()
                            if (key.lowercase(Locale.getDefault()) == "user-agent") {
                                agent = customHeaders.getString(key)
                                continue
                            }
                            headerMap[key] = customHeaders.getString(key)
                        }
                    }
                } catch (e: Exception) {
                    return@parseHeaders
                }
            }

            val urlSplit: List<String>
            try {
                urlSplit = url!!.split("|")
                if (urlSplit.size <= 1) {
                    return@parseHeaders
                }
                url = urlSplit[0]
            } catch (e: Exception) {
                return@parseHeaders
            }

            try {
                val headerSplit = urlSplit[1].split("&")
                for (i in headerSplit.indices) {
                    // Values may contain "=": the parts after the first are joined back, so
                    // "token=a=b" gives key "token" and value "a=b".
                    val keyValue = headerSplit[i].split("=")
                    val key = keyValue[0]
                    var value = ""
                    for (j in 1 until keyValue.size) {
                        if (value.isNotEmpty()) {
                            value += "="
                        }
                        value += keyValue[j]
                    }
                    // Values are URL-decoded, so "%2F" becomes "/" and "+" becomes a space; a
                    // User-Agent given here overrides one from the headers object.
                    val decodedValue = URLDecoder.decode(value)
                    if (key.lowercase(Locale.getDefault()) == "user-agent") {
                        agent = decodedValue
                    } else {
                        headerMap[key] = decodedValue
                    }
                }
            } catch (e: Exception) {
            }
        }

        val cookieStore = CookieStore
        // The stored pc cookie is appended as cot_pc to any existing Cookie header, so "a=1"
        // becomes "a=1; cot_pc=" followed by the stored value.
        if (cookieStore.pcCookie.isNotEmpty()) {
            headerMap["Cookie"] =
                (if (headerMap.containsKey("Cookie")) headerMap["Cookie"] + "; " else "") + "cot_pc=" + cookieStore.pcCookie
        }

        // Parsed after the "|" suffix is cut off, so the headers are not part of the request URI.
        val playUri = Uri.parse(url)
        val initialHeaderMap = HashMap<String, String>()
        initialHeaderMap.clear()
        initialHeaderMap.putAll(headerMap)

        DefaultBandwidthMeter.Builder(this).setResetOnNetworkTypeChange(false).build()
        val loggingInterceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
        val persistentCookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(this))
        OkHttpClient()

        val okHttpClient: OkHttpClient
        try {
            // The platform's default trust manager checks servers; a client key from the PKCS12
            // store that ClientCertificate opens is offered when it loads, otherwise the context
            // carries no client key. Any failure in the outer block leaves this method as a
            // RuntimeException.
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val defaultTrustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
            val trustManagers = arrayOf<TrustManager>(defaultTrustManager)
            val sslSocketFactory: SSLSocketFactory = try {
                val kmf = KeyManagerFactory.getInstance("X509")
                val ks = KeyStore.getInstance("PKCS12")
                ks.load(ClientCertificate.openKeyStore(), ClientCertificate.getCfp().toCharArray())
                kmf.init(ks, ClientCertificate.getCfp().toCharArray())
                val sslContext = SSLContext.getInstance("SSL")
                sslContext.init(kmf.keyManagers, trustManagers, SecureRandom())
                sslContext.socketFactory
            } catch (e: Exception) {
                val sslContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustManagers, SecureRandom())
                sslContext.socketFactory
            }

            // 30 s connect and read timeouts; cookies persist in shared preferences through
            // PersistentCookieJar.
            okHttpClient = OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, defaultTrustManager)
                .addInterceptor(loggingInterceptor)
                .cookieJar(persistentCookieJar)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        // Every request carries agent as its User-Agent and headerMap as default request
        // properties.
        val dataSourceFactory = OkHttpDataSourceFactory(okHttpClient, agent, bandwidthListener)
        dataSourceFactory.defaultRequestProperties.set(headerMap)
        val dashChunkSourceFactory = DefaultDashChunkSource.Factory(dataSourceFactory)

        val headerMapCopy = HashMap<String, String>()
        headerMapCopy.clear()
        headerMapCopy.putAll(headerMap)

        // The "isHls" flag or an m3u8 last path segment selects HLS; otherwise an mpd segment
        // selects DASH, and anything else plays as progressive.
        var isHls = false
        try {
            isHls = contents.getBoolean("isHls")
        } catch (e: Exception) {
        }

        if (!isHls && playUri.lastPathSegment?.contains("m3u8") != true) {
            if (playUri.lastPathSegment?.contains("mpd") == true) {
                return DashMediaSource.Factory(dashChunkSourceFactory, dataSourceFactory)
                    .createMediaSource(
                        MediaItem.Builder().setUri(playUri).setMimeType(MimeTypes.APPLICATION_MPD).build()
                    )
            }

            // With "useCachePlay", reads go through one shared SimpleCache kept in
            // MediaCache.cache; SimpleCache allows a single instance per folder, so it is created
            // once and reused.
            var useCachePlay = false
            try {
                useCachePlay = contents.getBoolean("useCachePlay")
            } catch (e: Exception) {
            }

            val progressiveFactory: ProgressiveMediaSource.Factory
            if (useCachePlay) {
                var cache = MediaCache.cache
                if (cache == null) {
                    // 200 MiB (209715200 bytes) in the external cache when storage is mounted,
                    // else 50 MiB (52428800 bytes) in the internal cache; least recently used data
                    // is evicted past that size.
                    cache = if (Environment.getExternalStorageState() == "mounted") {
                        SimpleCache(
                            File(externalCacheDir, "media"),
                            LeastRecentlyUsedCacheEvictor(209715200L),
                            ExoDatabaseProvider(this)
                        )
                    } else {
                        SimpleCache(
                            File(cacheDir, "media"),
                            LeastRecentlyUsedCacheEvictor(52428800L),
                            ExoDatabaseProvider(this)
                        )
                    }
                    MediaCache.cache = cache
                }
                val cacheDataSourceFactory = CacheDataSource.Factory()
                    .setCache(cache!!)
                    .setUpstreamDataSourceFactory(dataSourceFactory)
                // The cache key is the raw "url" field of playContents, "|" suffix included, not
                // the parsed playUri; if that field is missing, the stripped url is used.
                try {
                    url = playContents!!.getString("url")
                } catch (e: Exception) {
                }
                progressiveFactory = ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                    .setContinueLoadingCheckIntervalBytes(32768)
                    .setCustomCacheKey(url)
            } else {
                // The loader checks whether to keep loading after every 32768 bytes.
                progressiveFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
                    .setContinueLoadingCheckIntervalBytes(32768)
            }
            return progressiveFactory.createMediaSource(playUri)
        }

        val extractorFactory = DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true)
        return HlsMediaSource.Factory(dataSourceFactory)
            .setExtractorFactory(extractorFactory)
            .createMediaSource(
                MediaItem.Builder().setUri(playUri).setMimeType(MimeTypes.APPLICATION_M3U8).build()
            )
    }

    /**
     * Replaces the player with a new one: extension renderers first, a decoder filter,
     * device-language tracks and a load control tuned by mode. The old player is released only
     * after the new settings are built; the new one then gets this listener, the analytics
     * listener, the view and the debug text helper. Requires playContents, which the prebuffer
     * check reads with !!.
     */
    fun initializePlayer() {
        try {
            debugOverlay!!.stop()
            debugOverlay = null
        } catch (e: Exception) {
        }

        // Extension decoders are on, the video joining time is 5000 ms, and DecoderInfoFilter
        // trims the decoder list.
        val renderersFactory = DefaultRenderersFactory(application.applicationContext)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setAllowedVideoJoiningTimeMs(5000L)
            .setMediaCodecSelector(DecoderInfoFilter())

        PreferenceManager.getDefaultSharedPreferences(SboxApplication.appContext).getString("prefs_audio_lang", "auto")
        // Audio and text tracks both prefer the device locale's tag, such as "en-US".
        val languageTag = Locale.getDefault().toLanguageTag()
        val audioLanguages = ArrayList<String>()
        audioLanguages.add(languageTag)
        val textLanguages = ArrayList<String>()
        textLanguages.add(languageTag)

        val trackSelector = DefaultTrackSelector()
        val parametersBuilder = trackSelector.buildUponParameters()
        if (textLanguages.size > 0) {
            parametersBuilder.setPreferredTextLanguages(*textLanguages.toTypedArray())
        }
        if (audioLanguages.size > 0) {
            parametersBuilder.setPreferredAudioLanguages(*audioLanguages.toTypedArray())
        }
        trackSelector.setParameters(parametersBuilder.build())

        // Start buffer is 1500 ms live and 5000 ms otherwise; after a rebuffer it is twice that
        // (3000 ms live), or 6000 ms for contents GoblinManager marks as prebuffer targets. The
        // buffer itself holds 50 to 100 seconds, with time taking priority over size.
        val shortBufferTime = if (liveMode) 1500 else 5000
        var longBufferTime = shortBufferTime * 2
        if (GoblinManager.getInstance().isPrebufferTarget(playContents!!)) {
            longBufferTime = 6000
        }

        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(50000, 100000, shortBufferTime, longBufferTime)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        try {
            exoPlayer!!.removeListener(this)
            exoPlayer!!.clearMediaItems()
            exoPlayer!!.stop()
            exoPlayer!!.release()
            exoPlayer = null
        } catch (e: Exception) {
        }

        exoPlayer = SimpleExoPlayer.Builder(application.applicationContext, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
        exoPlayer!!.addListener(this)
        // Playback starts as soon as the source is ready.
        exoPlayer!!.playWhenReady = true

        val analyticsListener = object : AnalyticsListener {
            // Prefers the cause's message; when sourceException throws because the error is not a
            // source error, the error's own message is used.
            override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: ExoPlaybackException) {
                try {
                    analyticsError = "( " + error.type + " - " + error.sourceException.message + " )"
                } catch (e: Exception) {
                    analyticsError = "( " + error.type + " - " + error.message + " )"
                }
                Log.e("devuser", "@devuser - Analytics onPlayerError() = $analyticsError")
            }

            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean
            ) {
                try {
                    analyticsError = "( Load Error - " + error.message + " )"
                    // The code is shown in errCodeView only when one was found; a null message
                    // throws and is ignored.
                    errorCode = extractErrorCode(error.message!!)
                    if (errorCode.isNotEmpty()) {
                        errCodeView.text = errorCode
                    }
                } catch (e: Exception) {
                }
            }
        }
        exoPlayer!!.addAnalyticsListener(analyticsListener)

        playerView!!.setPlayer(exoPlayer)

        // The helper writes player state into mDebugTextView1 until stopped; every path here that
        // drops the player stops it first.
        val helper = DebugTextViewHelper(exoPlayer!!, mDebugTextView1)
        debugOverlay = helper
        helper.start()
    }

    /**
     * Handles new contents sent while this screen is open. With "channelId" in live channel mode
     * it tunes to that channel unless it is already selected; with "channelId" otherwise it
     * switches the screen into live channel mode, creating the EPG and fragments; without
     * "channelId" it leaves the live modes and plays the contents on their own.
     */
    @Throws(JSONException::class)
    fun changeContents(contents: JSONObject) {
        if (contents.has("channelId")) {
            if (isLiveChannelMode) {
                var channel = JSONObject()
                val channelId: String = try {
                    if (!contents.isNull("channelId")) contents.getString("channelId") else ""
                } catch (e: Exception) {
                    ""
                }
                val channelManager = ChannelList.getInstance()
                val lastContents = channelManager.selectedChannel
                var currentId = ""
                try {
                    if (!lastContents.isNull("id")) {
                        currentId = lastContents.getString("id")
                    }
                } catch (e: Exception) {
                }
                // An empty current id never matches, so the first tune always plays.
                if (currentId.isNotEmpty() && currentId == channelId) {
                    return
                }
                // An unknown id leaves channel empty, and it is still played.
                try {
                    channel = channelManager.channelsById.getJSONObject(channelId)
                } catch (e: Exception) {
                }
                hideEpg()
                liveChannelFragment!!.hide()
                playerView!!.hideController()
                startPlayback(channel, true)
            } else {
                playerView!!.hideController()
                epgFragment = EpgGuide(this, null, epgCallback)
                isPlaylistMode = true
                isLiveChannelMode = true
                PlaylistManager.getInstance().listener = this
                var channel = JSONObject()
                var channelId = ""
                try {
                    if (!contents.isNull("channelId")) {
                        channelId = contents.getString("channelId")
                    }
                } catch (e: Exception) {
                }
                try {
                    channel = if (channelId.isEmpty()) {
                        ChannelList.getInstance().getFirstChannel()
                    } else {
                        ChannelList.getInstance().channelsById.getJSONObject(channelId)
                    }
                } catch (e: Exception) {
                }
                startPlayback(channel, true)
                if (intent.getBooleanExtra("isShowEpg", false)) {
                    epgFragment!!.show(Runnable { })
                }

                liveControlFragment = LiveControlFragment()
                supportFragmentManager.beginTransaction().add(R.id.liveControlView, liveControlFragment!!).commit()

                liveChannelFragment = LiveChannelFragment()
                supportFragmentManager.beginTransaction().add(R.id.playerFrameView, liveChannelFragment!!).commit()
            }
        } else {
            isLiveChannelMode = false
            liveMode = false
            try {
                hideEpg()
                liveChannelFragment!!.hide()
            } catch (e: Exception) {
            }
            playerView!!.hideController()
            isPlaylistMode = false
            PlaylistManager.getInstance().listener = null
            // The contents are copied by serializing and reparsing, so later changes by the caller
            // do not reach playContents.
            startPlayback(JSONObject(contents.toString()), true)
        }
    }

    /**
     * Replays playContents with default arguments, so the player is rebuilt; this coroutine is
     * separate from JobHolder's job, and a null playContents is ignored.
     */
    fun restartPlayContents() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                startPlayback(playContents!!)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Stops loading and clears the items but keeps the player instance; with the listener removed,
     * no state callbacks arrive until initializePlayer builds a new player.
     */
    fun stopPlayback() {
        try {
            debugOverlay!!.stop()
            debugOverlay = null
        } catch (e: Exception) {
        }
        buffering = false
        if (exoPlayer != null) {
            exoPlayer!!.removeListener(this)
            exoPlayer!!.stop()
            exoPlayer!!.clearMediaItems()
        }
        jobHolder.cancelJob()
        try {
            if (goblinDataSource != null) {
                goblinDataSource?.removeListener(goblinListener)
                goblinDataSource?.close()
                goblinDataSource = null
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Drives the P2P client reports, the start-up log and the end-of-item flow, and sets buffering
     * on the first READY.
     */
    @Deprecated("Deprecated in Java")
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_BUFFERING) {
            val source = goblinDataSource
            if (source != null) {
                val stats = source.statistics
                val rxRate = stats.bps / 1024.0
                val avgRate = stats.avgBps / 1024.0
                try {
                    if (goblinDataSource!!.uri != null) {
                        GoblinManager.getInstance().addClientInfo(
                            goblinDataSource!!.uri.toString(), rxRate, avgRate, Date().time, playbackState
                        )
                    }
                } catch (e: Exception) {
                }
            }
            // Only rebuffering after the first READY is counted.
            if (buffering) {
                bufferingCount++
            }
        } else if (playbackState == Player.STATE_READY) {
            errCodeView.text = ""
            errCodeView.visibility = View.GONE
            // The first READY of a peer item logs the start-up time, now minus startMs, with an
            // optional "hpt"; missing "chId" or "dsn" skips the entry.
            if (!buffering && playReportLogInfo.length() > 0) {
                var playTime = 0L
                try {
                    playTime = Date().time - playReportLogInfo.getLong("startMs")
                } catch (e: Exception) {
                }
                try {
                    var headerPlayTime = 0
                    try {
                        headerPlayTime = playReportLogInfo.getInt("hpt")
                    } catch (e: Exception) {
                    }
                    val msgInfo = JSONObject()
                    msgInfo.put("hpt", headerPlayTime)
                    msgInfo.put("pt", playTime)
                    GoblinManager.getInstance().playLogModel.addErrorLog(
                        playReportLogInfo.getString("chId"),
                        playReportLogInfo.getString("dsn"),
                        0,
                        msgInfo.toString()
                    )
                } catch (e: Exception) {
                }
            }
            // Emptied so later READY states do not log again.
            playReportLogInfo = JSONObject()
            buffering = true
            playerView!!.setCustomErrorMessage(null)
            val source = goblinDataSource
            if (source != null) {
                val stats = source.statistics
                val rxRate = stats.bps / 1024.0
                val avgRate = stats.avgBps / 1024.0
                try {
                    GoblinManager.getInstance().addClientInfo(
                        goblinDataSource!!.uri.toString(), rxRate, avgRate, Date().time, playbackState
                    )
                } catch (e: Exception) {
                }
            }
        } else if (playbackState == Player.STATE_ENDED) {
            // A single item closes the screen at its end after saving progress.
            if (!isPlaylistMode) {
                reportWatchProgress()
                super.onBackPressed()
                return
            }
            // Live channels restart; playlists move to the next item, but only when the item had
            // started and the list is not live.
            if (isLiveChannelMode) {
                restartPlayContents()
            } else {
                if (buffering && exoPlayer!!.playbackState == Player.STATE_BUFFERING) {
                    buffering = false
                    PlaylistManager.getInstance().play()
                    return
                }
                if (buffering && isPlaylistMode && !liveMode) {
                    PlaylistManager.getInstance().playNext()
                }
            }
        }
    }

    /**
     * Saves position and duration in seconds for started items of type xtMovie or xtEpisode,
     * rewinding 5 seconds unless at the very end, then redraws the current playlist card. Other
     * types return early, and any failure is ignored.
     */
    private fun reportWatchProgress() {
        try {
            if (buffering && exoPlayer!!.currentPosition != 0L) {
                val playType = playContents!!.getString("type").lowercase()
                if (playType.equals("xtMovie", ignoreCase = true)) {
                    val playDataManager = PlayDataManager.getInstance()
                    val recentData = playDataManager.getPlayInfo(playContents!!, false)
                    // A position of 125400 ms gives 125 s, saved as 120; a position of 4000 ms
                    // gives 4 s, saved unchanged.
                    var playPosition = exoPlayer!!.currentPosition / 1000L
                    if (playPosition > 5L) {
                        // At the very end the full position is kept, so the resume check in
                        // prepareAndPlay sees a ratio of 1 and starts over.
                        if (exoPlayer!!.currentPosition != exoPlayer!!.duration) {
                            playPosition -= 5L
                        }
                    }
                    recentData.put("p", playPosition)
                    recentData.put("d", exoPlayer!!.duration / 1000L)
                    playDataManager.updatePlayData(playContents!!, recentData)
                } else {
                    if (!playType.equals("xtEpisode", ignoreCase = true)) {
                        return
                    }
                    val progress = JSONObject()
                    var playPosition = exoPlayer!!.currentPosition / 1000L
                    if (playPosition > 5L) {
                        if (exoPlayer!!.currentPosition != exoPlayer!!.duration) {
                            playPosition -= 5L
                        }
                    }
                    progress.put("p", playPosition)
                    progress.put("d", exoPlayer!!.duration / 1000L)
                    PlayDataManager.getInstance().updatePlayData(playContents!!, progress)
                }

                // The card at the current playlist index is redrawn so its progress shows; no
                // adapter skips this, and a missing card throws and is ignored.
                val playlistManager = PlaylistManager.getInstance()
                val adapter = playlistManager.adapter
                if (adapter != null) {
                    val item = adapter.get(playlistManager.currentIndex) as JSONObject
                    val presenter = adapter.getPresenter(item) as SboxPosterCardPresenter
                    val cardView = presenter.cardsById[item.getString("id")]!!
                    SboxPosterCardPresenter.populateCard(SboxApplication.appContext, item, cardView)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Live channels restart and live playlists replay the current item. "event" and "cocoaEvt"
     * contents retry on the existing player. Others request the next playlist item and show a
     * failure message.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        Log.e("devuser", "@devuser - onPlayerError() = " + error.type + " - " + error.message)
        val playType: String = try {
            val contents = playContents!!
            try {
                if (!contents.isNull("type")) contents.getString("type") else ""
            } catch (e: Exception) {
                ""
            }
        } catch (e: Exception) {
            ""
        }
        buffering = false
        if (isLiveChannelMode) {
            restartPlayContents()
            return
        }
        if (liveMode && isPlaylistMode) {
            PlaylistManager.getInstance().play()
            return
        }
        // Non-event contents in a playlist request the next item, and the failure message is set
        // in either case.
        if (playType != "event" && playType != "cocoaEvt") {
            if (isPlaylistMode) {
                PlaylistManager.getInstance().playNext()
            }
            var errMsgId = R.string.err_msg_play_fail
            try {
                val contents = playContents!!
                val type = try {
                    if (!contents.isNull("type")) contents.getString("type") else ""
                } catch (e: Exception) {
                    ""
                }
                if (type != "event") {
                    val contents2 = playContents!!
                    var type2 = ""
                    try {
                        if (!contents2.isNull("type")) {
                            type2 = contents2.getString("type")
                        }
                    } catch (e: Exception) {
                    }
                    if (type2 == "cocoaEvt") {
                        errMsgId = R.string.err_msg_event_play_fail
                    }
                } else {
                    errMsgId = R.string.err_msg_event_play_fail
                }
            } catch (e: Exception) {
            }
            playerView!!.setCustomErrorMessage(resources.getString(errMsgId))
            return
        }
        // Event contents replay on the current player, since shouldRestartPlayer is false.
        startPlayback(playContents!!, false)
    }

    /**
     * Live lists that had started go back to index 0 and play again; on-demand lists that had
     * started save progress and close; a list that never started shows the failure message, the
     * event variant for "event" or "cocoaEvt" contents.
     */
    override fun onPlaylistFinished() {
        if (liveMode && buffering) {
            val playlistManager = PlaylistManager.getInstance()
            playlistManager.currentIndex = 0
            playlistManager.play()
            return
        }
        if (buffering) {
            reportWatchProgress()
            super.onBackPressed()
            return
        }
        var errMsgId = R.string.err_msg_play_fail
        try {
            val contents = playContents!!
            val type = try {
                if (!contents.isNull("type")) contents.getString("type") else ""
            } catch (e: Exception) {
                ""
            }
            if (type != "event") {
                val contents2 = playContents!!
                var type2 = ""
                try {
                    if (!contents2.isNull("type")) {
                        type2 = contents2.getString("type")
                    }
                } catch (e: Exception) {
                }
                if (type2 == "cocoaEvt") {
                    errMsgId = R.string.err_msg_event_play_fail
                }
            } else {
                errMsgId = R.string.err_msg_event_play_fail
            }
        } catch (e: Exception) {
        }
        playerView!!.setCustomErrorMessage(resources.getString(errMsgId))
    }

    /**
     * Saves the outgoing item's progress before PlaylistManager switches items.
     */
    override fun onBeforeItemChange() {
        reportWatchProgress()
    }

    /**
     * Playlist items play through startPlayback with default arguments, which rebuilds the player.
     */
    override fun playItem(contents: JSONObject, fromUser: Boolean) {
        startPlayback(contents)
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
    }

    /**
     * A null EPG outside live channel mode is ignored.
     */
    fun hideEpg() {
        try {
            epgFragment!!.hide()
        } catch (e: Exception) {
        }
    }

    /**
     * Shows or hides the busy frame.
     */
    fun showLoading(visible: Boolean) {
        mBusyView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Pulls a code from an error message: socket timeouts give "1001", then "response code: N" and
     * then "(N) code" are tried on the lowercased text. "Response code: 404" gives "404", "(503)
     * code" gives "503", and anything else gives "".
     */
    private fun extractErrorCode(message: String): String {
        val lowerMessage = message.lowercase()
        val responsePattern = Pattern.compile("response\\s*code:\\s*(\\d+)")
        val statusPattern = Pattern.compile("\\((\\d+)\\)\\s*code")

        // The match ignores case, so it finds the mixed-case word in the lowercased text.
        if (lowerMessage.contains("SocketTimeout", ignoreCase = true)) {
            return "1001"
        }

        val responseMatcher = responsePattern.matcher(lowerMessage)
        if (responseMatcher.find()) {
            try {
                // Each pattern has one group, so groupCount() selects the digits.
                return responseMatcher.group(responseMatcher.groupCount())
            } catch (e: Exception) {
            }
        }

        val statusMatcher = statusPattern.matcher(lowerMessage)
        if (statusMatcher.find()) {
            try {
                return statusMatcher.group(statusMatcher.groupCount())
            } catch (e: Exception) {
            }
        }

        return ""
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Holds at most one playback job; launching a new one cancels the old, and cancelJob stops the
     * current one.
     */
    inner class JobHolder : ViewModel() {
        lateinit var mJob: Job

        fun launchPlayback(contents: JSONObject, shouldRestartPlayer: Boolean, peerUrl: String) {
            if (this::mJob.isInitialized) {
                mJob.cancel(null)
            }
            mJob = viewModelScope.launch(Dispatchers.Main) {
                // The job body is PlayRequestCoroutine, run inside this coroutine's scope.
                PlayRequestCoroutine(shouldRestartPlayer, this@PlayerActivity, contents, peerUrl).play(this)
            }
        }

        fun cancelJob() {
            if (this::mJob.isInitialized) {
                mJob.cancel()
            }
        }
    }

    /**
     * Passes the platform's decoder list for the MIME type through, minus decoders named by the
     * two strings below, so the player falls back to the next decoder in the list.
     */
    class DecoderInfoFilter : MediaCodecSelector {
        @Throws(MediaCodecUtil.DecoderQueryException::class)
        override fun getDecoderInfos(
            mimeType: String,
            requiresSecureDecoder: Boolean,
            requiresTunnelingDecoder: Boolean
        ): List<MediaCodecInfo> {
            val decoderInfos: List<MediaCodecInfo> =
                MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            val filteredDecoders = ArrayList<MediaCodecInfo>()

            for (codecInfo in decoderInfos) {
                // Names match by substring, so longer names that contain these strings are dropped
                // as well.
                if (!codecInfo.name.contains("OMX.amlogic.avc.decoder.awesome.secure")) {
                    if (codecInfo.name.contains("OMX.amlogic.audio.decoder.eac3")) {
                        continue
                    }
                    filteredDecoders.add(codecInfo)
                }
            }

            return filteredDecoders
        }
    }
}
