package app.livetv.guide

import android.view.View
import app.channels.ChannelList
import app.channels.ProgramDataManager
import guide.EpgListAdapter
import j2.JsonUtils

class EpgLoadRunnable(val epgFragment: LiveChannelFragment, val channelId: String,
                      val fetchEpg: Boolean) : Runnable {

    override fun run() {
        val fragment: LiveChannelFragment = epgFragment
        val chId: String = channelId
        val fetch = fetchEpg
        val defaultPosition = LiveChannelFragment.DEFAULT_POSITION
        try {
            fragment.epgGridView.adapter = EpgListAdapter(fragment.requireContext(), chId, fragment)
            (fragment.epgGridView.adapter as EpgListAdapter).notifyDataSetChanged()
            fragment.epgGridView.setSelectedPosition(0)
            // Shows the programme panel only when the adapter already has entries; otherwise it is
            // hidden.
            if ((fragment.epgGridView.adapter as EpgListAdapter).itemCount > 0) {
                fragment.mEpgView.visibility = View.VISIBLE
            } else {
                if (fetch) {
                    val channel =
                        ChannelList.getInstance().channelIndex.getJSONObject(chId)
                    val epgId = JsonUtils.getString(channel, "epgId", "")!!
                    // Queue the channel for an EPG update unless its programs are already loaded
                    if (epgId.isNotEmpty())if (!ProgramDataManager.getInstance().programCache.has(chId)) {
                        ProgramDataManager.getInstance().updateViewModel.priorityChannelIds.offer(chId)
                    }
                }
                fragment.mEpgView.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }
}
