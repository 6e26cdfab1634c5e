/*
 * Builds and fills focusable Leanback cards that show a title and an optional icon taken from a
 * JSONObject. createCardView reads the two focus colors from resources into fields and returns a
 * BaseCardView whose setSelected override restyles the card through applyFocusStyle. bindCard only
 * delegates to the static populateCard, which outside code can also call with any context. Because
 * the colors are loaded in createCardView, cards styled before any card has been created fall back
 * to the white defaults.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import app.sbox.leanback.catchontv.R
import presenters.AbstractCardPresenter
import org.json.JSONObject

class SboxIconCardPresenter(
    context: Context,
    private val keyListener: View.OnKeyListener?,
) : AbstractCardPresenter<BaseCardView>(context) {
    /**
     * Both colors start as white and are replaced on each createCardView call; every card made by
     * this presenter shares them.
     */
    private var selectedColor = Color.WHITE
    private var unselectedColor = Color.WHITE

    override fun createCardView(): BaseCardView {
        unselectedColor = ContextCompat.getColor(context, R.color.transparency)
        selectedColor = ContextCompat.getColor(context, R.color.white)

        val cardView: BaseCardView =
            object : BaseCardView(context, null, R.style.SideInfoCardStyle) {
                // applyFocusStyle runs before super.setSelected, so the new colors and alpha are
                // in place by the time the base class handles the state change.
                override fun setSelected(selected: Boolean) {
                    applyFocusStyle(this, selected)
                    super.setSelected(selected)
                }
            }

        cardView.isFocusable = true

        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.sbox_icon_card, null)

        cardView.addView(v)

        if (keyListener != null) {
            cardView.setOnKeyListener(keyListener)
        }
        // Every new card starts in the unselected look: the transparency color behind it and title
        // and icon at 40% alpha.
        applyFocusStyle(cardView, false)

        return cardView
    }

    private fun applyFocusStyle(view: BaseCardView, selected: Boolean) {
        view.setBackgroundColor(if (selected) selectedColor else unselectedColor)

        // These lookups run on every focus change and need the sbox_icon_card layout to contain
        // titleLbl and imageView.
        val titleLbl: TextView = view.findViewById(R.id.titleLbl)
        val thumbImg: ImageView = view.findViewById(R.id.imageView)

        titleLbl.alpha = if (selected) 1f else 0.4f
        thumbImg.alpha = if (selected) 1f else 0.4f
    }

    override fun bindCard(card: JSONObject, view: BaseCardView) {
        populateCard(context, card, view)
    }

    companion object {
        @JvmStatic
        fun populateCard(context: Context, card: JSONObject, view: BaseCardView) {
            // The JSON is kept in the tag so later code can recover which card this view shows.
            view.tag = card
            val titleLbl: TextView = view.findViewById(R.id.titleLbl)
            var title: String? = ""
            try {
                // The title falls back from "title" to "name" to "label", and a missing, null or
                // empty value moves on to the next key; for {"title":"","name":"News"} the label
                // shows "News", and if all three fail the text is set to null.
                title = if (card.isNull("title")) null else card.getString("title")
            } catch (_: Exception) {
                title = null
            }
            if (title == null || title.isEmpty()) {
                try {
                    title = if (card.isNull("name")) null else card.getString("name")
                } catch (_: Exception) {
                    title = null
                }
            }
            if (title == null || title.isEmpty()) {
                try {
                    title = if (card.isNull("label")) null else card.getString("label")
                } catch (_: Exception) {
                    title = null
                }
            }
            titleLbl.text = title

            val thumbImg: ImageView = view.findViewById(R.id.imageView)
            // A missing or non-integer "resId" counts as 0, meaning no icon.
            val resId = try {
                card.getInt("resId")
            } catch (_: Exception) {
                0
            }
            val alignment: Int
            // With no icon the image is removed from layout and the title is centered; otherwise
            // the icon is shown and the title is left-aligned beside it.
            if (resId == 0) {
                thumbImg.setVisibility(View.GONE)
                alignment = Gravity.CENTER
            } else {
                thumbImg.setImageResource(resId)
                thumbImg.setVisibility(View.VISIBLE)
                alignment = Gravity.LEFT
            }
            titleLbl.setGravity(alignment)
        }
    }
}
