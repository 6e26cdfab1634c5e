package presenters

import android.content.Context
import android.view.View
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.synedor.leanback.cards.presenters.SboxEventBCardPresenter
import com.synedor.leanback.cards.presenters.SboxEventBSubCardPresenter
import com.synedor.leanback.cards.presenters.SboxIconCardPresenter
import com.synedor.leanback.cards.presenters.SboxLoadingCardPresenter
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter
import com.synedor.leanback.cards.presenters.SboxProfileCardPresenter
import org.json.JSONObject

/**
 * Picks the card presenter of an item by its "cardType", then its "type": actions and search
 * keywords are icon cards, "loading" the placeholder, events and banners (items drawn from a
 * local "iconResId") event cards, the events of a service sub-cards, profiles profile cards, and
 * everything else a poster. Each presenter is made once and gets the key listener.
 */
class KeywordCardPresenter(private val context: Context, private val keyListener: View.OnKeyListener?) : PresenterSelector() {
    /**
     * Cache keyed by kind. Not synchronized.
     */
    private val presenters = HashMap<String, Presenter>()

    override fun getPresenter(item: Any?): Presenter {
        // Anything other than a JSONObject, null included, throws here.
        val card = item as JSONObject
        val cardType = card.optString("cardType")
        // Only type is lowercased; cardType must match exactly.
        val type = card.optString("type").lowercase()
        // Checks run in order, so type wins over cardType. An "Action" with cardType "banner" is
        // still an icon, and {"type":"Event"} becomes an event card.
        val kind = when {
            type == "action" || type == "keyword" -> "icon"
            // "loading" and "profile" are their own cache keys.
            type == "loading" || type == "profile" -> type
            cardType == "evtsub" -> "evtsub"
            cardType == "banner" || card.has("iconResId") || type == "event" || type == "cocoaevt" -> "event"
            else -> "poster"
        }
        // One presenter per kind, made on first use and reused for the selector's lifetime.
        return presenters.getOrPut(kind) {
            when (kind) {
                "icon" -> SboxIconCardPresenter(context, keyListener)
                "loading" -> SboxLoadingCardPresenter(context, keyListener)
                "profile" -> SboxProfileCardPresenter(context, keyListener, 0)
                "evtsub" -> SboxEventBSubCardPresenter(context, keyListener)
                "event" -> SboxEventBCardPresenter(context, keyListener)
                else -> SboxPosterCardPresenter(context, keyListener)
            }
        }
    }
}
