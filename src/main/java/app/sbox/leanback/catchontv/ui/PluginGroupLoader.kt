/*
 * Returns the item list of one provider group, found through the row item's plugin name and
 * groupId in the contents manager's providers.
 */
package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PluginGroupLoader(private val item: Ref.ObjectRef<JSONObject>) {
    suspend operator fun invoke(): ArrayList<JSONObject> {
        try {
            val plugins = ContentsManager.getInstance().providersByName
            val rowItem = item.element
            var pluginName = ""
            try {
                if (!rowItem.isNull("plugin")) {
                    pluginName = rowItem.getString("plugin")
                }
            } catch (_: Exception) {
            }
            val groupMap = plugins[pluginName]!!.groupMap
            var groupId = ""
            try {
                if (!rowItem.isNull("groupId")) {
                    groupId = rowItem.getString("groupId")
                }
            } catch (_: Exception) {
            }
            var group = groupMap.getJSONObject(groupId)
            // Any failure, such as an unknown plugin hitting the !!, a missing group or a list
            // that is not an ArrayList, returns an empty list instead.
            return group.get("list") as ArrayList<JSONObject>
        } catch (_: Exception) {
            return ArrayList<JSONObject>()
        }
    }
}
