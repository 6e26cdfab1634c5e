/*
 * Sends a prepay code through the native bridge, caches any stream entries it returns, and then
 * either closes the splash input form and loads data or shows a failure dialog. The request and
 * parsing run inside async on the IO dispatcher, while the busy indicator and all UI work stay in
 * the caller's scope around the await. PrepayCodeCoroutine wraps the same call as a suspend
 * function object so a listener can launch it.
 */
package app.livetv.guide

import appinfo.AppInfo
import search.AlertDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import http.SboxHttpClient
import org.json.JSONObject
import r2.SplashFragment

// 선불 코드 활성화(oass.actiByPrepayCode) 요청 후 결과 처리.

internal suspend fun CoroutineScope.prepayCode(fragment: SplashFragment, inputCode: String) {
    // Throws if no main activity is registered; the busy overlay is cleared again after the await,
    // whatever the outcome.
    val activity = app.sbox.leanback.catchontv.SboxApplication.mainActivity!!
    activity.setBusyVisible(true)
    val result = async(Dispatchers.IO) {
        val ds = app.channels.ContentsManager.getInstance()
        // code1 == code2 == 입력값
        val cJson = org.json.JSONObject()
        cJson.put("function", "oass.actiByPrepayCode")
        cJson.put("app", "catchontv")
        cJson.put("host", ds.host)
        cJson.put("code1", inputCode)
        cJson.put("code2", inputCode)
        SboxHttpClient.factory.getInstance()
        val response = com.synedor.leanback.utils.SboxNative.getInstance().sboxJniCall(cJson.toString())
        var jsonObject: JSONObject
        try {
            // An unparseable response lands in the outer catch and becomes an empty object, whose
            // missing result leads to the failure dialog.
            jsonObject = org.json.JSONObject(response)
            try {
                val oj = jsonObject.getJSONObject("xtreamInfo")
                for (key in oj.keys()) {
                    try {
                        // Each entry is cached under its key and also carries that key itself,
                        // e.g. key a gives an object whose key field is a.
                        val xui = oj.getJSONObject(key); xui.put("key", key)
                        ds.epgCache.put(key, xui)
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
            if (jsonObject.has("adultXtream"))
                ds.epgCache.put("adultXtream", jsonObject.getJSONObject("adultXtream"))
        } catch (_: Exception) {
            jsonObject = org.json.JSONObject()
        }
        jsonObject
    }
    val jsonObject: JSONObject? = result.await()
    val mainActivity = app.sbox.leanback.catchontv.SboxApplication.mainActivity!!
    mainActivity.setBusyVisible(false)
    if (jsonObject != null) {
        var activate = -1
        try { activate = jsonObject.getInt("result") } catch (_: Exception) {}
        // Only a result of exactly 0 counts as success; a missing or non-integer result stays -1.
        if (activate == 0) {
            // 성공 — 입력 폼 닫고 데이터 로드
            fragment.inputView.visibility = android.view.View.GONE
            fragment.loadData()
            return
        }
    }
    // 실패 다이얼로그
    val title = AppInfo.getAppNameResId()
    val message = app.sbox.leanback.catchontv.R.string.err_msg_active_prepay_code
    val dialog = AlertDialogFragment(fragment.requireActivity(), title, message, fragment.iconResId)
    dialog.addButton(app.sbox.leanback.catchontv.R.string.ok,
        PrepayDialogClickListener(fragment, 3))
    val act = app.sbox.leanback.catchontv.SboxApplication.mainActivity
    if (act != null) {
        dialog.show(act.getSupportFragmentManager(), null)
        // Runs the show transaction at once so getDialog returns the dialog and the dismiss
        // listener can be attached.
        act.getSupportFragmentManager().executePendingTransactions()
        dialog.getDialog()?.setOnDismissListener(
            PrepayDismissListener(fragment, 3))
    }
}

/** The prepay-code request as a coroutine body, for the button listener to launch. */
class PrepayCodeCoroutine(private val fragment: SplashFragment, private val code: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = scope.prepayCode(fragment, code)
}
