/*
 * Fetches an event feed through a native call and rebuilds the catalog's shared indexes of
 * services, teams and events from it. It then returns UI section objects: a services section
 * followed by one section per service. Services are read first, teams second and events last, so
 * each event can find its service by id. Every field is cleared or replaced on each successful
 * fetch. A single instance is shared through getInstance.
 */
package app.channels

import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import com.synedor.leanback.utils.SboxNative
import content.ItemComparator
import content.ItemOrder
import content.JsonSortComparator
import content.NativeSigner
import j2.JsonUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.TimeZone
import org.json.JSONObject

class EventCatalog {
    var services = ArrayList<JSONObject>()
    /**
     * Keyed by service id; when the feed repeats an id, only the first service object is kept.
     */
    var servicesById = JSONObject()
    /**
     * Holds only services that have at least one event, added when their first event is read and
     * later sorted.
     */
    var serviceList = ArrayList<JSONObject>()
    /**
     * Maps a service id to a Kotlin ArrayList stored as a raw JSONObject value, so reads must cast
     * it back.
     */
    var eventsByService = JSONObject()
    var teamsById = JSONObject()
    val events = ArrayList<JSONObject>()

    // Loads the hot-events feed and builds a services section followed by one section per service.
    fun buildSections(): ArrayList<JSONObject> {
        val out = ArrayList<JSONObject>()
        // If the response is not valid JSON, the method returns before anything is cleared, so the
        // previous catalog stays intact.
        val response = NativeSigner.callNative(JsonUtils.singleJson("function", "cocoa.hotEvents"), "json.toString()", SboxNative.getInstance())
        val feed = try {
            JSONObject(response)
        } catch (_: Exception) {
            return out
        }
        // A missing or null base yields an empty prefix, so each icon value is used as given.
        val baseSvcIcon = try { if (feed.isNull("svcIUBase")) "" else feed.getString("svcIUBase") } catch (_: Exception) { "" }
        val baseTeamIcon = try { if (feed.isNull("teamIUBase")) "" else feed.getString("teamIUBase") } catch (_: Exception) { "" }
        val baseEventIcon = try { if (feed.isNull("eventIUBase")) "" else feed.getString("eventIUBase") } catch (_: Exception) { "" }

        try {
            // The reset happens only after a parse succeeds; if an array is then missing, the
            // method returns empty with the fields already cleared.
            services.clear()
            servicesById = JSONObject()
            serviceList.clear()
            eventsByService = JSONObject()
            teamsById = JSONObject()
            events.clear()
            val arrService = try { feed.getJSONArray("serviceDb") } catch (_: Exception) { return out }
            for (i in 0 until arrService.length()) {
                try {
                    val service = arrService.getJSONObject(i)
                    val id = service.getString("id")
                    service.put("icon", baseSvcIcon + service.getString("icon"))
                    service.put("type", "folder")
                    service.put("viewType", "grid")
                    service.put("gridMaxCol", 1)
                    service.put("isCocoaEvt", true)
                    service.put("focusHighlight", 4)
                    services.add(service)
                    // The services list keeps duplicates even though the map keeps only the first.
                    if (!servicesById.has(id)) servicesById.put(id, service)
                } catch (_: Exception) {}
            }
            val arrTeam = try { feed.getJSONArray("teamDb") } catch (_: Exception) { return out }
            for (i in 0 until arrTeam.length()) {
                // A bad team entry or one without an id is skipped without affecting the rest.
                val team = try { arrTeam.getJSONObject(i) } catch (_: Exception) { continue }
                val teamId = try { team.getString("id") } catch (_: Exception) { continue }
                try {
                    team.put("icon", baseTeamIcon + team.getString("icon"))
                    if (!teamsById.has(teamId)) teamsById.put(teamId, team)
                } catch (_: Exception) {}
            }
            val tzUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // The Z offset in each start string fixes the instant; the UTC calendar only receives
            // the parsed result.
            val sdf = SimpleDateFormat("yyyyMMddHHmmss Z")
            sdf.calendar = tzUtc
            val arrEvent = try { feed.getJSONArray("events") } catch (_: Exception) { return out }
            for (i in 0 until arrEvent.length()) {
                try {
                    val event = arrEvent.getJSONObject(i)
                    val svcId = event.getString("svcId")
                    val bgImg = try { if (event.isNull("bgImg")) "" else event.getString("bgImg") } catch (_: Exception) { "" }
                    if (bgImg.isNotEmpty()) event.put("bgImg", baseEventIcon + bgImg)
                    event.put("type", "cocoaEvt")
                    val start = try { (if (event.isNull("start")) "0" else event.getString("start")) } catch (_: Exception) { "0" }
                    // If parsing throws, the enclosing catch drops the whole event.
                    tzUtc.time = sdf.parse(start)
                    val startUtcMs = tzUtc.time.time
                    event.put("startUtcMs", startUtcMs)
                    val dura = try { event.getInt("dura") } catch (_: Exception) { 0 }
                    if (dura > 0) {
                        val end = Calendar.getInstance()
                        end.time = java.util.Date(startUtcMs)
                        // The end is the start plus dura minutes; for example, dura 90 gives
                        // endUtcMs = startUtcMs + 5,400,000.
                        end.add(Calendar.MINUTE, dura)
                        event.put("endUtcMs", end.time.time)
                    }
                    events.add(event)
                    val evtList: ArrayList<JSONObject>
                    if (!eventsByService.has(svcId)) {
                        // An unknown svcId throws here after the event was already added to
                        // events, so it appears only in the flat list.
                        serviceList.add(servicesById.getJSONObject(svcId))
                        evtList = ArrayList()
                        eventsByService.put(svcId, evtList)
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        evtList = eventsByService.get(svcId) as ArrayList<JSONObject>
                    }
                    evtList.add(event)
                } catch (_: Exception) {}
            }
            // If a sort throws, the list keeps its insertion order.
            try { Collections.sort(events, ItemOrder.START_TIME_ASCENDING) } catch (_: Exception) {}
            try { Collections.sort(serviceList, JsonSortComparator.byNumSafe) } catch (_: Exception) {}
            try {
                // The first section is always the services list, named from a string resource.
                out.add(JSONObject().apply {
                    put("name", SboxApplication.appContext.resources.getString(R.string.services))
                    put("list", serviceList)
                })
            } catch (_: Exception) { return out }
            for (i in 0 until serviceList.size) {
                try {
                    val section = JSONObject()
                    section.put("name", serviceList[i].getString("name"))
                    @Suppress("UNCHECKED_CAST")
                    val evtList = eventsByService.get(serviceList[i].getString("id")) as ArrayList<JSONObject>
                    try { Collections.sort(evtList, ItemComparator.byStartTime) } catch (_: Exception) {}
                    try {
                        section.put("list", evtList)
                        out.add(section)
                    } catch (_: Exception) {}
                } catch (_: Exception) {}
            }
        } catch (_: Exception) { return out }
        return out
    }
    companion object {
        @Volatile
        private var instance: EventCatalog? = null
        /**
         * Double-checked locking on the volatile field creates at most one instance across
         * threads.
         */
        fun getInstance(): EventCatalog = instance ?: synchronized(this) { instance ?: EventCatalog().also { instance = it } }
    }
}
