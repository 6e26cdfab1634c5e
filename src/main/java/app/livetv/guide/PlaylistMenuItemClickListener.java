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
         ContentsDetailFragment.ContentRowsFragment owner = fragment;

         int value = ContentsDetailFragment.ContentRowsFragment.NO_INDEX;
         Intrinsics.checkNotNullParameter(list, "$list");
         Intrinsics.checkNotNullParameter(owner, "this$0");
         int position = item.getItemId();
         JSONObject playlistItem = new JSONObject(list.get(position)
                                                      .toString());
         String title = "";
         String playlistStr;
         try {
            playlistStr = playlistItem.isNull("label") ? "" : playlistItem.getString("label");
         } catch (Exception e) {
            playlistStr = "";
         }
         Intrinsics.checkNotNull(playlistStr);
         // fall back to "title", then "name" when no label is present
         if(Intrinsics.areEqual(playlistStr, title)) {
            try {
               playlistStr = playlistItem.isNull("title") ? title : playlistItem.getString("title");
            } catch (Exception e) {
               playlistStr = title;
            }
            Intrinsics.checkNotNull(playlistStr);
         }
         if(Intrinsics.areEqual(playlistStr, title)) {
            try {
               playlistStr = playlistItem.isNull("name") ? title : playlistItem.getString("name");
            } catch (Exception e) {
               playlistStr = title;
            }
            Intrinsics.checkNotNull(playlistStr);
         }
         playlistItem.put("label", playlistStr);
         
         PlaylistManager.Companion playlistManagerHolder = PlaylistManager.Companion;
         playlistManagerHolder.getInstance()
                              .clear();
         playlistManagerHolder.getInstance()
                              .current = null;
         playlistManagerHolder.getInstance()
                              .add(playlistItem);
         Intent intent = new Intent(SboxApplication.getAppContext(), PlayerActivity.class);
         intent.putExtra("usePlayList", true);
         owner.startActivity(intent);
         return true;
      } catch (JSONException e) {
         throw sneakyThrow(e);
      }
   }
   
   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
   
}
