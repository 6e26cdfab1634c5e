/*
 * Builds and fills the smaller sub-card variant of the event card, using the sbox_event_b_sub_card
 * layout. As with the main event card, createCardView makes a focusable BaseCardView whose
 * setSelected override restyles it through updateSelectedState, and bindCard forwards to the
 * static bindCardContent. Binding shows a title, a two-line start date, an ON AIR label, the rem
 * text, an alarm badge, a main image converted through the native call, and team logos taken only
 * from EventCatalog. It has no favorite or lock badges, and it applies no outline styling to the
 * league label.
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
import app.channels.EventCatalog
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.manager.AlarmManager
import com.bumptech.glide.Glide
import com.synedor.leanback.utils.SboxNative
import content.JsonBuilder
import content.NativeSigner
import presenters.AbstractCardPresenter
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import j2.JsonUtils

/**
 * Presenter para exibir sub-cards de eventos.
 */
class SboxEventBSubCardPresenter  constructor(context: Context, keyListener: View.OnKeyListener?) :
    AbstractCardPresenter<BaseCardView>(context) {
    /**
     * Optional key listener attached to each created card; when it is null, none is set.
     */
    @JvmField
    val keyListener: View.OnKeyListener?

    init {
        this.keyListener = keyListener
    }

    public override fun bindCard(item: JSONObject, cardView: BaseCardView) {
        bindCardContent(context, item, cardView)
    }

    /**
     * Same construction order as the main event card: inflate the content, set transparent
     * drawables, attach the listener, then apply the unfocused look.
     */
    public override fun createCardView(): BaseCardView {
        val textColor = ContextCompat.getColor(context, R.color.transparency)
        val bgColor = ContextCompat.getColor(context, R.color.white)
        val cardView: BaseCardView =
            object : BaseCardView(context, null as AttributeSet?, R.style.SideInfoCardStyle) {
                // Restyles the card on each selection change before the base class handles it.
                override fun setSelected(selected: Boolean) {
                    updateSelectedState(this, selected)
                    super.setSelected(selected)
                }
            }

        cardView.isFocusable = true
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.sbox_event_b_sub_card, null).also {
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
            // Stores the item as the view's tag so it can be read back from the view.
            cardView!!.tag = item

            // Texto principal
            val titleText = cardView.findViewById<View>(R.id.title_text) as TextView
            // Falls back from name to title to label whenever the value read is null or empty.
            var mainTitle = JsonUtils.getString(item, "name", null)
            if (mainTitle == null || mainTitle.isEmpty()) {
                mainTitle = JsonUtils.getString(item, "title", null)
            }
            if (mainTitle == null || mainTitle.isEmpty()) {
                mainTitle = JsonUtils.getString(item, "label", null)
            }
            titleText.setText(mainTitle)

            val onAirLbl = cardView.findViewById<View>(R.id.onAirLbl) as TextView
            val startDateLbl = cardView.findViewById<View>(R.id.startDateLbl) as TextView

            var startFormatted = ""
            if (item.has("startUtcMs")) {
                // Accepts a JSON number or a numeric string; a non-numeric value makes toLong
                // throw out of this method.
                val startUtcMs: Long = item.getString("startUtcMs").toLong()
                // Date and time go on two lines in the default time zone; for example, 14:05 on 3
                // March becomes "03/03", then "14:05" on the next line.
                startFormatted = SimpleDateFormat("dd/MM\nHH:mm").format(Date(startUtcMs))
                val now = Date().time
                // Only the start time is compared, so an event stays ON AIR indefinitely once its
                // start has passed.
                if (startUtcMs < now) {
                    onAirLbl.setVisibility(View.VISIBLE)
                } else {
                    onAirLbl.setVisibility(View.GONE)
                }
            }
            // When the item has no start, both the date and ON AIR labels are hidden.
            if (!startFormatted.isEmpty()) {
                startDateLbl.setText(startFormatted)
                startDateLbl.setVisibility(View.VISIBLE)
            } else {
                startDateLbl.setVisibility(View.GONE)
                onAirLbl.setVisibility(View.GONE)
            }

            val evtLeagueLbl = cardView.findViewById<View>(R.id.evtLeagueLbl) as TextView
            // Only rem is used, untrimmed, with no event_league fallback; an empty rem hides the
            // label.
            val remTxt = JsonUtils.getString(item, "rem", "")!!

            if (remTxt.isEmpty()) {
                evtLeagueLbl.setVisibility(View.GONE)
            } else {
                evtLeagueLbl.setText(remTxt)
                evtLeagueLbl.setVisibility(View.VISIBLE)
            }

            // The alarm badge is the only status badge here and is read from AlarmManager at bind
            // time.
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
            // bgImg, then icon, is passed through the same native URL conversion before Glide
            // loads it, with iconResId as placeholder and error image.
            var url = JsonUtils.getString(item, "bgImg", null)
            if (url == null || url.isEmpty()) {
                url = JsonUtils.getString(item, "icon", null)
            }
            if (url != null && !url.isEmpty()) {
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
                // Cancels any pending Glide load and releases the image, so a reused card drops
                // the previous item's picture.
                Glide.with(context).clear(mainImageView)
            }


            //carrega logo do time1
            var team1Id: String? = ""
            // The id is read only when the key holds a non-null value; any exception leaves it
            // empty, and the logo is then hidden.
            try {
                if (item.isNull("team1") == false) {
                    team1Id = item.getString("team1") as String?
                }
            } catch (ex: Exception) {
            }
            // Unlike the main card, there is no fallback to an icon stored on the item: a team
            // missing from EventCatalog.teamsById hides the logo.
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
                (cardView.findViewById<View>(R.id.team1Img) as ImageView).setVisibility(View.GONE)
            }


            //carrega logo do time2
            var team2Id: String? = ""
            // Team 2 uses the same catalog-only lookup as team 1.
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
                (cardView.findViewById<View>(R.id.team2Img) as ImageView).setVisibility(View.GONE)
            }


        }
    }

    /**
     * Atualiza o visual do cartão baseado no estado de foco (selected).
     */
    fun updateSelectedState(cardView: BaseCardView?, isSelected: Boolean) {
        // Same focus styling as the main event card: elevation 4 versus 0, title alpha 1 versus
        // 0.4, and the overlay hidden versus shown.
        val cardContainer = cardView!!.findViewById<View>(R.id.card_view) as CardView

        // Recursos de views
        val overlayView = cardView.findViewById<View>(R.id.overlayView) as View
        val titleText = cardView.findViewById<View>(R.id.title_text) as TextView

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
