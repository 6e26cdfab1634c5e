/*
 * Rebuilds the program guide list for one channel. It installs a fresh EpgListAdapter, selects the
 * first row, and shows the guide panel only when the adapter has rows. When the list is empty and
 * fetching was asked for, the channel is offered to the priority queue of the program data update,
 * unless it has no EPG id or its programs are already cached, and the panel is hidden.
 */
package app.livetv.guide

import android.view.View
import app.channels.ChannelList
import app.channels.ProgramDataManager
import guide.EpgListAdapter
import j2.JsonUtils

class EpgLoadRunnable(val fragment: LiveChannelFragment, val channelId: String,
                      val fetchEpg: Boolean) : Runnable {

    override fun run() {
        try {
            fragment.epgGridView.adapter = EpgListAdapter(fragment.requireContext(), channelId, fragment)
            (fragment.epgGridView.adapter as EpgListAdapter).notifyDataSetChanged()
            fragment.epgGridView.setSelectedPosition(0)
            if ((fragment.epgGridView.adapter as EpgListAdapter).itemCount > 0) {
                fragment.mEpgView.visibility = View.VISIBLE
            } else {
                if (fetchEpg) {
                    val channel =
                        ChannelList.getInstance().channelIndex.getJSONObject(channelId)
                    // A channel with no epgId gets the empty default, so the queueing below is
                    // skipped.
                    val epgId = JsonUtils.getString(channel, "epgId", "")!!
                    // Queue the channel for an EPG update unless its programs are already loaded
                    if (epgId.isNotEmpty())if (!ProgramDataManager.getInstance().programCache.has(channelId)) {
                        ProgramDataManager.getInstance().updateViewModel.priorityChannelIds.offer(channelId)
                    }
                }
                fragment.mEpgView.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }
}
