/*
 * Fetches pages from the addon client stored under "addon" in the fragment's contents and turns
 * each entry of a page's "list" into a titled card row added to the end of the fragment's rows
 * adapter. The first page is fetched on the IO dispatcher and awaited. The busy indicator is then
 * hidden, and a coroutine launched in the same scope fetches the following pages. `nextUrl` is
 * shared between the two phases: the JSON text of a page's "nextPage" object is passed back to
 * `fetch` as the next URL. Each later page goes through `loadNextPage`, which builds the same rows
 * without moving focus.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.catchontv.SboxApplication
import addons.AddonClient
import presenters.KeywordCardPresenter
import rows.CardListRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Loads the addon's rows into the fragment, then keeps fetching the following pages
 * while the addon reports a next page.
 */
class SubRowAddonRowsLoader(
    private val fragment: SubRowBrowseFragment.ContentRowsFragment,
    private val presenterSelector: KeywordCardPresenter
) {
    /**
     * `load` is an extension on the caller's scope, so its `async` and `launch` calls become
     * children of that scope. It suspends only until the first page is built and returns while
     * paging continues.
     */
    suspend fun CoroutineScope.load() {
        var page = JSONObject()
        var nextUrl = ""

        // First page
        try {
            // A missing or wrongly typed "addon" throws here. The outer catch then skips every
            // row, `nextUrl` stays empty so no paging starts, and the busy indicator is still
            // hidden.
            val addonClient = fragment.contents.get("addon") as AddonClient
            page = async(Dispatchers.IO) {
                var url = ""
                // An absent, null or unreadable "url" leaves the first fetch with an empty string.
                try { if (!fragment.contents.isNull("url"))
                    url = fragment.contents.getString("url")
                } catch (_: Exception) {}
                addonClient.fetch(url)
            }.await()

            if (page.has("nextPage")) {
                // The whole "nextPage" object is serialised to text and later passed to `fetch` as
                // is, not a URL field read from it.
                try { nextUrl = page.getJSONObject("nextPage").toString() } catch (_: Exception) {}
            }

            // A page without "list" throws here, and the outer catch skips all its rows. A
            // `nextUrl` read above is kept, so paging still runs.
            val list: ArrayList<JSONObject> = page.get("list") as ArrayList<JSONObject>
            for (i in list.indices) {
                // The title is "name" when present and non-null, otherwise "title", otherwise "".
                val title = try { if (!list[i].isNull("name"))
                    list[i].getString("name") else "" } catch (_: Exception) { "" }
                var finalTitle = title
                if (title.isEmpty()) finalTitle = try {
                    if (!list[i].isNull("title")) list[i].getString("title") else title
                } catch (_: Exception) { title }

                val objectAdapter = ArrayObjectAdapter(presenterSelector)
                // Header ids are indices within the page, so they restart at 0 for each page.
                val headerItem = HeaderItem(i.toLong(), finalTitle)
                val listRow = CardListRow(headerItem, objectAdapter, list[i])
                fragment.rowsAdapter.add(fragment.rowsAdapter.size(), listRow)

                var cards = ArrayList<JSONObject>()
                try { cards = list[i].get("list") as ArrayList<JSONObject> }
                catch (_: Exception) {}

                // Embedded cards fill the row directly. A row with none is handed to
                // `fragment.loadRow` to be filled.
                if (cards.size > 0) {
                    objectAdapter.addAll(0, cards)
                } else {
                    fragment.loadRow(listRow, true)
                }

                // After each added row, focus moves to the grid and the main menu is hidden. Any
                // failure here is ignored.
                if (fragment.rowsAdapter.size() > 0) {
                    try {
                        fragment.verticalGridView.requestFocus()
                        SboxApplication.mainActivity!!.mainFragment!!.hideMainMenu()
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}

        // This runs whether or not the first page succeeded. The `!!` throws when there is no main
        // activity.
        SboxApplication.mainActivity!!.setBusyVisible(false)

        // Following pages, on the main thread as the rows; a failed page ends them
        launch {
            // This loop stops once a fetched page has no "nextPage" object, or a fetch throws and
            // empties nextUrl.
            while (nextUrl.isNotEmpty()) {
                try {
                    val addonClient = fragment.contents.get("addon") as AddonClient
                    page = async(Dispatchers.IO) {
                        addonClient.fetch(nextUrl)
                    }.await()
                    // An empty return value ends the loop.
                    nextUrl = loadNextPage(page, nextUrl)
                } catch (_: Exception) { nextUrl = "" }
            }
        }
    }

    /**
     * Builds the rows of a fetched page and returns the URL of the page after it,
     * or "" when there is none.
     */
    private fun loadNextPage(page: JSONObject, currentNextUrl: String): String {
        var nextUrl = currentNextUrl
        try {
            // If "nextPage" is present but is not an object, there is no next page either, so the
            // same page is not fetched again.
            if (!page.has("nextPage")) {
                nextUrl = ""
            } else {
                try { nextUrl = page.getJSONObject("nextPage").toString() }
                catch (_: Exception) { nextUrl = "" }
            }

            // A page without "list" still returns the `nextUrl` decided above, so paging continues
            // past it.
            val list = page.get("list") as ArrayList<JSONObject>
            for (i in list.indices) {
                val title = try { if (!list[i].isNull("name"))
                    list[i].getString("name") else "" }
                catch (_: Exception) { "" }
                var finalTitle = title
                if (title.isEmpty()) finalTitle = try {
                    if (!list[i].isNull("title")) list[i].getString("title") else title
                } catch (_: Exception) { title }

                val objectAdapter = ArrayObjectAdapter(presenterSelector)
                val headerItem = HeaderItem(i.toLong(), finalTitle)
                val listRow = CardListRow(headerItem, objectAdapter, list[i])
                fragment.rowsAdapter.add(fragment.rowsAdapter.size(), listRow)

                var cards = ArrayList<JSONObject>()
                try { cards = list[i].get("list") as ArrayList<JSONObject> }
                catch (_: Exception) {}

                if (cards.size > 0) {
                    objectAdapter.addAll(0, cards)
                } else {
                    fragment.loadRow(listRow, true)
                }
            }
        } catch (_: Exception) {}
        return nextUrl
    }
}
