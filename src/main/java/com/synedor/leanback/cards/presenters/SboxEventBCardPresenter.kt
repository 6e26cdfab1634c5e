/*
 * Builds and fills leanback cards for events described by JSON objects. createCardView inflates
 * sbox_event_b_card into a focusable BaseCardView whose setSelected override sends every selection
 * change through updateSelectedState. bindCard hands each item to the static bindCardContent,
 * which needs only a Context and a view. bindCardContent picks each value through a chain of
 * fallback keys and asks the ContentsManager, AlarmManager and EventCatalog singletons which
 * badges and team logos to show. A card view can be bound to one item after another, so the badges
 * are set to VISIBLE or GONE on both branches rather than only shown.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import app.channels.ContentsManager
import app.channels.EventCatalog
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.manager.AlarmManager
import com.bumptech.glide.Glide
import com.synedor.leanback.utils.SboxNative
import com.synedor.leanback.widget.OutlineTextView
import content.JsonBuilder
import content.NativeSigner
import presenters.AbstractCardPresenter
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import j2.JsonUtils

/**
 * Presenter para exibir cards de eventos.
 */
class SboxEventBCardPresenter  constructor(context: Context, keyListener: View.OnKeyListener?) :
    AbstractCardPresenter<BaseCardView>(context) {
    /**
     * Optional listener attached to each card this presenter creates; when it is null, cards are
     * created without a key listener.
     */
    @JvmField
    val keyListener: View.OnKeyListener?

    init {
        this.keyListener = keyListener
    }

    /**
     * Delegates to the companion so that code holding only a view and an item binds it the same
     * way.
     */
    public override fun bindCard(item: JSONObject, cardView: BaseCardView) {
        bindCardContent(context, item, cardView)
    }

    /**
     * Steps run in a fixed order: inflate the content, set a transparent background and
     * foreground, attach the key listener, then apply the unfocused look. A new card therefore
     * starts with elevation 0, a dimmed title and the overlay shown before leanback first calls
     * setSelected.
     */
    public override fun createCardView(): BaseCardView {
        val textColor = ContextCompat.getColor(context, R.color.transparency)
        val bgColor = ContextCompat.getColor(context, R.color.white)
        val cardView: BaseCardView =
            object : BaseCardView(context, null as AttributeSet?, R.style.SideInfoCardStyle) {
                // Every selection change, whether from focus or from code, restyles the card
                // before the base class handles it; the anonymous subclass reaches the presenter's
                // updateSelectedState through its outer reference.
                override fun setSelected(selected: Boolean) {
                    updateSelectedState(this, selected)
                    super.setSelected(selected)
                }
            }

        cardView.isFocusable = true
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent, so layout_ attributes on the layout's root are not resolved;
        // addView then supplies the card's default layout params.
        inflater.inflate(R.layout.sbox_event_b_card, null).also {
            cardView.addView(it)
        }
        cardView.background = ColorDrawable(context.resources.getColor(R.color.transparency))
        if (Build.VERSION.SDK_INT >= 23) {
            cardView.foreground = ColorDrawable(context.resources.getColor(R.color.transparency))
        }

        keyListener?.let {
            cardView.setOnKeyListener(it)
        }

        updateSelectedState(cardView, false)

        return cardView
    }

    companion object {
        /**
         * Preenche um card view com dados de um JSONObject do catálogo
         */
        @JvmStatic
        fun bindCardContent(
            context: Context,
            item: JSONObject,
            cardView: BaseCardView?
        ) {
            // The bound JSON is kept as the view's tag, so code that receives only the view can
            // read the item back with getTag.
            cardView!!.tag = item

            // Texto principal (título do item)
            val titleText = cardView.findViewById<View>(R.id.title_text) as TextView
            // Title falls back from name to title to label, moving on whenever the value read is
            // null or empty; if none yields text, setText receives that null or empty value.
            var mainTitle = JsonUtils.getString(item, "name", null)
            if (mainTitle == null || mainTitle.isEmpty()) {
                mainTitle = JsonUtils.getString(item, "title", null)
            }
            if (mainTitle == null || mainTitle.isEmpty()) {
                mainTitle = JsonUtils.getString(item, "label", null)
            }
            titleText.setText(mainTitle)

            // Label "ON AIR" - visível quando o evento já deveria ter começado
            val onAirLbl = cardView.findViewById<View>(R.id.onAirLbl) as TextView

            // Data/hora de início
            val startDateLbl = cardView.findViewById<View>(R.id.startDateLbl) as TextView
            var startFormatted = ""
            // startUtcMs is read with getString and parsed with toLong, so it may be a JSON number
            // or a numeric string; a non-numeric value makes toLong throw out of bindCardContent.
            if (item.has("startUtcMs")) {
                val startUtcMs: Long = item.getString("startUtcMs").toLong()
                // Formatted in the device's default time zone; for example, a start at 14:05 on 3
                // March local time becomes " 14:05 | 03/03 ", spaces included.
                startFormatted = SimpleDateFormat(" HH:mm | dd/MM ").format(Date(startUtcMs))
                val now = Date().time
                // ON AIR depends only on the start time: any event whose start is before now shows
                // it, however long ago it began, because no end time is checked.
                if (startUtcMs < now) {
                    onAirLbl.setVisibility(View.VISIBLE)
                } else {
                    onAirLbl.setVisibility(View.GONE)
                }
            }
            // Without startUtcMs both labels are hidden, including onAirLbl, which the block above
            // only touches when the key exists.
            if (!startFormatted.isEmpty()) {
                startDateLbl.setText(startFormatted)
                startDateLbl.setVisibility(View.VISIBLE)
            } else {
                startDateLbl.setVisibility(View.GONE)
                onAirLbl.setVisibility(View.GONE)
            }

            val evtLeagueLbl =
                cardView.findViewById<View>(R.id.evtLeagueLbl) as OutlineTextView
            // rem takes priority and is used as read; only the event_league fallback is trimmed.
            // With an empty rem, an event_league of "  X  " shows "X", while a whitespace-only
            // league hides the label.
            var remTxt = JsonUtils.getString(item, "rem", "")!!

            if (remTxt.isEmpty()) {
                val eventLeague =
                    JsonUtils.getString(item, "event_league", "")!!.trim()
                remTxt = eventLeague
            }

            if (remTxt.isEmpty()) {
                evtLeagueLbl.setVisibility(View.GONE)
            } else {
                evtLeagueLbl.text = remTxt
                // Outlined text: fill color, stroke color and a stroke width of 2, with the whole
                // label drawn at 0.8 alpha.
                evtLeagueLbl.setTextColor(-0x1)
                evtLeagueLbl.setStrokeColor(-0x1000000)
                evtLeagueLbl.setStrokeWidth(2f)
                evtLeagueLbl.setVisibility(View.VISIBLE)
                evtLeagueLbl.setAlpha(0.8f)
            }

            val favImg = cardView.findViewById<View>(R.id.favImg) as ImageView
            // Favorite, lock and alarm badges are read from their managers once per bind; a later
            // change appears only when the card is bound again.
            if (ContentsManager.getInstance().isFavorite(item)) {
                favImg.setVisibility(View.VISIBLE)
            } else {
                favImg.setVisibility(View.GONE)
            }

            val lockImg = cardView.findViewById<View>(R.id.lockImg) as ImageView
            if (ContentsManager.getInstance().isLocked(item)) {
                lockImg.setVisibility(View.VISIBLE)
            } else {
                lockImg.setVisibility(View.GONE)
            }

            val alarmImg = cardView.findViewById<View>(R.id.alarmImg) as ImageView
            if (AlarmManager.getInstance().hasAlarm(item)) {
                alarmImg.setVisibility(View.VISIBLE)
            } else {
                alarmImg.setVisibility(View.GONE)
            }

            // Imagem principal
            val mainImageView = cardView.findViewById<View>(R.id.main_image) as ImageView

            // Fallback: usar ícone local que veio na estrutura item original
            val defaultResId = JsonUtils.getInt(item, "iconResId", 0)
            // Image source falls back from bgImg to icon; iconResId, read with 0 as its default,
            // serves as both placeholder and error image.
            var url = JsonUtils.getString(item, "bgImg", null)
            if (url == null || url.isEmpty()) {
                url = JsonUtils.getString(item, "icon", null)
            }
            if (url != null && !url.isEmpty()) {
                // The raw URL is not loaded directly. It is wrapped in a request object and passed
                // through NativeSigner.callNative with SboxNative, and Glide loads whatever that
                // call returns.
                val thumbRequest =
                    JsonBuilder.of("function", "omni.converThumbUrl", "url", url)
                val thumbUrl = NativeSigner.callNative(
                    thumbRequest,
                    "json.toString()",
                    SboxNative.getInstance()
                )
                try {
                    Glide.with(context).load(thumbUrl)
                        .placeholder(defaultResId)
                        .error(defaultResId)
                        .into(mainImageView)
                } catch (ex: Exception) {
                }
            } else if (defaultResId != 0) {
                mainImageView.setImageResource(defaultResId)
            } else {
                // With neither a URL nor a resource, clear cancels any Glide request still bound
                // to this view and releases its image, so a reused card does not keep the previous
                // item's picture.
                Glide.with(context).clear(mainImageView)
            }


            //carrega logo do time1
            var team1Id: String? = ""
            // isNull is true both for a missing key and for a JSON null, so getString runs only
            // when a value exists; any exception leaves team1Id empty, which leads to the
            // team1Icon fallback.
            try {
                if (item.isNull("team1") == false) {
                    team1Id = item.getString("team1") as String?
                }
            } catch (ex: Exception) {
            }
            // A team1 id found in EventCatalog.teamsById takes the catalog entry's icon; otherwise
            // the item's own team1Icon is used. If the id is in the catalog but the entry's icon
            // is empty, the logo is hidden even when the item carries team1Icon.
            if (team1Id.isNullOrEmpty() == false && EventCatalog.getInstance().teamsById.has(team1Id)) {
                val team1Img = cardView.findViewById<View>(R.id.team1Img) as ImageView
                try {
                    val team1Obj = EventCatalog.getInstance().teamsById.getJSONObject(team1Id)
                    var teamIcon: String? = ""
                    try {
                        if (team1Obj.isNull("icon") == false) {
                            teamIcon = team1Obj.getString("icon") as String?
                        }
                    } catch (ex: Exception) {
                    }

                    if (teamIcon.isNullOrEmpty()) {
                        team1Img.setVisibility(View.GONE)
                    } else {
                        team1Img.setVisibility(View.VISIBLE)
                        Glide.with(context).load(teamIcon).into(
                            team1Img
                        )
                    }
                } catch (ex: Exception) {

                }
            } else {
                //como nao achou no catalogo, busca pela icon que esta diretamente no item
                var team1Icon: String? = ""
                try {
                    if (item.isNull("team1Icon") == false) {
                        team1Icon = item.getString("team1Icon") as String?
                    }
                } catch (ex: Exception) {
                }

                val team1Img = cardView.findViewById<View>(R.id.team1Img) as ImageView
                if (team1Icon.isNullOrEmpty()) {
                    team1Img.setVisibility(View.GONE)
                } else {
                    team1Img.setVisibility(View.VISIBLE)
                    Glide.with(context).load(team1Icon).into(
                        team1Img
                    )
                }
            }


            //carrega logo do time2
            var team2Id: String? = ""
            // Team 2 follows the same rules as team 1, using the team2 and team2Icon keys.
            try {
                if (item.isNull("team2") == false) {
                    team2Id = item.getString("team2")
                }
            } catch (ex: Exception) {
            }

            if (team2Id.isNullOrEmpty() == false && EventCatalog.getInstance().teamsById.has(team2Id)) {
                val team2Img = cardView.findViewById<View>(R.id.team2Img) as ImageView
                try {
                    val team2Obj = EventCatalog.getInstance().teamsById.getJSONObject(team2Id)
                    var teamIcon: String? = ""
                    try {
                        if (team2Obj.isNull("icon") == false) {
                            teamIcon = team2Obj.getString("icon")
                        }
                    } catch (ex: Exception) {
                    }

                    if (teamIcon.isNullOrEmpty()) {
                        team2Img.setVisibility(View.GONE)
                    } else {
                        team2Img.setVisibility(View.VISIBLE)
                        Glide.with(context).load(teamIcon).into(
                            team2Img
                        )
                    }
                } catch (ex: Exception) {
                }
            } else {
                var team2Icon: String? = ""
                try {
                    if (item.isNull("team2Icon") == false) {
                        team2Icon = item.getString("team2Icon")
                    }
                } catch (ex: Exception) {
                }

                val team2Img = cardView.findViewById<View>(R.id.team2Img) as ImageView
                if (team2Icon.isNullOrEmpty()) {
                    team2Img.setVisibility(View.GONE)
                } else {
                    team2Img.setVisibility(View.VISIBLE)
                    Glide.with(context).load(team2Icon).into(
                        team2Img
                    )
                }
            }
        }
    }

    /**
     * Atualiza o visual do cartão baseado no estado de foco (selected).
     */
    fun updateSelectedState(cardView: BaseCardView?, isSelected: Boolean) {
        // Called from the card's setSelected override and once from createCardView; it looks up
        // card_view, overlayView and title_text in the inflated layout on every call.
        val cardContainer = cardView!!.findViewById<View>(R.id.card_view) as CardView

        // Recursos de views
        val overlayView = cardView.findViewById<View>(R.id.overlayView) as View
        val titleText = cardView.findViewById<View>(R.id.title_text) as TextView

        // Focused gives elevation 4, a fully opaque title and a hidden overlay; unfocused gives
        // elevation 0, title alpha 0.4 and a visible overlay. Each call sets all three values.
        if (isSelected) {
            // Aumentar o card para estado focado mais evidente
            cardContainer.cardElevation = 4f

            // Quando focado, titletext focused opacity
            titleText.alpha = 1f
            overlayView.setVisibility(View.GONE)

        } else {
            // Reduzir card para estado padrão
            cardContainer.cardElevation = 0f

            // Título com opacidade reduzida
            titleText.alpha = 0.4f
            overlayView.setVisibility(View.VISIBLE)
        }
    }
}
