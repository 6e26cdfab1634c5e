/*
 * Popup-menu handler that plays one entry from a list of JSON objects, using the clicked item's id
 * as the index into that list. It copies the entry and fills "label" from the first non-empty
 * value of label, title or name. It then replaces the PlaylistManager singleton's contents with
 * that single item, clears its current entry, and starts PlayerActivity with the "usePlayList"
 * extra. A JSONException is rethrown unchecked.
 */
package app.livetv.guide;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.SboxApplication;
import app.sbox.leanback.catchontv.ui.ContentsDetailFragment;
import app.channels.PlaylistManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class PlaylistMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
   
   /**
    * Raw list whose elements are treated as JSONObject at 449; every menu item id must be a valid
    * index into it.
    */
   public final ArrayList items;
   
   public final ContentsDetailFragment.ContentRowsFragment fragment;
   
   public PlaylistMenuItemClickListener(ArrayList list, ContentsDetailFragment.ContentRowsFragment fragment) {
      this.items = list;
      this.fragment = fragment;
   }
   
   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      try {
         ArrayList<JSONObject> list = items;

         // An id outside the list's range throws IndexOutOfBoundsException from get.
         int position = item.getItemId();
         // Re-parsing the entry's text builds a separate object, so putting "label" later does not
         // change the list's entry.
         JSONObject playlistItem = new JSONObject(list.get(position)
                                                      .toString());
         String label;
         try {
            // isNull is true both for a missing key and for JSON null, and either gives an empty
            // label.
            label = playlistItem.isNull("label") ? "" : playlistItem.getString("label");
         } catch (Exception e) {
            label = "";
         }
         Intrinsics.checkNotNull(label);
         // fall back to "title", then "name" when no label is present
         if(Intrinsics.areEqual(label, "")) {
            try {
               label = playlistItem.isNull("title") ? "" : playlistItem.getString("title");
            } catch (Exception e) {
               label = "";
            }
            Intrinsics.checkNotNull(label);
         }
         if(Intrinsics.areEqual(label, "")) {
            try {
               label = playlistItem.isNull("name") ? "" : playlistItem.getString("name");
            } catch (Exception e) {
               label = "";
            }
            Intrinsics.checkNotNull(label);
         }
         // For example, {"title":"","name":"News"} stores "News"; if none of the three keys has
         // text, "" is stored.
         playlistItem.put("label", label);
         
         PlaylistManager.Companion playlistManagerHolder = PlaylistManager.Companion;
         // Clears the list and resets current before adding, so the player starts from this single
         // item.
         playlistManagerHolder.getInstance()
                              .clear();
         playlistManagerHolder.getInstance()
                              .current = null;
         playlistManagerHolder.getInstance()
                              .add(playlistItem);
         // The application context only names the target component; the launch itself goes through
         // the fragment.
         Intent intent = new Intent(SboxApplication.getAppContext(), PlayerActivity.class);
         intent.putExtra("usePlayList", true);
         fragment.startActivity(intent);
         return true;
      } catch (JSONException e) {
         throw sneakyThrow(e);
      }
   }
   
   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The generic cast is erased, so the checked exception is thrown as is, without wrapping;
      // the return type lets callers write "throw".
      throw (T) thrown;
   }
   
}
