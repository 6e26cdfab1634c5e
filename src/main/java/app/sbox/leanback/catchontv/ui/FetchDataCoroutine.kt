/*
 * Wraps a single synchronous ContentsManager directory fetch for a url, which callers run on the
 * IO dispatcher.
 */
package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager
import org.json.JSONObject

class FetchDataCoroutine(
    private val url: String
) {
    fun run(): JSONObject {
        return ContentsManager.getInstance().fetchDirectory(url)
    }
}
