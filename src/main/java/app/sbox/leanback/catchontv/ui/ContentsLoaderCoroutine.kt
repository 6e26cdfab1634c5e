/*
 * Builds the browse fragment for one content JSON object and swaps it into the sub-fragment area
 * of the main activity. buildFragment reads the plugin, addon, viewType and url keys of
 * contents.element, then fills or replaces list.element. The list comes from a plugin's folders or
 * genres, from the object itself appended for grid views, or from an omniiptv URL list fetched on
 * the IO dispatcher. A single item yields a grid fragment and more items yield a rows fragment.
 * invoke stores the result on the parent fragment and commits the replacement.
 */
package app.sbox.leanback.catchontv.ui

import android.app.Fragment
import android.view.View
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.channels.ContentsManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import q2.Plugin

/**
 * contents and list are shared Ref holders, and list.element is appended to or reassigned in
 * place, so whoever holds the same Ref sees the new list afterwards; the grid and addon paths need
 * list.element to be non-null on entry.
 */
class ContentsLoaderCoroutine(
    private val contents: Ref.ObjectRef<JSONObject>,
    private val list: Ref.ObjectRef<ArrayList<JSONObject>?>,
    private val fragment: app.sbox.leanback.catchontv.ui.SubRowBrowseFragment,
) {
    /**
     * When buildFragment returns null, the activity's fragments are left as they were and
     * contentsFragment keeps its old value.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {

        // 入力JSONオブジェクトを調べてフラグメントを作成し、
        // fragmentに表示する
        val contentsFragment: Fragment = buildFragment(coroutineScope) ?: return
        fragment.contentsFragment = contentsFragment
        SboxApplication.mainActivity!!.fragmentManager.beginTransaction()
            .replace(R.id.subFragmentLay, contentsFragment).commit()
    }

    private suspend fun buildFragment(coroutineScope: CoroutineScope): Fragment? {
        // コンテンツオプジェクトを調べる
        if (contents.element.has("plugin")) {
            // プラグインコンテンツである
            try {
                // viewTypeを取得
                val viewType: String = try {
                    // A missing key or JSON null gives an empty string through isNull, and any
                    // exception from getString also falls back to it; the other key reads below
                    // follow the same pattern.
                    when {
                        contents.element.isNull("viewType") -> ""
                        else -> contents.element.getString("viewType")
                    }
                } catch (e: java.lang.Exception) {
                    ""
                }
                // This is a substring match, so a viewType such as "photo_grid" also takes this
                // path.
                if (viewType.contains("grid")) {
                    // 取得された1項目をlistに加える
                    list.element!!.add(contents.element)
                } else {
                    // プラグインから項目リストを取得する
                    val manager = ContentsManager.getInstance()
                    val name: String = try {
                        when {
                            contents.element.isNull("plugin") -> ""
                            else -> contents.element.getString("plugin")
                        }
                    } catch (e: java.lang.Exception) {
                        ""
                    }
                    // An unknown or empty plugin name leaves provider null; the !! below then
                    // throws into the outer catch, and buildFragment returns null.
                    val provider: Plugin? = manager.providersByName[name]
                    val groupId: String = try {
                        when {
                            contents.element.isNull("groupId") -> ""
                            else -> contents.element.getString("groupId")
                        }
                    } catch (e: java.lang.Exception) {
                        ""
                    }
                    val genreId: String = try {
                        when {
                            contents.element.isNull("genreId") -> ""
                            else -> contents.element.getString("genreId")
                        }
                    } catch (e: java.lang.Exception) {
                        ""
                    }
                    // With neither id set, the plugin's folders become the list. Only a groupId
                    // selects genres; a genreId on its own assigns nothing, so list.element keeps
                    // whatever it already held.
                    if (groupId.isEmpty() && genreId.isEmpty()) {
                        list.element = provider!!.folders
                    } else if (groupId.isNotEmpty()) {
                        // groupが指定されているときは，genresの項目リストを使う
                        val groupMap = provider!!.groupMap
                        // A groupId absent from groupMap makes getJSONObject throw, which also
                        // ends in the null return.
                        val genres = groupMap.getJSONObject(groupId)["genres"] as ArrayList<JSONObject>
                        list.element = genres
                    }
                }
            } catch (e: java.lang.Exception) {
                return null
            }
        } else {
            // URLリストである
            if (contents.element.has("addon")) {
                // This returns before the empty and single-item checks, so an addon object gets a
                // rows fragment even when its list is empty or holds one item.
                val rowsFragment: SubRowBrowseFragment.ContentRowsFragment =
                    SubRowBrowseFragment.ContentRowsFragment(
                        fragment,
                        list.element!!,
                        contents.element,
                    )
                rowsFragment.setOnItemViewSelectedListener(fragment)
                return rowsFragment
            }
            val url: String = try {
                when {
                    contents.element.isNull("url") -> ""
                    else -> contents.element.getString("url")
                }
            } catch (e: java.lang.Exception) {
                ""
            }
            val viewType: String = try {
                when {
                    contents.element.isNull("viewType") -> ""
                    else -> contents.element.getString("viewType")
                }
            } catch (e: java.lang.Exception) {
                ""
            }
            if (viewType.contains("grid")) {
                // 取得された1項目をlistに加える
                list.element!!.add(contents.element)
            } else if (url.startsWith("omniiptv://")) {
                // The fetch runs on the IO dispatcher and this coroutine suspends until its list
                // replaces list.element; a non-grid object with any other URL scheme leaves the
                // list unchanged.
                list.element = coroutineScope.async(Dispatchers.IO) {
                    ContentListFetcher(url, contents).invoke()

                }.await()
            }
        }
        // Any path can end here, for example a plugin whose folders list is empty.
        if (list.element!!.size == 0)
            return null
        // listが取得できたのでfragmentを作る
        if (list.element!!.size == 1) {
            // 1項目のみなのでgridとして表示
            fragment.spaceView.visibility = View.GONE
            val grid: SubRowBrowseFragment.ContentGridFragment =
                SubRowBrowseFragment.ContentGridFragment(
                    fragment, list.element!!,
                    contents.element,
                )
            // gridのlistenerを設定する
            grid.setOnItemViewSelectedListener(fragment) // 呼び出し用
            return grid
        } else {
            val rowsFragment: SubRowBrowseFragment.ContentRowsFragment =
                SubRowBrowseFragment.ContentRowsFragment(
                    fragment,
                    list.element!!,
                    contents.element,
                )
            rowsFragment.setOnItemViewSelectedListener(fragment)
            return rowsFragment
        }
    }
}
