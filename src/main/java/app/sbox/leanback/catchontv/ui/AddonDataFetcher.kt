/*
 * Fetches JSON from the addon for the current URL, and returns an empty JSON object whenever the
 * fetch throws.
 */
package app.sbox.leanback.catchontv.ui

import addons.AddonClient
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class AddonDataFetcher internal constructor(private val addon: AddonClient, private val url: Ref.ObjectRef<String>) {
    suspend operator fun invoke(): JSONObject {
        return try {
            addon.fetch(url.element)
        } catch (e: Exception) {
            JSONObject()
        }
    }
}
