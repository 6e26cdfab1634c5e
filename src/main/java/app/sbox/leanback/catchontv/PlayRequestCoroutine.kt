/*
 * Starts playback of one content item in PlayerActivity, moving from bookkeeping to choosing a
 * stream and then to handing that stream to the player. It first records the item in recent
 * history, then tries a peer channel found through GoblinManager and PeerConnector, and falls back
 * to a url resolved through ContentsManager or an AddonClient. If the item's "sec5" flag is set,
 * it follows the play url's redirect and resolves the host over DNS-over-HTTPS, then rewrites the
 * url into an http3 form with a host resolver rule. Each path ends in either
 * activity.prepareAndPlay or PlaylistManager.playNext. Blocking work runs in IO coroutines, and
 * the caller awaits each result before the next step.
 */
package app.sbox.leanback.catchontv

import android.net.Uri
import android.util.Log
import credentials.CookieStore
import com.synedor.leanback.utils.SboxNative
import androidx.preference.PreferenceManager
import app.channels.ContentsManager
import app.channels.GoblinManager
import app.channels.PlaylistManager
import app.channels.ChannelList
import addons.AddonClient
import content.RecentHistory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import peer.PeerConnector
import java.io.File
import java.net.URL
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps
import http.SboxHttpClient

/**
 * Holds one play request; each call to play runs the whole sequence for the same contents against
 * the activity passed in.
 */
class PlayRequestCoroutine(resetBg: Boolean, activity: PlayerActivity, contents: JSONObject, peerUrl: String) {

    private val activity: PlayerActivity = activity
    private val resetBg: Boolean = resetBg
    private val contents: JSONObject = contents
    private val peerUrl: String = peerUrl

    /**
     * Suspends at each IO step, so callers must run it in a scope whose dispatcher may touch the
     * activity's views. Most failures are swallowed, and the method moves on to the next fallback
     * instead of throwing.
     */
    suspend fun play(scope: CoroutineScope) {
        // When resetBg is set, the old player is detached and released before a new one is built;
        // any exception during release is ignored so that initializePlayer still runs.
        if (resetBg) {
            try {
                val player = activity.exoPlayer
                if (player != null) {
                    player.removeListener(activity)
                    activity.exoPlayer!!.stop()
                    activity.exoPlayer!!.release()
                }
            } catch (_: Exception) {
            }

            activity.initializePlayer()
            activity.playerView!!.setCustomErrorMessage(null as String?)
            activity.playerView!!.setShutterBackgroundColor(android.graphics.Color.BLACK)
        }

        val contentsManager = ContentsManager.getInstance()
        // The run block lets a successful xtream history update skip the generic recent-contents
        // update through return@run.
        run {
            try {
                // A missing "xtKey", a missing client, or a failed cast throws and drops into the
                // generic history path below.
                val xtKey = contents.getString("xtKey")
                (ContentsManager.getInstance().xtreamClients[xtKey] as RecentHistory).let {
                    if (it.addHistory(contents)) {
                        ContentsManager.notifyChanged(contentsManager)
                        return@run
                    }
                }
            } catch (_: Exception) {
            }

            try {
                // Recent history is kept per lowercased type as a "map" used for fast membership
                // tests and a "list" that holds ids newest-first.
                val type = contents.getString("type").lowercase(Locale.getDefault())
                val id = contents.getString("id")
                var history: JSONObject? = null
                contentsManager.recentContents.let {
                    try {
                        if (!it.isNull(type)) {
                            history = it.getJSONObject(type)
                        }
                    } catch (_: Exception) {
                    }

                    if (history == null) {
                        history = JSONObject()
                        history!!.put("map", JSONObject())
                        history!!.put("list", ArrayList<String>())
                        contentsManager.recentContents.put(type, history)
                    }

                    var list: ArrayList<String>
                    // If the stored "list" is not an ArrayList, the cast throws and the history
                    // for this type is replaced with an empty map and list.
                    try {
                        list = history!!.get("list") as ArrayList<String>
                    } catch (_: Exception) {
                        list = ArrayList()
                        history = JSONObject()
                        history!!.put("map", JSONObject())
                        history!!.put("list", list)
                        contentsManager.recentContents.put(type, history)
                    }

                    val map = history!!.getJSONObject("map")
                    // An id already present moves to the front, which keeps list entries unique.
                    if (map.has(id)) {
                        list.remove(id)
                        list.add(0, id)
                    } else {
                        map.put(id, true)
                        list.add(0, id)
                        // The list is capped at 50. For example, adding a new id to a full list
                        // gives 51 entries, so the last id is removed from both the list and the
                        // map.
                        if (list.size > 50) {
                            val oldId = list[list.size - 1]
                            list.remove(oldId)
                            map.remove(oldId)
                        }
                    }

                    ChannelList.getInstance().refreshHistory()
                    // The whole recentContents object, covering all types, is rewritten to
                    // recentContents.dat after each play; a write failure is ignored.
                    val filePath = SboxApplication.appContext.filesDir.absolutePath + "/recentContents.dat"
                    val file = File(filePath)
                    try {
                        file.writeText(contentsManager.recentContents.toString())
                    } catch (_: Exception) {
                    }

                    ContentsManager.notifyChanged(contentsManager)
                }
            } catch (_: Exception) {
            }
        }

        // Clears the report info from an earlier play, so only the peer path below fills it for
        // this request.
        activity.playReportLogInfo = JSONObject()
        if (activity.playerView!!.isControllerVisible()) activity.playerView!!.hideController()
        activity.showLoading(true)

        var url = ""
        try { if (!contents.isNull("url")) url = contents.getString("url") } catch (_: Exception) {}

        // The play url falls back to "virtual_url" when "url" is missing or empty.
        var playUrl = url
        if (playUrl.isEmpty()) {
            try { if (!contents.isNull("virtual_url")) playUrl = contents.getString("virtual_url") } catch (_: Exception) {}
        }

        // Peer lookup runs only when tr5 is off, p2p is on and a business unit is set, and only
        // for channels whose url hash appears in channelMap. Any failure returns an empty object,
        // so the server path is used.
        val peerInfo = scope.async(Dispatchers.IO) {
            val result = JSONObject()
            val goblinManager = GoblinManager.getInstance()
            val lastPeerEvent = activity.lastPeerEvent
            goblinManager.senderId = "(Server)"
            if (!goblinManager.tr5 && goblinManager.p2pOn && goblinManager.businessUnit.isNotEmpty()) {
                try {
                    // The hash is taken from contents' own "url", not from playUrl, so an item
                    // that has only "virtual_url" throws here and skips the peer lookup.
                    val hash = urlHash(contents.getString("url"))
                    if (goblinManager.channelMap.has(hash)) {
                        val peerReq = JSONObject().apply {
                            put("function", "goblin.getPeerChannel")
                            put("bu", goblinManager.businessUnit)
                            put("app", "catchontv")
                            put("pu", peerUrl)
                            put("ft", lastPeerEvent)
                            put("hash", hash)
                        }
                        val npsGetPeerResult = SboxNative.getInstance().sboxJniCall(peerReq.toString())
                        val peerResult = JSONObject(npsGetPeerResult)
                        // Only a result code of 0 counts as a peer hit. Then peer_url,
                        // wait_after_hp (300 by default) and peer_key are read.
                        if (peerResult.getInt("result") == 0) {
                            val peerUrl = peerResult.getString("peer_url")
                            var waitAfterHp = 300
                            try { waitAfterHp = peerResult.getInt("wait_after_hp") } catch (_: Exception) {}
                            goblinManager.waitAfterHp = waitAfterHp
                            var deviceServiceName = ""
                            try {
                                val deviceAddress = peerUrl.replace("peer://", "")
                                deviceServiceName = " [DSN : ${deviceAddress.split("/")[0]}]"
                            } catch (_: Exception) {}
                            goblinManager.senderId = "(P2P)$deviceServiceName"

                            result.put("url", peerUrl)
                            var peerKey = ""
                            try {
                                if(!peerResult.isNull("peer_key"))
                                    peerKey = peerResult.getString("peer_key")
                            } catch (_: Exception) {}
                            result.put("peerKey", peerKey)
                        }
                    }
                } catch (_: Exception) {}
            }
            return@async result
        }.await()

        var peerChannelUrl = ""
        try { if (!peerInfo.isNull("url")) peerChannelUrl = peerInfo.getString("url") } catch (_: Exception) {}

        // An empty url means no peer was found, so the peer block is skipped entirely.
        if (peerChannelUrl.isNotEmpty()) {
            if (peerChannelUrl.startsWith("peer://") || peerChannelUrl.startsWith("loopback://")) {
                val uri = Uri.parse(peerChannelUrl)
                val dsn = uri.pathSegments[1]!!
                val peerKey = peerInfo.getString("peerKey")
                val startTime = Date().time
                // PeerConnector.connect takes the second path segment of the peer url and the peer
                // key, and the caller awaits its pair of local port and playlist url.
                val punched = scope.async(Dispatchers.IO) {
                    PeerConnector.connect(dsn, peerKey)
                }.await()
                activity.showLoading(false)
                try {
                    // A null pair or a non-numeric port throws, and control falls through to the
                    // error log below.
                    val localPort = punched!!.first.toInt()
                    val peerPlaylistUrl = punched.second
                    val peerPlaylist = URL(peerPlaylistUrl)
                    try {
                        // Copies contents through its JSON text, so the peer fields added next do
                        // not change the original object used in the fallback paths.
                        val peerContents = JSONObject(contents.toString())
                        var peerPlayUrl = peerPlaylist.toString()
                        peerPlayUrl = peerPlayUrl.replace("https://", "peer://")
                        peerContents.put("url", peerPlayUrl)
                        peerContents.put("hostName", peerPlaylist.host)
                        peerContents.put("port", peerPlaylist.port)
                        peerContents.put("internalPort", localPort)
                        peerContents.put("peerUrl", peerChannelUrl)
                        if (activity.isPlaylistMode) {
                            val pm = PlaylistManager.getInstance()
                            pm.clear()
                            pm.add(contents)
                        }

                        try {
                            val dsn = peerChannelUrl.replace("peer://", "").split("/")[0]
                            activity.playReportLogInfo.put("chId", contents.getString("id"))
                            activity.playReportLogInfo.put("dsn", dsn)
                            // "hpt" is the time in milliseconds from just before the peer connect
                            // until playback is requested.
                            activity.playReportLogInfo.put("hpt", Date().time - startTime)
                        } catch (_: Exception) {}

                        activity.prepareAndPlay(peerContents, false)
                        // A successful peer play ends the request here; every failure above
                        // reaches the error log and then the normal server path.
                        return
                    } catch (_: Exception) {
                    }
                } catch (_: Exception) {
                }

                try {
                    // Clears the report info and logs an error for this channel and dsn, with code
                    // 1, before falling back.
                    activity.playReportLogInfo = JSONObject()
                    val dsn = peerChannelUrl.replace("peer://", "").split("/")[0]
                    GoblinManager.getInstance().playLogModel.addErrorLog(contents.getString("id"), dsn, 1, "")
                } catch (_: Exception) {
                }
            }
        }

        var playContents = contents
        // Items without an addon are resolved through fetchUrlList. An empty result falls back to
        // the item itself when it has a url; otherwise loading stops and, in playlist mode, the
        // next item is played.
        if (!contents.has("addon")) {
            val list: JSONArray? = scope.async(Dispatchers.IO) {
                ContentsManager.getInstance().fetchUrlList(playUrl)
            }.await()
            if (list == null || list.length() == 0) {
                if (!playContents.has("url")) {
                    activity.showLoading(false)
                    if (activity.isPlaylistMode) {
                        PlaylistManager.getInstance().playNext()
                    }
                    return
                }
                list!!.put(playContents)
            }
            if (list != null && list.length() > 0) {
                // Only the first entry of the fetched list is played.
                playContents = list.getJSONObject(0)
            }
            var isVirtual = false
            try {
                isVirtual = playContents.getBoolean("isVirtual")
            } catch (_: Exception) {
            }
            if (isVirtual) {
                // A virtual entry is resolved again. A result with "urls" uses its first element,
                // a result with a single "url" replaces the entry, and any other result leaves the
                // entry unchanged.
                val ret = scope.async(Dispatchers.IO) {
                    ContentsManager.getInstance().resolveStreamUrl(playContents)
                }.await()
                if (ret.has("urls")) {
                    playContents = ret.getJSONArray("urls").getJSONObject(0)
                } else if (ret.has("url")) {
                    playContents = ret
                }
            }
        } else {
            val addon = playContents.get("addon") as AddonClient
            val ret = scope.async(Dispatchers.IO) {
                return@async addon.resolve(playContents)
            }.await()
            // An empty addon result keeps the original item, which then ends at the url check
            // below if it has no url. A non-empty result is marked with useDoh=false.
            if (ret.length() > 0) {
                playContents = ret
                ret.put("useDoh", false)
            }
        }

        // Without a url, the next playlist item is played. With rnet3 in use, contents not yet
        // loaded, or "sec5" unset, the resolved item plays as it is.
        if (!playContents.has("url")) {
            activity.showLoading(false)
            PlaylistManager.getInstance().playNext()
            return
        } else if (activity.useRnet3 || !ContentsManager.getInstance().isLoaded) {
            activity.showLoading(false)
            activity.prepareAndPlay(playContents, false)
            return
        } else {
            var sec5 = false
            try {
                sec5 = contents.getBoolean("sec5")
            } catch (_: Exception) {
            }
            if (!sec5) {
                activity.showLoading(false)
                activity.prepareAndPlay(playContents, false)
                return
            }
            Log.d("@devtrace", "--sec5 ON ####")
        }

        // Follows the redirect of the play url to get the final stream url
        val reUrl = scope.async(Dispatchers.IO) {
            var result = ""
            try {
                var redirectUrl = playContents.getString("url")
                // The cot_pc cookie is sent only when one is stored; otherwise the Cookie header
                // value is empty.
                val cookie = if (CookieStore.pcCookie.isNotEmpty()) "cot_pc=${CookieStore.pcCookie}" else ""
                val client = SboxHttpClient.factory.getInstance().createClient(false)
                val request = Request.Builder().header("Cookie", cookie).url(redirectUrl).build()
                val response = client.newCall(request).execute()
                // For a success, the url of the last request is kept, which after followed
                // redirects is the final one. An unfollowed redirect uses its Location header.
                // Other codes keep the original url.
                if (response.isSuccessful) {
                    redirectUrl = response.request.url.toString()
                } else if (response.isRedirect) {
                    redirectUrl = response.header("Location")!!
                } else {
                    Log.d("@devtrace", "--else = " + response.code)
                }
                response.close()
                // Any exception, including a redirect without a Location header, leaves the result
                // empty, and the item then plays without the http3 rewrite.
                result = redirectUrl
            } catch (_: Exception) {
            }
            return@async result
        }.await()

        if(reUrl.isNotEmpty()) {
            val host = URL(reUrl).host
            val ipAddress = scope.async(Dispatchers.IO) {
                val cacheSize: Long = 10 * 1024 * 1024
                val cache = Cache(File(activity.cacheDir, "okhttpcache"), cacheSize)
                val client = OkHttpClient.Builder().cache(cache).build()
                // The DoH endpoint comes from the "prefs_doh_url" preference and has no bootstrap
                // hosts, so the endpoint itself is resolved through the system DNS.
                val dns = DnsOverHttps.Builder()
                    .client(client)
                    .url(PreferenceManager.getDefaultSharedPreferences(activity).getString("prefs_doh_url", "https://1.1.1.1/dns-query")!!.toHttpUrl())
                    .bootstrapDnsHosts(ArrayList())
                    .build()
                try {
                    // The first resolved address is used; if the lookup fails, the host name
                    // itself is returned and ends up in the resolver rule.
                    dns.lookup(host)[0].hostAddress
                } catch (_: Exception) {
                    host
                } finally {
                    cache.close()
                }
            }.await()
            Log.d("@devtrace", "--ipAddress = " + ipAddress)
            // Maps the fixed host name used in the rewritten url to the resolved address, so the
            // player connects to that address.
            val hostResolverRules = """MAP play.service.example $ipAddress"""
            var uriBuilder = Uri.parse(reUrl).buildUpon()
            uriBuilder.scheme("http3")
            uriBuilder.encodedAuthority("play.service.example:8889")
            var http3Uri = uriBuilder.build()
            var http3Url = http3Uri.toString()
            http3Url = http3Url.replace("/live/play", "")
            Log.d("@devtrace", "--http3 Url = " + http3Url)
            var param = JSONObject()
            param.put("host_resolver_rules", hostResolverRules)
            // The url and resolver parameter are written into playContents in place before it is
            // handed to prepareAndPlay.
            playContents.put("url", http3Url)
            playContents.put("param", param)
            activity.showLoading(false)
            activity.prepareAndPlay(playContents, false)
        } else {
            activity.showLoading(false)
            activity.prepareAndPlay(playContents, false)
        }
    }
}

/** The hash that peer channel lists key a stream by: the MD5 of its url, in lowercase hex. */
internal fun urlHash(url: String): String =
    java.security.MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
