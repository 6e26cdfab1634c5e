/*
 * Builds the event cards for one service by looking up its id in the event catalog's per-service
 * map, returning copies tagged with cardType evtsub.
 */
package app.sbox.leanback.catchontv.ui

import app.channels.EventCatalog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class EventItemsLoader(private val item: Ref.ObjectRef<JSONObject>) {
    suspend operator fun invoke(): ArrayList<JSONObject> {
        val eventCatalog = EventCatalog.getInstance()
        val service: JSONObject = (item.element)!!
        val resultList = ArrayList<JSONObject>()
        try {
            val serviceId = service.getString("id")
            // A missing id, a service with no catalog entry (the cast of a null fails) or any
            // other exception ends the loop and returns what was collected so far, possibly
            // nothing.
            for (catalogEvent in eventCatalog.eventsByService[serviceId] as ArrayList<JSONObject>) {
                // Copy each event so the catalog's own entries are left untouched
                val event = JSONObject(catalogEvent.toString())
                event.put("cardType", "evtsub")
                resultList.add(event)
            }
        } catch (_: Exception) {
        }
        return resultList
    }
}
