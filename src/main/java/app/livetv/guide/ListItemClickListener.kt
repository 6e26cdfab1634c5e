/*
 * Handles taps on the main fragment's list by reading the tapped JSON item and then asking for a
 * PIN, opening the live player, or opening a row browse view. The protected check runs first, so
 * this listener sends a flagged item only to the PIN dialog.
 */
package app.livetv.guide

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.SboxApplication
import search.PinCodeDialogFragment
import org.json.JSONObject

internal class ListItemClickListener(private val fragment: MainFragment) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = fragment.mainList.adapter.getItem(position) as JSONObject
        var isProtected = false
        // A missing or non-boolean isAdult leaves the item unprotected.
        try { isProtected = item.getBoolean("isAdult") } catch (_: Exception) {}
        if (isProtected) {
            val fm = fragment.requireActivity().getSupportFragmentManager()
            val listener = SelectIndexCallback(fragment, position)
            val dialog = PinCodeDialogFragment()
            dialog.listener = listener
            dialog.show(fm)
            return
        }
        val type = item.getString("type")
        if (type == "itv") {
            val intent = Intent(SboxApplication.appContext, PlayerActivity::class.java)
            intent.putExtra("isLive", true)
            fragment.startActivity(intent)
        } else {
            fragment.showRowBrowse(position, false)
        }
    }
}
