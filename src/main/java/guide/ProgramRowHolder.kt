/*
 * Shows one EPG programme from a JSON object and reacts to it. bindProgram fills the title, start
 * and end times, description, alarm marker and image, then attaches this holder as focus and click
 * listener. Focus reveals the description and shows a live marker when the current time lies
 * within [startUtcMs, endUtcMs). A click on a programme that has not started toggles its alarm in
 * AlarmManager and rebinds; otherwise it starts playback of the programme's channel and closes the
 * guide. The long-click and key handlers return false and leave those events unhandled.
 */
package guide

import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.channels.ChannelList
import app.livetv.guide.LiveChannelFragment
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.manager.AlarmManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import guide2.TimeFormatter
import org.json.JSONObject
import java.util.Date

class ProgramRowHolder(itemView: View , fragment : LiveChannelFragment?) : RecyclerView.ViewHolder(itemView),  View.OnFocusChangeListener, View.OnClickListener, View.OnLongClickListener , View.OnKeyListener {
    var program : JSONObject? = null
    var fragment : LiveChannelFragment?
     init {
        this.fragment = fragment
     }

    override fun onLongClick(view: View?): Boolean {

      return false;
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val epgDescView = this.itemView.findViewById<View>(R.id.epgDescView)
        val liveIndView = this.itemView.findViewById<View>(R.id.isLiveView)
        val programTitle = this.itemView.findViewById<TextView>(R.id.epgProgramName)
        if(hasFocus){
          programTitle.setTextColor(SboxApplication.appContext.getResources().getColor(R.color.program_guide_table_header_column_channel_name_text_color))
          var start:Long = 0;
          var end:Long = 0;
          // The program field is set only by bindProgram, which must run before focus can arrive.
          val current = program!!
          try {
            start = current.getLong("startUtcMs");
          } catch (e: Exception) {
          }
          try {
            end = current.getLong("endUtcMs");
          } catch (e: Exception) {
          }

          val currentStamp = Date().time
          // The interval is half-open: with start 1000 and end 2000, the time 2000 is no longer
          // live. Missing times stay 0, so such a programme is never live.
          if (currentStamp >= start && currentStamp < end) {
           liveIndView.visibility = View.VISIBLE
          }else{
          // INVISIBLE keeps the marker's space, so the row layout does not shift as focus moves.
          liveIndView.visibility = View.INVISIBLE
          }
          epgDescView.visibility = View.VISIBLE
        }else{
            // The description is shown only on the focused row, which keeps unfocused rows
            // compact.
            epgDescView.visibility = View.GONE
            programTitle.setTextColor(SboxApplication.appContext.getResources().getColor(R.color.program_guide_side_panel_text_color_unfocused))
       }
     }

     fun bindProgram(p: JSONObject){
         program = p;
         val epgName = this.itemView.findViewById<TextView>(R.id.epgProgramName)
         var title: String? = null;
         try {
             if (!p.isNull("title")) {
                 title = p.getString("title")
             }
         } catch (e: Exception) {
         }
         epgName.text = title
         val epgStart = this.itemView.findViewById<TextView>(R.id.epgStartTime)
         var startUtc: Long = 0
         try {
             startUtc = p.getLong("startUtcMs")
         } catch (e: Exception) {
         }
         // A missing start time is passed to the formatter as 0.
         epgStart.text = TimeFormatter.format(startUtc)

         val epgEnd = this.itemView.findViewById<TextView>(R.id.epgEndTime)
         var endUtc: Long = 0
         try{
            endUtc = p.getLong("endUtcMs")
         }catch (e: Exception) {           
         }
         epgEnd.text =  TimeFormatter.format(endUtc)

         val epgDesc = this.itemView.findViewById<TextView>(R.id.epgDesc)
         var desc: String = ""
         try {
             if (!p.isNull("desc")) {
                 desc = p.getString("desc")
             }
         } catch (e: Exception) {
         }
         epgDesc.text = desc
         // An empty or missing description is replaced by the "no information" text.
         if(epgDesc.text.length == 0){
           epgDesc.text =  SboxApplication.appContext.getResources().getString(R.string.program_title_for_no_information)
         }
         val epgAlarm = this.itemView.findViewById<ImageView>(R.id.alarmImg)
         if(AlarmManager.getInstance().hasAlarm(p)){
             epgAlarm.visibility = View.VISIBLE;
         }else{
             epgAlarm.visibility = View.GONE;
         }
         var icon: String = ""
         try {
             if (!p.isNull("icon")) {
                 icon = p.getString("icon")
                }
         } catch (e: Exception) {
         }

         val programImage = this.itemView.findViewById<ImageView>(R.id.epgImg)
         // With no icon the image is hidden. VISIBLE is set only after the Glide call returns
         // without throwing.
         if(icon.isEmpty()) {
            programImage.visibility = View.GONE;
         }else{
          try {
            Glide.with(SboxApplication.appContext)
               .load(icon)
               .override (128 , Target.SIZE_ORIGINAL)
               .into(programImage);
            programImage.visibility = View.VISIBLE;
          } catch (e: Exception) {
          }

         }
         // Listeners are attached at bind time, so an unbound row reacts to neither focus nor
         // clicks.
         this.itemView.setOnFocusChangeListener(this)
         this.itemView.setOnClickListener(this)
      }


    override fun onClick(view: View?) {
       val allChannels =  ChannelList.getInstance().channelIndex
       val current = program!!
       var channelId : String = "" ;
       try {
         if(!current.isNull("channelId")){
            channelId  = current.getString("channelId")
         }
       } catch (e: Exception) {
       }
       
       // The channel is resolved from channelIndex by the programme's channelId before the branch
       // is chosen. A missing channelId looks up "".
       val channel = allChannels.getJSONObject(channelId)!!
       val currentStamp = System.currentTimeMillis()
       var startUtc: Long = 0
       try {
         startUtc = current.getLong("startUtcMs");
       } catch (e: Exception) {
       }
       // Only programmes that have not yet started toggle an alarm. For example, with startUtc
       // 5000 and now 4000 the alarm is toggled, while with now 6000 the channel plays, even if
       // the programme has already ended.
       if(currentStamp <   startUtc){

          val alarmManager = AlarmManager.getInstance()
          val removeAlarm =  alarmManager.hasAlarm(current)
          if(removeAlarm){
             AlarmManager.getInstance().removeAlarm(current);
          }else{
            AlarmManager.getInstance().addAlarm(current);
          }
          // Rebinding re-reads hasAlarm, so the alarm marker reflects the toggle.
          bindProgram(current);
       }else{
          val currentActivity = SboxApplication.playerActivity!!
           currentActivity.startPlayback(channel)
           fragment!!.updateCurrentGroupId()
           (fragment!!.chGridView.adapter as ChannelListAdapter).notifyDataSetChanged()
           fragment!!.hide();   
       }

    }

}
