package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PluginGroupLoader(private val item: Ref.ObjectRef<JSONObject>) {
    suspend operator fun invoke(): ArrayList<JSONObject> {
        try {
            val plugins = ContentsManager.getInstance().providersByName
            val _item = item.element
            var pluginName = ""
            try {
                if (!_item.isNull("plugin")) {
                    pluginName = _item.getString("plugin")
                }
            } catch (_: Exception) {
            }
            // An unknown or absent plugin name throws here, and the outer catch turns it into an
            // empty list.
            val pluginConfig = plugins[pluginName]!!.groupMap
            var groupId = ""
            try {
                if (!_item.isNull("groupId")) {
                    groupId = _item.getString("groupId")
                }
            } catch (_: Exception) {
            }
            var grouped = pluginConfig.getJSONObject(groupId)
            // Returns the stored list itself, so callers share it with the plugin config.
            return grouped.get("list") as ArrayList<JSONObject>
        } catch (_: Exception) {
            return ArrayList<JSONObject>()
        }
    }
}
