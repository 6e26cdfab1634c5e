/*
 * Base for leanback card presenters whose items are JSON objects. Each view holder wraps a card
 * from createCardView, and binding casts the item to JSONObject and the view to the card type
 * before handing both to bindCard.
 */
package presenters

import android.content.Context
import android.view.ViewGroup

import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.Presenter

import org.json.JSONObject

abstract class AbstractCardPresenter<T : BaseCardView>(@JvmField val context: Context) : Presenter() {
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        val cardView = viewHolder.view as T
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        bindCard(item as JSONObject, viewHolder.view as T)
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        return Presenter.ViewHolder(createCardView())
    }

    abstract fun bindCard(data: JSONObject, cardView: T)

    abstract fun createCardView(): T
}
