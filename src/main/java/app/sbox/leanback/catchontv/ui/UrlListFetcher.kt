package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager
import kotlinx.coroutines.CoroutineScope

/** Fetches stream list for omniiptv:// URLs. Runs on IO. */
internal class UrlListFetcher(private val url: String) {
    /**
     * The return type is Any; the caller casts the result to JSONArray.
     */
    suspend fun CoroutineScope.fetch(): Any {
        return ContentsManager.getInstance().fetchUrlList(url)
    }
}
