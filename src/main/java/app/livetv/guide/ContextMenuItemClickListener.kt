/*
 * Handles a choice from an event card's popup menu. The chosen entry's url is written into the
 * event. A future event then has its alarm switched on or off and its card redrawn, while any
 * other event is opened in the player. Two public constructors set the grid-or-rows flag from the
 * fragment's type, which decides which card presenter rebinds the anchor and whether the main rows
 * are refreshed afterwards. Every failure is swallowed, and the click is always reported as
 * handled.
 */
package app.livetv.guide

import android.app.Fragment
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

import androidx.leanback.widget.BaseCardView

import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.manager.AlarmManager
import app.sbox.leanback.catchontv.ui.RowBrowseFragment
import app.sbox.leanback.catchontv.ui.SubRowBrowseFragment

import com.synedor.leanback.cards.presenters.SboxEventBCardPresenter
import com.synedor.leanback.cards.presenters.SboxEventBSubCardPresenter

import org.json.JSONArray
import org.json.JSONObject

class ContextMenuItemClickListener private constructor(
    private val fromGrid: Boolean,
    private val items: JSONArray,
    private val event: JSONObject,
    private val anchor: View?,
    private val fragment: Fragment
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        try {
            // Menu item ids must equal the index of their entry in items. An id out of range
            // throws, and the outer catch ends the click with nothing done.
            val item = items.getJSONObject(menuItem.itemId)
            var alarmToggled = false
            try {
                event.put("url", item.getString("url"))
                val nowTs = System.currentTimeMillis()
                // Stays 0 when startUtcMs is absent or not a number, which makes the event count
                // as already started. For example, start 5000 with now 1000 toggles the alarm, but
                // a missing start plays the event.
                var eventStartTs = 0L
                try {
                    eventStartTs = event.getLong("startUtcMs")
                } catch (ignored: Exception) {

                }
                if (eventStartTs != 0L && nowTs < eventStartTs) {
                    alarmToggled = true
                    val alarmManager = AlarmManager.getInstance()
                    if (alarmManager.hasAlarm(event)) {
                        alarmManager.removeAlarm(event)
                    } else {
                        alarmManager.addAlarm(event)
                    }
                    // Row cards rebind with the row presenter and return at once, so only grid
                    // clicks fall through to refresh the main rows.
                    if (!fromGrid) {
                        SboxEventBCardPresenter.bindCardContent(
                            SboxApplication.appContext,
                            event,
                            anchor as BaseCardView
                        )
                        return true
                    }
                    SboxEventBSubCardPresenter.bindCardContent(
                        SboxApplication.appContext,
                        event,
                        anchor as BaseCardView
                    )
                    alarmToggled = true
                }
            } catch (ignored: Exception) {

            }
            // Reached for a future event whose card was not handled above; playback is skipped then.
            if (alarmToggled) {
                // Redraw the main rows so their cards show the changed alarm as well
                val contentFragment = SboxApplication.mainActivity!!.mainFragment!!.rowBrowseFragment!!.currentFragment
                if (contentFragment is RowBrowseFragment.ContentRowsFragment) {
                    contentFragment.verticalGridView.adapter!!.notifyDataSetChanged()
                }
                return true
            }
            val playerIntent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
            playerIntent.putExtra(
                "contents", event.toString()
            )
            fragment.startActivity(playerIntent)
        } catch (ignored: Exception) {

        }
        return true
    }

    constructor(
        items: JSONArray,
        event: JSONObject,
        anchor: View?,
        fragment: RowBrowseFragment.ContentRowsFragment
    ) : this(false, items, event, anchor, fragment)

    /**
     * Grid fragments set fromGrid, so the sub-card presenter rebinds the anchor.
     */
    constructor(
        items: JSONArray,
        event: JSONObject,
        anchor: View?,
        fragment: SubRowBrowseFragment.ContentGridFragment
    ) : this(true, items, event, anchor, fragment)
}
