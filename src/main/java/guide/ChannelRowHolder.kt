/*
 * Handles input on one channel row of the live channel guide. Focus recolors the name and asks the
 * fragment to show that channel's EPG, and a click starts playback and closes the guide. A long
 * press or the MENU key opens a popup with watch, favorite and lock actions; MenuItemHandler
 * handles its items and FocusRestoreListener runs when it is dismissed. D-pad up or down on the
 * first or last row wraps the grid selection, using ChannelListAdapter.selectedPosition, which
 * each D-pad key release updates. ChannelListAdapter sets channel at bind time; the focus,
 * long-press and MENU paths dereference it with !!.
 */
package guide

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.channels.ContentsManager
import app.livetv.guide.LiveChannelFragment
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import guide2.MenuItemHandler
import org.json.JSONObject

class ChannelRowHolder(itemView : View , fragment : LiveChannelFragment?) :  RecyclerView.ViewHolder(itemView),  View.OnFocusChangeListener, View.OnClickListener, View.OnLongClickListener , View.OnKeyListener {
  companion object {
      /**
       * Passed as the popup's defStyleAttr, so only the style resource styles the menu.
       */
      val NO_STYLE_ATTR: Int = 0
  }


  var fragment : LiveChannelFragment?
  var channel : JSONObject? = null

  init {
    this.fragment = fragment
  }

  override fun onLongClick(view: View?): Boolean {
      // Returning true consumes the long press.
      showPopupMenu(channel!! , view)
      return true;
    }



   /**
    * Items are added as watch, then favorite, then lock, and each toggle's label reflects the
    * current state. For example, a channel already in favorites offers "remove" rather than "add".
    */
   fun showPopupMenu(channel: JSONObject , v: View?) {
       val currentActivity = SboxApplication.playerActivity!!
       // The wrapper applies the popup style to the menu's inflated views, not only to the popup
       // window.
       val wrapper: Context = ContextThemeWrapper(currentActivity, R.style.SboxPopupMenu)
       val popupMenu = PopupMenu(wrapper , v,  Gravity.END ,  NO_STYLE_ATTR , R.style.SboxPopupMenu)
       val menu: Menu = popupMenu.menu
       menu
       .add(R.string.watch_now).setIcon(R.drawable.ic_baseline_play_arrow_w)
       if(ContentsManager.getInstance().isFavorite(channel)){
          menu.add(R.string.rm_fav).setIcon(R.drawable.ic_baseline_favorite_border_w)
       }else{
          menu.add(R.string.add_fav).setIcon(R.drawable.ic_baseline_favorite_w)
       }
       if(ContentsManager.getInstance().isLocked(channel)){
           menu.add(R.string.unlock).setIcon(R.drawable.ic_baseline_lock_open_w)
       }else{
           menu.add(R.string.lock).setIcon(R.drawable.ic_baseline_lock_w)
       }
       // force the popup helper to show the item icons
       try {
         // The private field is found by name. If it or the method is absent, the exception is
         // swallowed and the menu appears without icons.
         val fields = popupMenu.javaClass.declaredFields
         for (field in fields) {
             if ("mPopup" == field.name) {
                 field.isAccessible = true
                 val menuPopupHelper = field[popupMenu]
                 // The helper's runtime class is resolved so that the public setForceShowIcon
                 // method can be looked up on it.
                 val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                 val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                 setForceIcons.invoke(menuPopupHelper, true)
                 break
             }
         }
        } catch (e: Exception) {
       }

       popupMenu.show()
       // MenuItemHandler gets the activity, the channel and this holder, so it can reach the
       // holder's fragment.
       popupMenu.setOnMenuItemClickListener(MenuItemHandler(currentActivity, channel, this))
       popupMenu.setOnDismissListener(FocusRestoreListener(v, 0))
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val nameView = this.itemView.findViewById<TextView>(R.id.chName)
        if(hasFocus){
            nameView.setTextColor(SboxApplication.appContext.getResources().getColor(R.color.program_guide_table_header_column_channel_name_text_color))
            if(fragment != null){
              // When the side panel is open, focusing a channel hides the search bar and finishes
              // the show animation before starting the hide animation.
              if(fragment!!.sidePanelShown){
                fragment!!.mSearchBar.visibility = View.GONE
                fragment!!.showAnimator!!.end()
                fragment!!.hideAnimator!!.start();
              }
              val current = channel!!
              var channelId:String = ""
              try {
                if(!current.isNull("id")){
                 channelId = current.getString("id")
                }
              } catch (e: Exception) {
              }
              // A channel without an id still triggers the EPG request, with an empty id.
              fragment!!.showChannelEpg(channelId , true,true)  
            }
        }else{

          nameView.setTextColor(SboxApplication.appContext.getResources().getColor(R.color.program_guide_side_panel_text_color_unfocused))
          }

    }

      override fun onClick(view: View?) {
         // Any failure is swallowed, and the steps after it are skipped. Failures include a
         // missing player activity, a null channel or fragment, or a grid adapter that is not a
         // ChannelListAdapter.
         try {   
          val  currentActivity = SboxApplication.playerActivity!!
          currentActivity.startPlayback(this.channel!!)
          fragment!!.updateCurrentGroupId()
          (fragment!!.chGridView.adapter as ChannelListAdapter).notifyDataSetChanged()
          fragment!!.hide();   
         } catch (e: Exception) {
         }
         

      }

     /**
      * Only key releases are handled; presses return false so that the default focus movement
      * happens first. Wrapping needs two releases at the edge. With 10 rows, moving down onto row
      * 9 records selectedPosition = 9. A further DOWN release on row 9 then finds it equal, so the
      * selection jumps to row 0 and the event is consumed.
      */
     override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
       
            if ((event!!.getAction()) == KeyEvent.ACTION_DOWN) {
                
            } else if (event.getAction()  == KeyEvent.ACTION_UP) {
               if (keyCode ==  KeyEvent.KEYCODE_DPAD_DOWN) {
                   
                   try {
                       // itemCount is the filtered count, so the last row is the last visible
                       // channel.
                       if (adapterPosition == (fragment!!.chGridView.adapter!!.itemCount - 1)) {
                          if((ChannelListAdapter.selectedPosition == adapterPosition)){
                            ChannelListAdapter.selectedPosition = 0;
                            fragment!!.chGridView.setSelectedPosition(ChannelListAdapter.selectedPosition)
                            return true;
                          }
                            
                        }
                       // This records the position for the next release to compare against.
                       ChannelListAdapter.selectedPosition = adapterPosition;
                    } catch (e: Exception) {
                       
                    }


               } else if (keyCode ==  KeyEvent.KEYCODE_DPAD_UP) {
                   
                   try {
                        if (adapterPosition == 0) {
                            if((ChannelListAdapter.selectedPosition == adapterPosition) ){
                             // UP released on row 0, which was already recorded, wraps to the last
                             // row.
                             ChannelListAdapter.selectedPosition = (fragment!!.chGridView.adapter!!.itemCount - 1);
                             fragment!!.chGridView.setSelectedPosition(ChannelListAdapter.selectedPosition)
                             return true;
                           }
                        }
                      } catch (e: Exception) {
                       
                    }
                   ChannelListAdapter.selectedPosition = adapterPosition;
               } else if (keyCode ==  KeyEvent.KEYCODE_MENU) {
                 // The MENU key opens the same popup as a long press.
                 showPopupMenu(channel!!, v)
                 return true
               }
            }

          // All other keys are left to the default handling.
          return false
      }

}
