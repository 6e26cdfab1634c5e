/*
 * Builds and fills profile cards that show a name and an icon loaded with Glide. createCardView
 * reads the unselected color into a field and returns a BaseCardView whose setSelected override
 * switches the title alpha and the image background between a selector drawable and that color.
 * bindCard stores the JSON in the view's tag, sets the name and starts the image load. No key
 * listener is ever attached, because the field checked in createCardView is always null.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import app.sbox.leanback.catchontv.R
import presenters.AbstractCardPresenter
import com.bumptech.glide.Glide
import org.json.JSONObject

class SboxProfileCardPresenter(
    context: Context,
    keyListener: View.OnKeyListener?,
    size: Int
) : AbstractCardPresenter<BaseCardView>(context) {
    // the listener passed to the constructor is not applied to profile cards
    private val keyListener: View.OnKeyListener? = null
    /**
     * Written by createCardView and read by every card's setSelected, so all cards share the color
     * last loaded.
     */
    private var unselectedColor = Color.WHITE

    override fun createCardView(): BaseCardView {
        unselectedColor = ContextCompat.getColor(context, R.color.transparency)
        val selectedColor = ContextCompat.getColor(context, R.color.white)

        val cardView: BaseCardView =
            object : BaseCardView(context, null, R.style.SideInfoCardStyle) {
                override fun setSelected(selected: Boolean) {
                    // These views are looked up on every selection change and must exist in the
                    // sbox_profile_card layout.
                    val mainImgBg: View = findViewById(R.id.main_image_bg)
                    val titleLbl: TextView = findViewById(R.id.title_text)

                    // Selected cards get the profile_bg_selector drawable behind the image and a
                    // full-strength title; unselected ones get the flat color and half alpha.
                    if (selected) {
                        titleLbl.alpha = 1f
                        mainImgBg.setBackgroundResource(R.drawable.profile_bg_selector)
                    } else {
                        titleLbl.alpha = 0.5f
                        mainImgBg.setBackgroundColor(unselectedColor)
                    }
                    super.setSelected(selected)
                }
            }

        cardView.isFocusable = true

        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.sbox_profile_card, null)

        cardView.addView(v)

        if (keyListener != null) {
            cardView.setOnKeyListener(keyListener)
        }

        return cardView
    }

    override fun bindCard(card: JSONObject, view: BaseCardView) {
        view.tag = card
        val titleLbl: TextView = view.findViewById(R.id.title_text)
        // Unlike the other card types there is no fallback here: a missing "name" makes getString
        // throw, and the exception leaves bindCard.
        titleLbl.text = card.getString("name")

        val mainImg = view.findViewById<ImageView>(R.id.main_image)
        // A card without an icon clears mainImg instead of keeping the previous card's picture.
        try {
            // A missing "icon" makes getString throw before Glide receives a URL, which sends
            // control to the catch.
            Glide.with(context)
                .load(card.getString("icon"))
                .into(mainImg)
        } catch (ex: Exception) {
            mainImg.setImageDrawable(null)
        }
    }
}
