package app.livetv.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import app.sbox.leanback.catchontv.BehindGate;
import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.guide.ProgramItemView;
import app.sbox.leanback.catchontv.manager.AlarmManager;

import epg.EpgGuide;
import guide2.GuideTimeline;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpgGuideTest {
    private static ProgramItemView firstProgram(ViewGroup grid, int row) {
        // The first program of the row. Its entry may still be null until the row is bound.
        return (ProgramItemView) ((ViewGroup) grid.getChildAt(row).findViewById(R.id.program_row)).getChildAt(0);
    }

    /** The row's program at its left edge is the one on the air at the window's start. */
    private static void assertShowsWindowStart(ViewGroup grid, int row) {
        ViewGroup programs = grid.getChildAt(row).findViewById(R.id.program_row);
        long start = GuideTimeline.getInstance().getStartMs();
        for (int i = 0; i < programs.getChildCount(); i++) {
            ProgramItemView item = (ProgramItemView) programs.getChildAt(i);
            // The item whose span crosses x = 0. Left <= 0 includes a program that starts exactly
            // at the edge.
            if (item.getLeft() <= 0 && item.getRight() > 0) {
                assertTrue("row " + row, item.entry.getStartMs() <= start && item.entry.getEndMs() > start);
                return;
            }
        }
        throw new AssertionError("row " + row + " shows nothing at its left edge");
    }

    @Test
    public void guideShowsARowPerChannelFiltersByGenreAndSwitchesChannel() throws Exception {
        PlayerActivity activity = Gate.liveTv();
        activity.onBackPressed(); // closes the channel panel; the control bar shows, then hides
        // Waits for the control bar to hide, so MENU opens the guide.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Gate.press(activity, KeyEvent.KEYCODE_MENU);
        EpgGuide guide = activity.getEpgFragment();
        assertTrue(guide.isVisible());
        RecyclerView grid = activity.findViewById(R.id.program_grid);
        // One row per channel, three in all. The programs of row 2 are bound asynchronously, so
        // the wait also covers their entries.
        BehindGate.runUntil(() -> grid.getChildCount() == 3 && firstProgram(grid, 2) != null && firstProgram(grid, 2).entry != null);
        assertTrue(((ViewGroup) activity.findViewById(R.id.time_row)).getChildCount() > 0);
        Gate.screenshot(activity, "guide");

        // MENU on a program: its channel's menu
        firstProgram(grid, 2).requestFocus();
        Gate.menu(activity, KeyEvent.KEYCODE_MENU, "Add to favourites");
        // Row 2 is sport1, as this check shows.
        assertTrue(ContentsManager.Companion.getInstance().isFavorite(ChannelList.Companion.getInstance().getChannelsById().getJSONObject("sport1")));

        // RIGHT to the first program that starts past the window (one inside it leaves the window where it is), still to come:
        // the window follows it; a click sets its reminder with its icon, a second click removes it
        firstProgram(grid, 2).requestFocus();
        // Taken before any move, since the window shifts once focus passes its end.
        long windowEnd = GuideTimeline.getInstance().getEndMs();
        ProgramItemView next;
        do {
            Gate.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            next = (ProgramItemView) activity.getWindow().getDecorView().findFocus();
        } while (next.entry.getStartMs() < windowEnd);
        // The program is still to come, so a click sets a reminder rather than switching channel.
        assertTrue(next.entry.getStartMs() > System.currentTimeMillis());
        // The window now starts at the focused program.
        assertEquals(next.entry.getStartMs(), GuideTimeline.getInstance().getStartMs());
        assertShowsWindowStart(grid, 1);
        next.performClick();
        assertTrue(AlarmManager.Companion.getInstance().hasAlarm(next.entry.getChannel()));
        // Index 2 of the relative drawables is the end one, where the reminder icon shows.
        assertNotNull(next.getCompoundDrawablesRelative()[2]);
        next.performClick();
        assertFalse(AlarmManager.Companion.getInstance().hasAlarm(next.entry.getChannel()));
        // UP to the row above: the row just left still shows the window's start
        Gate.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertShowsWindowStart(grid, 2);
        // BACK closes the guide, MENU opens it again on the present
        Gate.press(activity, KeyEvent.KEYCODE_BACK);
        Gate.press(activity, KeyEvent.KEYCODE_MENU);
        assertShowsWindowStart(grid, 1);

        // focusing a genre of the side panel keeps its channels only: News (after All, history and favourites)
        ViewGroup genres = activity.findViewById(R.id.side_panel_grid);
        // Index 3 is News, after All, history and favourites.
        BehindGate.runUntil(() -> genres.getChildCount() == 5);
        genres.getChildAt(3).requestFocus();
        // The filtered list is applied after the focus change.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The News filter keeps two channels.
        assertEquals(2, grid.getAdapter().getItemCount());

        // a program on the air switches to its channel and closes the guide
        BehindGate.runUntil(() -> firstProgram(grid, 1) != null && firstProgram(grid, 1).entry != null);
        firstProgram(grid, 1).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("news2", ChannelList.Companion.getInstance().selectedChannel.getString("id"));
        assertFalse(guide.isVisible());
    }
}
