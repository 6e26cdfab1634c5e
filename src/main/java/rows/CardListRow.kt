package rows

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import org.json.JSONObject

/**
 * A row of cards that keeps the JSON it was built from: its url and paging state ("nextPage",
 * "isLoading", ...) for the rows that load their cards themselves.
 */
class CardListRow(header: HeaderItem?, adapter: ObjectAdapter, val extra: JSONObject?) : ListRow(header, adapter)
