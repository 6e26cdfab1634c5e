/*
 * Handles the three buttons of the channel group filter dialog, chosen by the action code. Actions
 * 0 and 1 set every entry of the adapter's group filter map to true or false, then redraw the rows
 * of whichever list the adapter feeds. Any other action makes that map the stored group filter and
 * forces every default channel group on. It then saves the config, reloads the channel list,
 * notifies content listeners, reports button 1 to the dialog listener and closes the dialog.
 */
package app.livetv.guide

import android.view.View
import app.channels.ChannelList
import app.channels.ContentsManager
import guide.GroupTagRowHolder
import guide.GroupTagAdapter
import java.util.Locale

class GroupFilterClickListener(val fragment: GroupSetFragment, val action: Int) : View.OnClickListener {
    // 0 checks every group, 1 unchecks every group, anything else applies the filter and closes the dialog
    override fun onClick(clickedView: View?) {
        when (action) {
            0 -> {
                var adapter = fragment.recyclerView.adapter as GroupTagAdapter
                var it: Iterator<String> = adapter.mGroupFilterMap.keys()
                while (it.hasNext()) {
                    adapter.mGroupFilterMap.put(it.next(), true)
                }
                // The map belongs to the adapter, but the rows to redraw sit in whichever
                // RecyclerView shows this adapter. isEssentialPanel picks between the essential
                // panel view and the main list.
                val view = if (adapter.isEssentialPanel) {
                    adapter.groupSetFragment!!.essentialGroupView
                } else {
                    adapter.groupSetFragment!!.recyclerView
                }
                // Rows are rebound in place so the checkmarks update without rebuilding the
                // sidebar; a row off screen has no holder, so it is marked changed for its next bind.
                for (index in 0 until adapter.groups.size) {
                    val holder = view!!.findViewHolderForAdapterPosition(index) as GroupTagRowHolder?
                    if (holder == null) { adapter.notifyItemChanged(index); continue }
                    // A visible row is rebound at once from its group entry, so its check state
                    // follows the map just changed.
                    holder.bindItem(adapter.groups[index], false, adapter.isEssentialPanel)
                }
                return
            }
            1 -> {
                var adapter = fragment.recyclerView.adapter as GroupTagAdapter
                var it: Iterator<String> = adapter.mGroupFilterMap.keys()
                while (it.hasNext()) {
                    adapter.mGroupFilterMap.put(it.next(), false)
                }

                val view = if (adapter.isEssentialPanel) {
                    adapter.groupSetFragment!!.essentialGroupView
                } else {
                    adapter.groupSetFragment!!.recyclerView
                }
                for (index in 0 until adapter.groups.size) {
                    val holder = view!!.findViewHolderForAdapterPosition(index) as GroupTagRowHolder?
                    if (holder == null) { adapter.notifyItemChanged(index); continue }
                    // Same rebinding as the check-all branch, now with every entry false.
                    holder.bindItem(adapter.groups[index], false, adapter.isEssentialPanel)
                }
                return
            }
                else -> {
                    var adapter = fragment.recyclerView.adapter as GroupTagAdapter
                    var it: Iterator<String> = adapter.mGroupFilterMap.keys()
                    while (it.hasNext()) {
                        val k = it.next()
                        val v = adapter.mGroupFilterMap.getBoolean(k)
                    }
                    val channelList = ChannelList.getInstance()
                    // The adapter's current map is written under the config key and also set as
                    // the content manager's live filter.
                    val chMap = adapter.mGroupFilterMap
                    ContentsManager.getInstance().appConfig.put("chGroupFilterMap", chMap)
                    ContentsManager.getInstance().chGroupFilterMap = chMap
                    // Every key of channelDefaults is lowercased and forced to true, so default
                    // groups stay enabled whatever was unchecked. For example, a default key
                    // "News" sets "news" to true.
                    it = ContentsManager.getInstance().channelDefaults.keys()
                    while (it.hasNext()) {
                        ContentsManager.getInstance().chGroupFilterMap.put(it.next().lowercase(Locale.getDefault()), true)
                    }
                    // The filter is saved before the channel list is reloaded and content
                    // listeners are notified.
                    ContentsManager.getInstance().saveConfig()
                    channelList.loadChannels(false)
                    ContentsManager.notifyChanged(ContentsManager.getInstance(), false)
                    // The dialog listener, if any, gets the dialog with button code 1 before the
                    // dialog is dismissed.
                    if (fragment.listener != null) {
                        fragment.listener!!.onClick(fragment.dialog, 1)
                    }
                    fragment.dismiss()
            }
        }
    }
}
