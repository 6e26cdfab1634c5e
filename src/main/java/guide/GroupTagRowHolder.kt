/*
 * Binds one group key into a text row of the group set dialog and toggles a boolean stored under
 * that key when the row is clicked. bindItem sets the text, selected state, focusability and size,
 * while onClick flips the flag in the flags object and mirrors it on the view's selected state.
 * Any code holding the same JSONObject sees the change. Locked keys become unfocusable and get a
 * colored marker after their name.
 */
package guide

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.livetv.guide.GroupSetFragment
import app.sbox.leanback.catchontv.SboxApplication
import org.json.JSONObject
import util.dpToPx
import java.util.Locale

/**
 * Row of the group set dialog for a group key; the shared flags object holds the selection state per lowercased
 * key.
 */
class GroupTagRowHolder(itemView: View, map: JSONObject ,groupSetFragment : GroupSetFragment?) : RecyclerView.ViewHolder(itemView) , View.OnClickListener {
     var flags : JSONObject = JSONObject()
     var currentKey: String = ""
     var groupSetFragment: GroupSetFragment?;
     init {
         map.let {
             this.flags = it
         }
         itemView.setOnClickListener(this)
         this.groupSetFragment = groupSetFragment
     }

     /**
      * Callers must construct the holder with a non-null fragment, since its edit-mode view is
      * read with !!.
      */
     fun bindItem(key: String , isMeasuring: Boolean  , isLocked: Boolean){
         currentKey = key
         if(isLocked) {
             itemView.setFocusable(false);
             itemView.setFocusableInTouchMode(false);
          }
          val textView: TextView = itemView as TextView
          var  keyName = "";
          var isFlagged = false;
          try {
              // A missing or non-boolean flag counts as unselected. Lowercasing with the default
              // locale makes "News" and "news" share one flag.
              isFlagged = flags.getBoolean(key.lowercase(Locale.getDefault()))
          } catch (e: Exception) {
          }
          textView.setSelected(isFlagged)
          keyName = key
          if(isLocked) {
              textView.setFocusable(false);
              textView.setFocusableInTouchMode(false);
              // The marker is HTML, so the whole name, key included, is rendered through
              // Html.fromHtml.
              keyName = keyName + " <b><font color=\"#FFD600\">"+"\u2055"+"</font></b>"
          }
          else{
              textView.setFocusable(true);
              textView.setFocusableInTouchMode(true);
          }
         textView.text = Html.fromHtml( keyName )
         // The height is fixed at 24 dp, converted to pixels on every bind.
         textView.layoutParams.height = dpToPx(24F, SboxApplication.appContext).toInt()
         if(isMeasuring){
           // In measuring mode the row wraps its text, so its natural width can be taken.
           textView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
         }
         if(groupSetFragment!!.editModeView.visibility == View.VISIBLE){
           var params: ViewGroup.MarginLayoutParams
           try {
             params = textView.layoutParams as ViewGroup.MarginLayoutParams;
             // The top margin is 8 raw pixels and applies only while edit mode is visible. Layout
             // params that are not margin params are skipped silently.
             params.topMargin = 8
           } catch (e: Exception) {
           }
           
         }
     }
     /**
      * An absent flag counts as false, so the first click on a key stores true. The view's
      * selected state then matches the stored value.
      */
     override fun onClick(view: View?) {
         try {
             var isFlagEnabled: Boolean = false;
             try {
               isFlagEnabled =  flags.getBoolean(currentKey.lowercase(Locale.getDefault()))
             } catch (e: Exception) {
             }

             isFlagEnabled = !isFlagEnabled
             flags.put(currentKey.lowercase(Locale.getDefault()), isFlagEnabled)
             view!!.isSelected = isFlagEnabled;
          } catch (e: Exception) {
          }
     }
}
