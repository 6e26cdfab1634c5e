/*
 * Loads content rows for a browse fragment from an addon. The first fetch uses the fragment's
 * "url" and runs on the IO dispatcher. Its "list" becomes rows, and the busy indicator is then
 * hidden. A separate coroutine then follows "nextPage" objects one page at a time, appending the
 * rows from each page. Every fetcher reads the addon client from fragment.contents and passes the
 * next page along as the JSON text of the nextPage object. Both phases share addRows, which moves
 * focus only for the first page.
 */
package app.sbox.leanback.catchontv.ui

import addons.AddonClient
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.catchontv.SboxApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import presenters.KeywordCardPresenter
import rows.CardListRow

class AddonRowsLoader(
    private val fragment: RowBrowseFragment.ContentRowsFragment,
    private val presenterSelector: KeywordCardPresenter
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Stays empty unless the first response carries nextPage as an object, and an empty value
        // means the paging loop never runs.
        var nextPage = ""
        try {
            val addonClient = fragment.contents.get("addon") as AddonClient
            val response = scope.async(Dispatchers.IO) {
                UrlDataFetcher(addonClient, fragment)()
            }.await() as JSONObject
            if (response.has("nextPage")) {
                try {
                    nextPage = response.getJSONObject("nextPage").toString()
                } catch (_: Exception) {
                }
            }
            // Any failure here is swallowed, including a missing addon, a fetch error, a
            // non-object response or a missing or non-list "list", so the busy indicator is still
            // hidden below.
            addRows(
                response.get("list") as ArrayList<JSONObject>,
                fragment,
                presenterSelector,
                true
            )
        } catch (_: Exception) {
        }
        // Runs whether or not the first page loaded, and throws if mainActivity is null.
        SboxApplication.mainActivity!!.setBusyVisible(false)
        // Paging runs in its own coroutine, so this invoke returns once the first page is handled.
        scope.launch {
            PagedRowsLoader(nextPage, fragment, presenterSelector)(this)
        }
    }

    private class UrlDataFetcher(
        private val addonClient: AddonClient,
        private val fragment: RowBrowseFragment.ContentRowsFragment
    ) {
        suspend operator fun invoke() = run {
            val contents = fragment.contents
            // A missing, null or unreadable "url" leaves this empty, and fetch is still called
            // with the empty string.
            var url = ""
            try {
                if (!contents.isNull("url")) {
                    url = contents.getString("url")
                }
            } catch (_: Exception) {
            }
            addonClient.fetch(url)
        }
    }

    private class PagedRowsLoader(
        private val nextPage: String,
        private val fragment: RowBrowseFragment.ContentRowsFragment,
        private val presenterSelector: KeywordCardPresenter
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // Shadows the constructor value so the loop can advance it, and the text of each
            // page's nextPage object becomes the argument to the next fetch.
            var nextPage = nextPage
            var nextPageResponse: JSONObject
            while (nextPage.length > 0) {
                // a failed request ends the paging
                nextPageResponse = try {
                    val addonClient = fragment.contents.get("addon") as AddonClient
                    scope.async(Dispatchers.IO) {
                        PageFetcher(addonClient, nextPage)()
                    }.await() as JSONObject
                } catch (_: Exception) {
                    // A failed or non-object response empties nextPage, so no page is requested
                    // again.
                    nextPage = ""
                    continue
                }
                if (nextPageResponse.has("nextPage")) {
                    try {
                        // If nextPage is present but not an object, there is no next page and
                        // paging ends after this one.
                        nextPage = nextPageResponse.getJSONObject("nextPage").toString()
                    } catch (_: Exception) {
                        nextPage = ""
                    }
                } else {
                    nextPage = ""
                }
                // A page without a usable "list" adds no rows, but paging still continues if that
                // page set nextPage.
                try {
                    addRows(
                        nextPageResponse.get("list") as ArrayList<JSONObject>,
                        fragment,
                        presenterSelector,
                        false
                    )
                } catch (_: Exception) {
                }
            }
        }

        private class PageFetcher(
            private val addonClient: AddonClient,
            private val nextPage: String
        ) {
            suspend operator fun invoke() = addonClient.fetch(nextPage)
        }
    }
}

/**
 * Appends one CardListRow per entry to the end of rowsAdapter, titled by "name" or by "title" when
 * the name is empty. Header ids restart at 0 on each call, so a first page of 3 rows gets ids 0, 1
 * and 2, and the next page reuses 0 onward.
 */
private fun addRows(
    addonRows: ArrayList<JSONObject>,
    fragment: RowBrowseFragment.ContentRowsFragment,
    presenterSelector: KeywordCardPresenter,
    isFirstPage: Boolean
) {
    var i = 0
    while (i < addonRows.size) {
        run {
            var name = try { if (!addonRows[i].isNull("name")) addonRows[i].getString("name") else "" } catch (_: Exception) { "" }
            if (name.isEmpty()) {
                name = try { if (!addonRows[i].isNull("title")) addonRows[i].getString("title") else "" } catch (_: Exception) { "" }
            }
            val header = HeaderItem(i.toLong(), name)
            val adapter = ArrayObjectAdapter(presenterSelector)
            val row = CardListRow(header, adapter, addonRows[i])
            fragment.rowsAdapter.add(fragment.rowsAdapter.size(), row)
            val list = try {
                addonRows[i].get("list") as ArrayList<JSONObject>
            } catch (_: Exception) {
                ArrayList()
            }
            // A row whose inline list is empty or missing is handed to loadRow to fill itself.
            if (list.size > 0) {
                adapter.addAll(0, list)
            } else {
                fragment.loadRow(row, true)
            }
            // only the first page moves the focus to the rows
            if (isFirstPage && fragment.rowsAdapter.size() > 0) {
                // Runs after every row of the first page rather than once, and any failure in
                // focusing or hiding the menu is ignored.
                try {
                    fragment.verticalGridView.requestFocus()
                    SboxApplication.mainActivity!!.mainFragment!!.hideMainMenu()
                } catch (_: Exception) {
                }
            }
        }
        i++
    }
}
