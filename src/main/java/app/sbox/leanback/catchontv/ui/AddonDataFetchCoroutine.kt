/*
 * Runs one addon fetch of the URL held in the shared reference and returns an empty JSONObject if
 * the fetch throws.
 */
package app.sbox.leanback.catchontv.ui

import addons.AddonClient
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class AddonDataFetchCoroutine(private val addon: AddonClient, private val url: Ref.ObjectRef<String>) {
    operator fun invoke(): JSONObject {
        return try {
            addon.fetch(url.element)
        } catch (_: Exception) {
            JSONObject()
        }
    }
}
