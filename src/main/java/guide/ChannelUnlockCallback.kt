/*
 * Receives the PIN dialog result for a channel: on success it unlocks the channel in
 * ContentsManager and refreshes the channel grid so the lock marker disappears, and a false result
 * changes nothing.
 */
package guide

import app.channels.ContentsManager
import search.PinCodeDialogFragment
import org.json.JSONObject

class ChannelUnlockCallback(channel : JSONObject, channelHolder : ChannelRowHolder) :   PinCodeDialogFragment.PinListener {
  val channel : JSONObject
  val channelHolder : ChannelRowHolder
  init {
     this.channel = channel
     this.channelHolder = channelHolder
  }
  override fun onResult(result: Boolean) {
          if (!result) {
            return
          }
          ContentsManager.getInstance().unlockContent(channel)
          (channelHolder.fragment!!.chGridView.adapter as ChannelListAdapter).notifyDataSetChanged()
   }
}
