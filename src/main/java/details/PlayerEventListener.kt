/*
 * Reacts to trailer player events for a details view. Readiness swaps the placeholder for the
 * trailer view and records that fact in a shared BooleanRef. The end of playback is handed to the
 * view, and an error before readiness relaunches the trailer load on the main thread.
 */
package details

import app.sbox.leanback.catchontv.widget.SboxDetailsView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import android.util.Log
import android.view.View

class PlayerEventListener(
  val mDetailsView: SboxDetailsView,
  val mPlayerReady: Ref.BooleanRef
) : Player.Listener {
  override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
    when (playbackState) {
      Player.STATE_READY -> {
        mPlayerReady.element = true
        // The player replaces the placeholder only once frames can show.
        mDetailsView.trailerView.visibility = View.VISIBLE
        mDetailsView.trailerPlaceholder.visibility = View.GONE
      }
      Player.STATE_ENDED -> mDetailsView.onTrailerEnded()
    }
  }

  override fun onPlayerError(error: ExoPlaybackException) {
    Log.e("@youtube", "#### onPlayerError ####")
    // Reload the trailer only if playback never became ready
    if (!mPlayerReady.element) {
      // The coroutine is stored as the controller's job. Any exception inside it, including one
      // from a null currContents, ends it without a reload.
      mDetailsView.trailerController.job = CoroutineScope(Dispatchers.Main).launch {
        try {
          mDetailsView.trailerController.setTrailerUrl("")
          mDetailsView.trailerController.loadTrailer(mDetailsView.currContents!!)
        } catch (e: Exception) {
        }
      }
    }
  }
}
