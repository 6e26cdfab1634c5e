/*
 * Calls ContentsManager's fetchUrlList synchronously for one URL; its callers run it on
 * Dispatchers.IO.
 */
package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager

class UrlListFetchCoroutine(
    private val url: String,
) {
    operator fun invoke() =
        ContentsManager.getInstance().fetchUrlList(url)
}
