package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.catchontv.SboxApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.util.Locale
import rows.CardListRow
import presenters.KeywordCardPresenter

class CreateRowsCoroutine(
    private val url: String,
    private val owner: RowBrowseFragment.ContentRowsFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any other scheme returns at once and adds no rows.
        if (!url.startsWith("omniiptv://"))
            return

        val contents = scope.async(Dispatchers.IO) {
            FetchDataCoroutine(url).run()
        }.await()

        val presenterSelector = KeywordCardPresenter(owner.owner.requireContext(), owner)
        // getJSONArray throws if "list" is missing or is not an array.
        val rows = contents.getJSONArray("list")
        // A missing or non-boolean "isAdult" on the owner's contents counts as false.
        val isAdult = try {
            owner.contents.getBoolean("isAdult")
        } catch (e: Exception) {
            false
        }
        val rowsAdapter = owner.rowsAdapter
        for (i in 0 until rows.length()) {
            val jsonObject = rows.getJSONObject(i)
            // The header title falls back from label to title to name, and a null or missing key
            // counts as empty, so {"label":null,"title":"News"} gives "News".
            var title = try {
                if (jsonObject.isNull("label")) "" else jsonObject.getString("label")
            } catch (e: Exception) {
                ""
            }
            if (title.isEmpty()) {
                title = try {
                    if (jsonObject.isNull("title")) "" else jsonObject.getString("title")
                } catch (e: Exception) {
                    ""
                }
            }
            if (title.isEmpty()) {
                title = try {
                    if (jsonObject.isNull("name")) "" else jsonObject.getString("name")
                } catch (e: Exception) {
                    ""
                }
            }
            // Lowercased so that values such as "Folder" or "LIVE" match the checks below.
            val type = try {
                if (jsonObject.isNull("type")) "" else jsonObject.getString("type")
            } catch (e: Exception) {
                ""
            }.lowercase(Locale.getDefault())

            if (type == "folder") {
                jsonObject.put("isAdult", isAdult)
            }
            if (type == "live" && isAdult) {
                // adult live entries are handled as webcasts
                jsonObject.put("type", "webcast")
            }

            // Header ids follow the entry's index in the list.
            val headerItem = HeaderItem(i.toLong(), title)
            val listRowAdapter =
                ArrayObjectAdapter(presenterSelector)
            val listRow =
                CardListRow(headerItem, listRowAdapter, jsonObject)
            rowsAdapter.add(rowsAdapter.size(), listRow)
            owner.loadRow(listRow, true)
        }

        SboxApplication.mainActivity!!.setBusyVisible(false)
    }
}
