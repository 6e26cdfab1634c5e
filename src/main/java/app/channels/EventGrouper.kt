/*
 * Loads an event directory through ContentsManager and groups its events by league. A single
 * shared instance keeps three results of the last load: eventList holds every usable event sorted
 * by start time, leagueGroups holds one label entry per league in first-seen order, and groupMap
 * maps each league key to that league's events. loadEvents clears all three first and returns
 * leagueGroups.
 */
package app.channels

import app.sbox.leanback.catchontv.R
import content.ItemComparator
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone

class EventGrouper {
    companion object {

        @Volatile  // Ensures visibility across threads
        private var INSTANCE: EventGrouper? = null

        @JvmStatic
        fun getInstance(): EventGrouper {
            // Double-checked locking: the second null test inside synchronized stops two threads
            // from each creating an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: EventGrouper().also { INSTANCE = it }
            }
        }
    }
    var eventList = ArrayList<JSONObject>()
    var leagueGroups = ArrayList<JSONObject>()
    var groupMap = JSONObject()
    fun loadEvents(url: String): ArrayList<JSONObject> {
        eventList.clear()
        leagueGroups.clear()
        groupMap = JSONObject()
        val empty = ArrayList<JSONObject>()
        val json = ContentsManager.getInstance().fetchDirectory(url)
        try {
            val events = json.getJSONArray("list")
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            SimpleDateFormat("yyyyMMddHHmmss").apply { calendar = utc }

            for (i in 0 until events.length()) {
                try {
                    val event = events.getJSONObject(i)
                    // The key is the league name lowercased with spaces removed, so "Premier
                    // League" and "premier league" share "premierleague".
                    val groupId = event.getString("event_league").lowercase(Locale.getDefault()).replace(" ", "")
                    val leagueEvents: ArrayList<JSONObject>
                    if (!groupMap.has(groupId)) {
                        val league = JSONObject().apply {
                            put("label", event.getString("event_league"))
                            put("groupId", groupId)
                        }
                        leagueEvents = ArrayList()
                        leagueGroups.add(league)
                        groupMap.put(groupId, leagueEvents)
                    } else {
                        // Reads back the list stored at 171, so later events of the league join
                        // the same list that groupMap exposes.
                        leagueEvents = groupMap.get(groupId) as ArrayList<JSONObject>
                    }

                    event.put("type", "event")

                    val startTS = try {
                        if (!event.isNull("startTS")) event.getString("startTS") else null
                    } catch (e: Exception) {
                        null
                    }

                    // startTS is in seconds, e.g. "1200" gives 1200000 ms; an event with a
                    // missing, null or non-numeric startTS throws here and is left out of both
                    // lists.
                    event.put("startUtcMs", startTS!!.toLong() * 1000L)
                    event.put("iconResId", R.drawable.soccer_bg)

                    event.put("type", "event")
                    eventList.add(event)

                    leagueEvents.add(event)

                } catch (e: Exception) {
                }
            }
            try {
                Collections.sort(eventList, ItemComparator.byStartTime)
            } catch (e: Exception) {

            }
            return leagueGroups
        } catch (e: Exception) {
            // A directory without list returns an empty result, with the fields already cleared.
            return empty
        }
    }
}
