package guide2;

import android.view.View;

import app.sbox.leanback.catchontv.guide.ProgramItemView;

/**
 * A guide program that gains focus outside the time window (reached by LEFT or RIGHT past the
 * window's edge) shifts the window to its start.
 */
public final class FocusHandlers implements View.OnFocusChangeListener {
    public static final FocusHandlers INSTANCE = new FocusHandlers();

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        GuideTimeline.GuideEntry entry = ((ProgramItemView) view).entry;
        if (!hasFocus || entry == null) return;
        GuideTimeline timeline = GuideTimeline.getInstance();
        // Only an entry wholly outside the window shifts it: ending at or before its start, or
        // starting at or after its end. Partial overlap leaves it alone.
        if (entry.getEndMs() <= timeline.getStartMs() || entry.getStartMs() >= timeline.getEndMs()) {
            // Window start 3 600 000 and entry start 7 200 000 give a shift of 3 600 000, so the
            // window then starts at the entry.
            timeline.shift(entry.getStartMs() - timeline.getStartMs());
        }
    }
}
