/*
 * After a PIN check succeeds, unlocks the program and rebinds its guide cell with the timeline's
 * current genre, range and an empty filter.
 */
package app.sbox.leanback.catchontv.guide

import android.view.View
import app.channels.ContentsManager
import guide2.GuideTimeline
import org.json.JSONObject
import search.PinCodeDialogFragment

class ProgramUnlockCallback(val program: JSONObject,  
                            private val anchorView: View) : PinCodeDialogFragment.PinListener {

    override fun onResult(result: Boolean) {
        if (result) {
            ContentsManager.getInstance().unlockContent(program)

            // anchorView must be a ProgramItemView with a bound entry.
            val item: ProgramItemView = anchorView as ProgramItemView
            item.setValues(item.entry!!, GuideTimeline.getInstance().genreId,
                GuideTimeline.getInstance().startMs,
                GuideTimeline.getInstance().endMs,
                "")
        }
    }

}
