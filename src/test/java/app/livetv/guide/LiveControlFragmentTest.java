/*
 * Tests the player's control bar, LiveControlFragment. Closing the channel panel shows the bar
 * with the playing channel's name and its current and next program titles. DOWN changes the shown
 * channel at once, but the pending contents change only after the key has rested 500 ms. The bar
 * hides two seconds after the last key.
 */
package app.livetv.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.BehindGate;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class LiveControlFragmentTest {
    @Test
    public void barShowsTheChannelAndSwitchesChannelAfterTheDebounce() throws Exception {
        PlayerActivity activity = Gate.liveTv();
        activity.onBackPressed(); // closing the channel panel shows the bar
        // 100 ms is enough for the bar to appear after the panel closes.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        LiveControlFragment bar = activity.liveControlFragment;
        assertTrue(bar.isOverlayVisible());
        ChannelList channels = ChannelList.Companion.getInstance();
        JSONObject playing = channels.selectedChannel;
        assertEquals(playing.getString("label"), bar.mChNameLbl.getText().toString());
        String noInfo = activity.getString(R.string.program_title_for_no_information);
        // The program label shows the no-information string until program data arrives, so the
        // test waits for a different text.
        BehindGate.runUntil(() -> !bar.mProgNameLbl.getText().toString().equals(noInfo));
        assertFalse(bar.mNextProgNameLbl.getText().toString().isEmpty());

        bar.mFavBtn.performClick();
        assertTrue(ContentsManager.Companion.getInstance().isFavorite(playing));

        // DOWN selects the next channel (wrapping) at once and plays it once the key rests 500 ms
        Gate.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // The expected next channel wraps by modulo: from the last index, +1 gives 0.
        JSONObject next = channels.channels.get((channels.channels.indexOf(playing) + 1) % channels.channels.size());
        assertEquals(next.getString("label"), bar.mChNameLbl.getText().toString());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // After 300 ms, less than the 500 ms rest, the pending contents are still the old channel.
        // After 600 ms in all, they are the new one.
        assertEquals(playing.getString("id"), ContentsManager.Companion.getInstance().getPendingContents().optString("id"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(next.getString("id"), ContentsManager.Companion.getInstance().getPendingContents().optString("id"));
        // two seconds after the last key the bar hides
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(bar.isOverlayVisible());
    }
}
