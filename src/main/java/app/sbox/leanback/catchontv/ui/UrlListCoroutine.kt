/*
 * Turns a URL into a list of playable entries and acts on that list. For omniiptv URLs,
 * UrlListFetchCoroutine runs on the IO dispatcher and its JSONArray is appended to entries, so the
 * caller's list holds the new items afterwards. A single entry is copied, given a label and made
 * the only item of the shared PlaylistManager before PlayerActivity starts. Several entries become
 * items of a PopupMenu anchored at the focused view. Clicks on that menu go to
 * PlaylistMenuItemClickListener with the same entries and fragment, and dismissing it hands focus
 * back through FocusRestoreListener.
 */
package app.sbox.leanback.catchontv.ui

import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.ui.ContentsDetailFragment.ContentRowsFragment
import app.channels.PlaylistManager
import guide.FocusRestoreListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import app.livetv.guide.PlaylistMenuItemClickListener
import org.json.JSONObject

/**
 * Fills entries from the URL, then either plays a single entry right away or shows a popup menu for
 * choosing among several.
 */
class UrlListCoroutine(
    private val url: String,
    private val entries: ArrayList<JSONObject>,
    private val fragment: ContentRowsFragment,
) {
    /**
     * The play and popup steps run after await in this coroutine's own context, so it must be
     * called on the main thread, where activity and view calls are allowed.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {

        // urlにより取得リストのJSONArrayを取得
        when {
            // Other URL schemes add nothing, so whatever entries already held is what gets used.
            url.startsWith("omniiptv://") -> {
                // プラグインならJSONArrayを取得
                val entryArray = coroutineScope.async(Dispatchers.IO) {
                    // fetchUrlList is called synchronously inside the IO block, which keeps its
                    // work off the caller's thread.
                    UrlListFetchCoroutine(url).invoke()
                }.await()
                // An empty result returns before the play and menu steps, leaving entries as it was.
                if (entryArray.length() == 0) {
                    return
                }
                // Fetched items are appended after any existing entries, in array order.
                for (j in 0 until entryArray.length()) {
                    entries.add(entryArray.getJSONObject(j))
                }
            }
        }

        // This is reached with an empty list when a non-omniiptv URL is given and entries started
        // out empty.
        if (entries.size == 0) {
            return
        }
        // リストが取得できたので再生またはメニュー表示を行う
        if (entries.size == 1) {
            // 項目が1つしかない場合はメニューを表示しない
            // その項目を実行する（再生）
            val entry: JSONObject =
                JSONObject(entries[0].toString())
            // The label falls back from label to title to name, moving on at each missing, null or
            // empty value. For {"title":"News"} the label becomes "News"; with none of the three
            // keys it stays empty.
            var label: String = try {
                when {
                    entry.isNull("label") -> ""
                    else -> entry.getString("label")
                }
            } catch (e: java.lang.Exception) {
                ""
            }
            if (label.isEmpty()) {
                label = try {
                    when {
                        entry.isNull("title") -> ""
                        else -> entry.getString("title")
                    }
                } catch (e: java.lang.Exception) {
                    ""
                }
            }
            if (label.isEmpty()) {
                label = try {
                    when {
                        entry.isNull("name") -> ""
                        else -> entry.getString("name")
                    }
                } catch (e: java.lang.Exception) {
                    ""
                }
            }
            // The label is written to the copy built from entries[0].toString(), so the item in
            // entries keeps its own fields.
            entry.put("label", label)
            // Clearing, then resetting current, then adding in this order leaves the shared
            // playlist holding just this entry before the player starts.
            PlaylistManager.getInstance().clear()
            PlaylistManager.getInstance().current = null
            PlaylistManager.getInstance().add(entry)

            // PlayerActivityを起動
            val intent =
                Intent(SboxApplication.appContext, PlayerActivity::class.java)
            intent.putExtra("usePlayList", true)
            fragment.startActivity(intent)
        } else {
            // 項目が複数ある場合、現在のフォーカス位置にメニューを表示する
            val focusView: View? = SboxApplication.mainActivity!!.currentFocus
            // pickerを表示する
            // Popup Menuを使う
            val currentPos: Int = ContentRowsFragment.NO_INDEX
            if (entries.size != 0) {
                val wrapper = ContextThemeWrapper(
                    SboxApplication.mainActivity!!,
                    R.style.SboxPopupMenu,
                )
                // The SboxPopupMenu style is applied both through the wrapper's theme and as the
                // default style resource; focusView may be null when nothing has focus.
                val popup = PopupMenu(
                    wrapper, focusView,
                    Gravity.CENTER, 0,
                    R.style.SboxPopupMenu,
                )
                popup.menu.let { menu ->
                    // 表示されるタイトルはlabel、titleまたはnameに設定されている．
                    for (i in 0 until entries.size) {
                        val item: JSONObject = entries.get(i)
                        // This uses the same label, title, name fallback as the single-entry case,
                        // but the resolved label is only shown in the menu and is not written back
                        // to the entry.
                        var label: String = try {
                            when {
                                item.isNull("label") -> ""
                                else -> item.getString("label")
                            }
                        } catch (e: java.lang.Exception) {
                            ""
                        }
                        if (label.isEmpty()) {
                            label = try {
                                when {
                                    entries[i].isNull("title") -> ""
                                    else -> entries[i].getString("title")
                                }
                            } catch (e: java.lang.Exception) {
                                ""
                            }
                        }
                        if (label.isEmpty()) {
                            label = try {
                                when {
                                    entries[i].isNull("name") -> ""
                                    else -> entries[i].getString("name")
                                }
                            } catch (e: java.lang.Exception) {
                                ""
                            }
                        }
                        // The item id is the index i into entries, and group and order are both 0,
                        // so items appear in list order.
                        val menuItem =
                            menu.add(
                                0, i, 0,
                                label,
                            )
                        menuItem.setIcon(R.drawable.ic_baseline_play_arrow_w)
                    }
                }
                // ここで、アイテムのアイコンを表示させる
                try {
                    // PopupMenu does not draw item icons by default, so its private mPopup helper
                    // is fetched by reflection and setForceShowIcon(true) is called on it to show
                    // the play icons added above; any failure is swallowed and the popup is still
                    // shown.
                    val fields = popup.javaClass.declaredFields
                    for (field in fields) {
                        if ("mPopup" == field.name) {
                            field.isAccessible = true
                            val menuPopupHelper: Any = field[popup]
                            val popupHelper = Class
                                .forName(menuPopupHelper.javaClass.name)
                            val setForceIcons =
                                popupHelper.getMethod(
                                    "setForceShowIcon", Boolean::class.javaPrimitiveType,
                                )
                            setForceIcons.invoke(menuPopupHelper, true)
                            break
                        }
                    }
                } catch (e: Exception) {
                }
                popup.show()
                popup.setOnMenuItemClickListener(
                    PlaylistMenuItemClickListener(entries, fragment),
                )
                // ここでフォーカスを呼び出し箇所に戻す必要がある
                popup.setOnDismissListener(FocusRestoreListener(focusView, 1))
            }
        }
    }
}
