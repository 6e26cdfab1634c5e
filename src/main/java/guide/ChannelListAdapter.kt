/*
 * Supplies a RecyclerView with one row per channel JSON object from the ChannelList group stored
 * under the given key. It shows only the channels whose "label" contains the fragment's search
 * text, ignoring case. The constructor loads the group and filters it at once; applyFilter
 * rebuilds filteredChannels and refreshes the whole list, and binding and counting read only
 * filteredChannels. Each bound row takes its name, logo, lock, favorite and now-playing markers
 * from ChannelList and ContentsManager, and its ChannelRowHolder handles all focus, click,
 * long-click and key events. The companion's selectedPosition is a single static value that
 * ChannelRowHolder reads and writes for wrap-around navigation.
 */
package guide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.channels.ChannelList
import app.channels.ContentsManager
import app.livetv.guide.LiveChannelFragment
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import org.json.JSONObject

class ChannelListAdapter(context: Context?, key : String , fragment : LiveChannelFragment?) : RecyclerView.Adapter<ChannelRowHolder>(){


    var key:String = "";
    var allChannels: ArrayList<JSONObject> = ArrayList<JSONObject>()
    var filteredChannels: ArrayList<JSONObject> = ArrayList<JSONObject>()
    var fragment:LiveChannelFragment?;

    init {
        this.key = key
        this.fragment = fragment
        // The position is a companion (static) value, so every new adapter resets it to the first
        // row for whichever holders read it.
        selectedPosition = 0
        try {
          // A missing group makes the cast throw, and a null fragment makes the next line throw.
          // Either failure lands in the catch, so the list stays empty because filteredChannels is
          // never filled.
          allChannels = ChannelList.getInstance().groups.get(this.key) as ArrayList<JSONObject>
          applyFilter(if(this.fragment!!.searchEdit.text != null) this.fragment!!.searchEdit.text.toString() else "")
        }catch (e: Exception) {
          // This also runs when only applyFilter failed, so allChannels is discarded even if the
          // group loaded.
          allChannels =  ArrayList<JSONObject>()
        } 
    }
    
    companion object {
        var selectedPosition: Int = 0
    }

    /**
     * A null or empty needle copies every channel in place. Otherwise a new list is built from the
     * channels whose label contains the needle anywhere, ignoring case: "news" matches "BBC News"
     * because indexOf returns 4. A channel without a label is treated as "" and never matches a
     * non-empty needle.
     */
    fun applyFilter(needle: String?) {
         if (needle.isNullOrEmpty()) {
            // Clearing in place keeps the same list object; only the matching branch swaps the
            // reference.
            filteredChannels.clear()
            filteredChannels.addAll(allChannels)
            notifyDataSetChanged()
            return
          }
          val matches = ArrayList<JSONObject>()
       // iterate list and filter
          for (i in 0  until allChannels.size) {
            try {
                   val channel = allChannels[i];
                   var label: String = "";
                  try {
                      if(!channel.isNull("label")){
                          label = channel.getString("label")
                      }
                  } catch (e: Exception) {
                  }
                if(label.indexOf(needle, ignoreCase = true) != -1){
                  matches.add(allChannels[i])
                }
               } catch (e: Exception) {
               }
         }   
         // The reference is replaced rather than refilled, so a caller holding the old list does
         // not see the filtered result.
         filteredChannels = matches
         notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelRowHolder {
        // viewType is the layout resource id itself, taken from getItemViewType, so it can be
        // inflated directly.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return ChannelRowHolder(view , this.fragment)
    }

    override fun getItemViewType(position: Int): Int {
        // Every row has the same type, so every holder can be reused for any position.
        return R.layout.channel_gird_row;
    }

    override fun getItemCount(): Int {
        return filteredChannels.size
    }

    override fun onBindViewHolder(holder: ChannelRowHolder, position: Int) {
        val channel = filteredChannels[position]
        // The holder keeps the channel so that its listeners act on whatever row data it currently
        // shows.
        holder.channel = channel;
        val channelNameView = holder.itemView.findViewById<TextView>(R.id.chName)
        var label: String? = null;
        try {
            if(!channel.isNull("label")){
               label = channel.getString("label")
            }
        } catch (e: Exception) {
        }
        channelNameView.text = label

        val channelLogo = holder.itemView.findViewById<ImageView>(R.id.chLogo)
        var thumb: String  = ""
        try {
            if(!channel.isNull("thumb")){
                thumb = channel.getString("thumb")
            }
        } catch (e: Exception) {
        }
        // An empty thumb shows the default live-TV icon. Otherwise Glide loads the image 128 wide
        // with its original height, using the application context.
        if(thumb!!.isEmpty()) {
            channelLogo.setImageResource(R.drawable.ic_baseline_live_tv_w)
        }else{
            try {
                Glide.with(SboxApplication.appContext)
                     .load(thumb)
                     .override (128 , Target.SIZE_ORIGINAL)
                     .into(channelLogo)
            } catch (e: Exception) {
            }

        }

        val channelLock = holder.itemView.findViewById<ImageView>(R.id.chBlock)
        // GONE rather than INVISIBLE, so a missing lock or favorite marker takes no space in the
        // row.
        if(ContentsManager.getInstance().isLocked(channel)){
            channelLock.visibility = View.VISIBLE
        }else{
            channelLock.visibility = View.GONE
        }

        val channelFav = holder.itemView.findViewById<ImageView>(R.id.chFav)
        if(ContentsManager.getInstance().isFavorite(channel)){
            channelFav.visibility = View.VISIBLE
        }else{
            channelFav.visibility = View.GONE
        }

        val isSelected = holder.itemView.findViewById<ImageView>(R.id.isPlayCh)
        try {
            // The now-playing marker appears when the row's id equals the selected channel's id.
            // No selected channel, or a missing id on either side, throws and hides the marker.
            if(ChannelList.getInstance().selectedChannel.getString("id").equals(channel.getString("id"))){
              isSelected.visibility = View.VISIBLE
            }else{
              isSelected.visibility = View.GONE
            }
        } catch (e: Exception) {
            isSelected.visibility = View.GONE
        }

        // Holders are reused across positions, so the listeners are re-attached on every bind.
        holder.itemView.setOnFocusChangeListener(holder)
        holder.itemView.setOnClickListener(holder)
        holder.itemView.setOnLongClickListener(holder)
        holder.itemView.setOnKeyListener(holder)

    }



}
