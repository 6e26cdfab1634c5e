/*
 * Runs the splash start-up check. task, on the IO dispatcher, fetches a host list and tries
 * oass.checkAtStartup on each host until one reply can be applied, copying its settings into
 * ContentsManager, GoblinManager and ScheduleFragment. initialization then acts on that reply in
 * the caller's scope, in a fixed order: an empty reply shows an auth-failure dialog, a newer
 * latestApp opens AppDialogActivity, a notification with mustShow shows a dialog, and otherwise
 * handleOpState runs. Each branch returns, so only one of these happens per call.
 */
package app.livetv.guide

import app.channels.checkAtStartupLoop
import app.channels.ContentsManager
import app.channels.GoblinManager
import app.sbox.leanback.catchontv.AppDialogActivity
import com.synedor.leanback.utils.SboxNative
import appinfo.AppInfo
import content.NativeSigner
import search.AlertDialogFragment
import j2.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import http.SboxHttpClient
import org.json.JSONArray
import org.json.JSONObject
import r2.SplashFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

// 앱 초기화: 호스트 확인 결과에 따라 인증 실패 / 새 버전 / 공지 / OpState 처리.

internal suspend fun CoroutineScope.initialization(fragment: SplashFragment) {
    val result = async(Dispatchers.IO) { task() }
    val serverData: JSONObject? = result.await()
    // task returns an empty object when every host fails, so a length of 0 is the failure signal;
    // null is covered too.
    if (serverData == null || serverData.length() == 0) {
        // 인증 실패 → 알림
        val appNameId = AppInfo.getAppNameResId()
        val dialog = AlertDialogFragment(fragment.requireActivity(),
            appNameId, app.sbox.leanback.catchontv.R.string.err_msg_app_auth_fail, fragment.iconResId)
        dialog.addButton(app.sbox.leanback.catchontv.R.string.ok,
            ConfirmDialogClickListener.positive)
        val activity = app.sbox.leanback.catchontv.SboxApplication.mainActivity
        if (activity != null) {
            dialog.show(activity.getSupportFragmentManager(), null)
            activity.getSupportFragmentManager().executePendingTransactions()
            val d = dialog.getDialog()
            d?.setOnDismissListener(ConfirmDialogDismissListener.positive)
        }
        return
    }
    // Stored before the version and notification checks, so the fragment holds the server data
    // whichever branch follows.
    fragment.serverData = serverData

    // latestApp 버전 비교 → 새 버전이면 AppDialogActivity 표시
    var latestApp: JSONObject? = null
    try { if (!serverData.isNull("latestApp")) latestApp = serverData.getJSONObject("latestApp") }
    catch (_: Exception) { latestApp = null }
    if (latestApp != null) {
        // A missing version defaults to 0.0.0, which compareVersion ranks below 1.5.6, so no
        // update screen is shown.
        var latestVer = "0.0.0"
        try { if (!latestApp.isNull("version")) latestVer = latestApp.getString("version") }
        catch (_: Exception) {}
        ContentsManager.getInstance()
        // A negative result means the server version is higher, e.g. 1.5.6 against 1.6.0 stops at
        // the second part with 5 < 6.
        if (compareVersion("1.5.6", latestVer) < 0) {
            // 새 버전 — AppDialogActivity 표시
            val intent = android.content.Intent(app.sbox.leanback.catchontv.SboxApplication.appContext,
                AppDialogActivity::class.java)
            intent.putExtra("jsonObj", latestApp.toString())
            fragment.startActivity(intent)
            return
        }
    }

    // notification 의 mustShow 가 true 이면 알림 다이얼로그 표시
    var notification: JSONObject? = null
    try { if (!serverData.isNull("notification")) notification = serverData.getJSONObject("notification") }
    catch (_: Exception) { notification = null }
    if (notification != null) {
        var mustShow = false
        try { mustShow = notification.getBoolean("mustShow") } catch (_: Exception) {}
        if (mustShow) {
            val title = fragment.requireContext().getResources().getString(
                AppInfo.getAppNameResId())
            var msg = ""
            try { if (!notification.isNull("JsonUtils")) msg = notification.getString("JsonUtils") }
            catch (_: Exception) {}
            val iconDrawable = fragment.requireContext().getResources().getDrawable(fragment.iconResId)
            val dialog = AlertDialogFragment(fragment.requireActivity(), title, msg, iconDrawable)
            dialog.addButton(app.sbox.leanback.catchontv.R.string.ok,
                PrepayDialogClickListener(fragment, 2))
            val activity = app.sbox.leanback.catchontv.SboxApplication.mainActivity
            if (activity != null) {
                dialog.show(activity.getSupportFragmentManager(), null)
                activity.getSupportFragmentManager().executePendingTransactions()
                val d = dialog.getDialog()
                d?.setOnDismissListener(PrepayDismissListener(fragment, 2))
            }
            return
        }
    }

    // 알림 없음/off → 바로 OpState 처리
    fragment.handleOpState()
}

// 호스트 목록을 받아 차례로 oass.checkAtStartup 을 시도하고, 첫 성공 응답을 반영해 반환한다.
// 모든 호스트가 실패하면 빈 JSONObject 를 반환한다.
private fun task(): JSONObject {
    val manager = ContentsManager.getInstance()
    var json = JsonUtils.singleJson("function", "oass.getHosts")
    val hostsResponse = NativeSigner.callNative(json, "json.toString()", SboxNative.getInstance())
    // If the host list is not a JSON array, a single fallback entry is used; in either case one
    // more address is appended below, so at least one host is always tried.
    val hosts = try {
        JSONArray(hostsResponse)
    } catch (_: Exception) {
        JSONArray().put("hosts.example")
    }
    hosts.put("203.0.113.10")
    for (i in 0 until hosts.length()) {
        var host = ""
        try {
            host = hosts.getString(i)
            val request = JSONObject()
            request.put("function", "oass.checkAtStartup")
            request.put("app", "catchontv")
            request.put("host", host)
            SboxHttpClient.factory.getInstance()
            val response = SboxNative.getInstance().sboxJniCall(request.toString())
            json = JSONObject(response)
        } catch (_: Exception) {
            json = JSONObject()
            // A failed request or a non-JSON reply skips to the next host without applying any
            // settings.
            continue
        }
        try { json.getInt("opState") } catch (_: Exception) {}
        // Settings applied before an exception in this block stay applied while the loop moves on,
        // so a later host overwrites only the fields it reaches.
        try {
            val info = json.getJSONObject("xtreamInfo")
            for (key in info.keys()) {
                try {
                    val xui = info.getJSONObject(key)
                    xui.put("key", key)
                    try { manager.epgCache.put(key, xui) } catch (_: Exception) {}
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        try {
            if (json.has("adultXtream")) {
                manager.epgCache.put("adultXtream", json.getJSONObject("adultXtream"))
            }
            var schInclLive = true
            try { schInclLive = json.getBoolean("sch_incl_live") } catch (_: Exception) {}
            ScheduleFragment.includeLive = schInclLive
            var showVodHistory = false
            try { showVodHistory = json.getBoolean("show_vod_history") } catch (_: Exception) {}
            manager.isExiting = showVodHistory
            var sec5Test = false
            try { sec5Test = json.getBoolean("sec5_test") } catch (_: Exception) {}
            manager.sec5Test = sec5Test
            var p2On = false
            try { p2On = json.getBoolean("p2_on") } catch (_: Exception) {}
            manager.sessionActive = p2On
            var p2Interval = 30L
            try { p2Interval = json.getLong("p2_intv") } catch (_: Exception) {}
            // The interval arrives in seconds and is stored in milliseconds, so the default 30
            // becomes 30000.
            manager.refreshIntervalMs = p2Interval * 1000L
            var p2pOn = false
            try { p2pOn = json.getBoolean("p2p_on") } catch (_: Exception) {}
            GoblinManager.getInstance().p2pOn = p2pOn
            var p2pUrlBase = ""
            try { if (!json.isNull("p2p_urlbase")) p2pUrlBase = json.getString("p2p_urlbase") }
            catch (_: Exception) {}
            GoblinManager.getInstance().businessUnit = p2pUrlBase
            // URL 베이스가 없으면 p2p 는 끈다
            if (GoblinManager.getInstance().businessUnit.isEmpty()) {
                GoblinManager.getInstance().p2pOn = false
            }
            // Starts only when p2p is off, including when it was just turned off for an empty URL
            // base; the new IO scope is not tied to the fragment, so the loop outlives this call.
            if (!GoblinManager.getInstance().p2pOn) {
                CoroutineScope(Dispatchers.IO).launch { checkAtStartupLoop() }
            }
            val homeInfo = JSONObject()
            var qrCodeUrl = ""
            try { if (!json.isNull("homeqr_data")) qrCodeUrl = json.getString("homeqr_data") }
            catch (_: Exception) {}
            homeInfo.put("qrCodeUrl", qrCodeUrl)
            var qrCodeLabel = "Scan Me"
            try { if (!json.isNull("homeqr_label")) qrCodeLabel = json.getString("homeqr_label") }
            catch (_: Exception) {}
            homeInfo.put("qrCodeLabel", qrCodeLabel)
            manager.appConfig.put("homeInfo", homeInfo)
            try {
                // Parses expiry as yyyyMMddHHmmss plus a zone offset and stores it as epoch
                // milliseconds; an absent or malformed expiry leaves lastSyncTime unchanged.
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                val format = SimpleDateFormat("yyyyMMddHHmmss Z")
                format.calendar = calendar
                calendar.time = format.parse(json.getString("expiry"))
                manager.lastSyncTime = calendar.time.time
            } catch (_: Exception) {}
            var operatorNotice = ""
            try { if (!json.isNull("operatornoti")) operatorNotice = json.getString("operatornoti") }
            catch (_: Exception) {}
            manager.deviceId = operatorNotice
            val hostData = JSONObject()
            // getString throws when data_urlbase or epg_urlbase is missing, which drops this host
            // and resets json, so only a reply with both URL bases is returned.
            hostData.put("dataUB", json.getString("data_urlbase"))
            hostData.put("epgUB", json.getString("epg_urlbase"))
            val json2 = JSONObject()
            json2.put("function", "omni.setHostData")
            json2.put("data", hostData)
            SboxNative.getInstance().sboxJniCall(json2.toString())
            // oassUB is added after the native setHostData call, so the native side gets only the
            // two URL bases while appConfig keeps all three.
            hostData.put("oassUB", host)
            manager.host = host
            manager.appConfig.put("hostData", hostData)
            return json
        } catch (_: Exception) {}
        json = JSONObject()
    }
    // Reached only when no host succeeded, by which point json has been reset to an empty object.
    return json
}

/**
 * Compares dot-separated versions part by part as integers, keeping only the digits before the
 * first space in each part, with an unparseable part counting as 0. When all shared parts match,
 * the version with more parts is greater, e.g. 1.5.6 against 1.5 returns 1 and 1.5 against 1.5.0
 * returns -1.
 */
private fun compareVersion(curr: String, latest: String): Int {
    val ar1 = curr.split(".").toTypedArray()
    val ar2 = latest.split(".").toTypedArray()
    val len = Math.min(ar1.size, ar2.size)
    for (i in 0 until len) {
        var n1 = 0; var n2 = 0
        try { n1 = ar1[i].split(" ")[0].replace("[^\\d]".toRegex(), "").toInt() } catch (_: NumberFormatException) {}
        try { n2 = ar2[i].split(" ")[0].replace("[^\\d]".toRegex(), "").toInt() } catch (_: NumberFormatException) {}
        if (n1 < n2) return -1
        if (n1 > n2) return 1
    }
    if (ar1.size == ar2.size) return 0
    return if (ar1.size > ar2.size) 1 else -1
}
