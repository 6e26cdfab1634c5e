/*
 * Builds and fills poster cards showing a title, a thumbnail, a watch-progress bar and favourite,
 * lock and alarm badges, all driven by a JSONObject. bindCard records each bound view in cardsById
 * under the card's "id" and then calls populateCard, which stores the JSON in the view's tag and
 * asks ContentsManager, AlarmManager and PlayDataManager for the badge and progress state.
 * createCardView returns a BaseCardView whose setSelected override calls applyFocusStyle. That
 * method reads the tag again to refresh progress on focus, so its progress part only works once a
 * card has been bound.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.manager.AlarmManager
import presenters.AbstractCardPresenter
import app.channels.ContentsManager
import app.channels.PlayDataManager
import com.bumptech.glide.Glide
import com.synedor.leanback.utils.SboxNative
import content.JsonBuilder
import content.NativeSigner
import org.json.JSONObject

class SboxPosterCardPresenter(
    context: Context,
    private val keyListener: View.OnKeyListener?,
) : AbstractCardPresenter<BaseCardView>(context) {

    /**
     * Maps a card's "id" to the view it was last bound to; a repeated id overwrites the older
     * view, and entries are never removed here, so a recycled view can stay listed under an
     * earlier card's id.
     */
    val cardsById = HashMap<String, BaseCardView>()

    override fun createCardView(): BaseCardView {
        ContextCompat.getColor(context, R.color.transparency)
        ContextCompat.getColor(context, R.color.white)

        val cardView: BaseCardView =
            object : BaseCardView(context, null, R.style.SideInfoCardStyle) {
                override fun setSelected(selected: Boolean) {
                    applyFocusStyle(this, selected)
                    super.setSelected(selected)
                }
            }

        cardView.isFocusable = true

        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.sbox_poster_card, null)

        cardView.addView(v)
        // Background and foreground are both set to the transparency color; the foreground is set
        // only on API 23 (M) and later, where View.setForeground is available.
        cardView.background = ColorDrawable(context.resources.getColor(R.color.transparency))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) cardView.foreground =
            ColorDrawable(context.resources.getColor(R.color.transparency))

        if (keyListener != null) {
            cardView.setOnKeyListener(keyListener)
        }
        // New cards start unselected: no elevation, a dimmed title and the overlay visible.
        applyFocusStyle(cardView, false)

        return cardView
    }

    private fun applyFocusStyle(view: BaseCardView, selected: Boolean) {
        val cardView: CardView = view.findViewById(R.id.card_view)
        val overlayView: View = view.findViewById(R.id.overlayView)
        val titleLbl: TextView = view.findViewById(R.id.title_text)

        // Focus lifts the card, shows the title at full strength, removes the overlay and
        // recomputes progress, so the bar reflects play data saved since the card was bound.
        if (selected) {
            cardView.cardElevation = 4.0f

            titleLbl.alpha = 1f
            overlayView.visibility = View.GONE

            val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
            try {
                // Before bindCard has set the tag, this cast throws and the catch hides the bar.
                val card = view.tag as JSONObject
                val playInfo = PlayDataManager.getInstance().getPlayInfo(card, false)
                val p = playInfo.getLong("p")
                val d = playInfo.getLong("d")
                // Progress is p as a percentage of d; p=30 and d=120 give 25, and a zero d gives
                // NaN or Infinity rather than an exception, so the bar stays visible.
                val percent = (p.toDouble() / d.toDouble()) * 100f
                progressBar.progress = percent.toInt()
                progressBar.visibility = View.VISIBLE
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
            }
        } else {
            // Losing focus restores the flat, dimmed look but leaves the progress bar as it was.
            cardView.cardElevation = 0.0f

            titleLbl.alpha = 0.4f
            overlayView.visibility = View.VISIBLE
        }
    }

    override fun bindCard(card: JSONObject, view: BaseCardView) {
        try {
            // A card without a readable "id" is not recorded in cardsById but is still populated.
            val id = card.getString("id")
            cardsById[id] = view
        } catch (e: Exception) {

        }
        populateCard(context, card, view)
    }

    companion object {

        @JvmStatic
        fun populateCard(context: Context, card: JSONObject, view: BaseCardView) {
            view.tag = card

            val titleLbl: TextView = view.findViewById(R.id.title_text)
            // Same fallback as the icon card: "title", then "name", then "label", skipping
            // missing, null or empty values.
            var title: String? = ""
            try {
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

            val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
            // getPlayInfo is called outside the try, so only a missing or unreadable "p" or "d" in
            // its result hides the bar.
            val playInfo = PlayDataManager.getInstance().getPlayInfo(card, false)
            try {
                val p = playInfo.getLong("p")
                val d = playInfo.getLong("d")
                val percent = (p.toDouble() / d.toDouble()) * 100f
                progressBar.progress = percent.toInt()
                progressBar.visibility = View.VISIBLE
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
            }

            // Each badge is set to visible or gone on every bind, so a reused view never keeps the
            // previous card's badges.
            val favImg: ImageView = view.findViewById(R.id.favImg)
            if (ContentsManager.getInstance().isFavorite(card)) {
                favImg.visibility = View.VISIBLE
            } else {
                favImg.visibility = View.GONE
            }
            val lockImg: ImageView = view.findViewById(R.id.lockImg)
            if (ContentsManager.getInstance().isLocked(card)) {
                lockImg.visibility = View.VISIBLE
            } else {
                lockImg.visibility = View.GONE
            }
            val alarmImg: ImageView = view.findViewById(R.id.alarmImg)
            if (AlarmManager.getInstance().hasAlarm(card)) {
                alarmImg.visibility = View.VISIBLE
            } else {
                alarmImg.visibility = View.GONE
            }

            val type: String = try {
                if (card.isNull("type")) "" else card.getString("type")
            } catch (_: Exception) {
                ""
            }
            // The placeholder is chosen by a case-insensitive prefix of "type": "xt" gives the
            // poster drawable, "19" the adult poster, and anything else 0, meaning no placeholder.
            val placeholderImg = if (type.startsWith("xt", true)) {
                R.drawable.poster
            } else {
                val t: String = try {
                    if (card.isNull("type")) "" else card.getString("type")
                } catch (_: Exception) {
                    ""
                }
                if (t.startsWith("19", true)) {
                    R.drawable.adult_poster
                } else {
                    0
                }
            }
            val mainImg: ImageView = view.findViewById(R.id.main_image)
            // The image URL comes from "thumb", falling back to "icon" when that is missing, null
            // or empty.
            var thumb: String = try {
                if (card.isNull("thumb")) "" else card.getString("thumb")
            } catch (_: Exception) {
                ""
            }
            if (thumb.isEmpty()) {
                thumb = try {
                    if (card.isNull("icon")) "" else card.getString("icon")
                } catch (_: Exception) {
                    ""
                }
            }
            // The URL is wrapped in a JSON pair and passed through NativeSigner.callNative. Glide
            // loads the result, not the raw thumb.
            if (thumb.isNotEmpty()) {
                val json = JsonBuilder.of(
                    "function",
                    "omni.converThumbUrl",
                    "url",
                    thumb
                )
                val thumbUrl = NativeSigner.callNative(json, "json.toString()", SboxNative.getInstance())
                try {
                    // Glide shows placeholderImg while loading; any exception thrown while
                    // starting the load is swallowed and leaves the image as it was.
                    Glide.with(context).load(thumbUrl).placeholder(placeholderImg).into(mainImg)
                } catch (ex: Exception) {
                }
            } else {
                // Without any URL the placeholder is set directly, and with placeholder 0 mainImg
                // is left unchanged.
                if (placeholderImg != 0) {
                    mainImg.setImageResource(placeholderImg)
                }
            }
        }
    }
}
