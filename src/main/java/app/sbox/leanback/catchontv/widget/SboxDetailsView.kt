package app.sbox.leanback.catchontv.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.sbox.leanback.catchontv.R
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import details.PlayerEventListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * Header of the detail page: the backdrop, title, facts, plot and credits of the contents shown,
 * and its trailer, which plays over the backdrop once ready.
 */
class SboxDetailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val trailerPlaceholder: ImageView
    val trailerView: PlayerView
    private val titleLbl: TextView
    private val infoLbl: TextView
    private val plotLbl: TextView
    private val creditsLbl: TextView
    val trailerController = TrailerController()
    var currContents: JSONObject? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.sbox_details_view, this, true)
        // The !! makes a layout missing any of these ids fail here, at construction.
        trailerPlaceholder = findViewById(R.id.detailBackdrop)!!
        trailerView = findViewById(R.id.detailTrailer)!!
        titleLbl = findViewById(R.id.detailTitle)!!
        infoLbl = findViewById(R.id.detailInfo)!!
        plotLbl = findViewById(R.id.detailPlot)!!
        creditsLbl = findViewById(R.id.detailCredits)!!
    }

    /** 1 shows the plot and credits; other types show only the title and facts. */
    fun setViewType(type: Int) {
        val visibility = if (type == 1) View.VISIBLE else View.GONE
        plotLbl.visibility = visibility
        creditsLbl.visibility = visibility
    }

    /** Shows contents; playTrailer starts its trailer, for contents whose media info has come. */
    fun setContents(contents: JSONObject, playTrailer: Boolean = false) {
        currContents = contents
        val info = contents.optJSONObject("mediaInfo") ?: JSONObject()
        // optString gives "" for a missing key, so the first non-empty of label, title and name
        // wins; when all are empty the title is "".
        titleLbl.text = listOf("label", "title", "name").map { contents.optString(it) }.firstOrNull { it.isNotEmpty() } ?: ""
        val facts = ArrayList<String>()
        if (info.has("year")) facts.add(info.optString("year"))
        if (info.has("duration")) facts.add(context.getString(R.string.minutes, info.optInt("duration")))
        // Example: age 16 shows as "16+".
        if (info.has("age")) facts.add(info.optString("age") + "+")
        if (info.has("genres")) facts.add(info.optString("genres"))
        // Missing facts are left out rather than shown empty; the rest are joined with a spaced
        // middle dot.
        infoLbl.text = facts.joinToString("  ·  ")
        plotLbl.text = info.optString("plot")
        creditsLbl.text = listOf(info.optString("director"), info.optString("actor")).filter { it.isNotEmpty() }.joinToString("\n")
        // The backdrop prefers the media info's fanArt, then thumb, then icon. With none of them
        // the previous image is cleared so it does not stay on screen.
        val image = listOf(info.optString("fanArt"), contents.optString("thumb"), contents.optString("icon")).firstOrNull { it.isNotEmpty() }
        if (image != null) Glide.with(context).load(image).into(trailerPlaceholder) else trailerPlaceholder.setImageDrawable(null)
        // Stops any trailer of the previous contents first.
        onTrailerEnded()
        // Reset so loadTrailer reads the url from these contents and not from the previous ones.
        trailerController.setTrailerUrl("")
        if (playTrailer) trailerController.loadTrailer(contents)
    }

    fun resume(contents: JSONObject) {
        setContents(contents, true)
    }

    fun pause() {
        onTrailerEnded()
    }

    /** Stops the trailer before the player screen opens. */
    fun prepareForPlayback() {
        onTrailerEnded()
    }

    /** Puts the backdrop back in place of the trailer and lets its player go. */
    fun onTrailerEnded() {
        trailerController.release()
        trailerView.visibility = View.GONE
        trailerPlaceholder.visibility = View.VISIBLE
    }

    inner class TrailerController {
        var job: Job? = null
        private var trailerUrl = ""

        fun setTrailerUrl(url: String) {
            trailerUrl = url
        }

        /** Plays the trailer of contents ("trailer" of its media info) when it is a stream url. */
        fun loadTrailer(contents: JSONObject) {
            // A url already set is kept; only an empty one is looked up.
            if (trailerUrl.isEmpty()) trailerUrl = contents.optJSONObject("mediaInfo")?.optString("trailer") ?: ""
            // The check is only a prefix, so https urls pass too.
            if (!trailerUrl.startsWith("http")) return
            // Any earlier player is released before it is replaced.
            trailerView.player?.release()
            val player = SimpleExoPlayer.Builder(context).build()
            player.addListener(PlayerEventListener(this@SboxDetailsView, Ref.BooleanRef()))
            trailerView.player = player
            player.setMediaItem(MediaItem.fromUri(trailerUrl))
            player.prepare()
            player.play()
        }

        fun release() {
            // The job is cancelled too, so its work stops together with the player.
            job?.cancel()
            trailerView.player?.release()
            trailerView.player = null
        }
    }
}
