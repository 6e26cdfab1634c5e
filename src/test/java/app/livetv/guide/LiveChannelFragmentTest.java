/*
 * Tests the player's channel panel, LiveChannelFragment, which Gate.liveTv opens over
 * PlayerActivity. The first test moves through the panel's group, channel and program grids with
 * remote keys from Gate.press. It drives the row popup menu and the PIN through Gate.menu and
 * Gate.enterPin, then filters by the search box and zaps to a channel. The second test rewrites a
 * guide file in a copy of the data and queues the focused channel with ProgramDataManager. It then
 * waits until the program grid's adapter holds the new program.
 */
package app.livetv.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import app.channels.ProgramDataManager;
import app.sbox.leanback.catchontv.BehindGate;
import app.sbox.leanback.catchontv.PlayerActivity;
import guide.ChannelRowHolder;
import guide.EpgListAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveChannelFragmentTest {
    @Test
    public void panelListsGroupsChannelsAndProgramsAndZaps() throws Exception {
        PlayerActivity activity = Gate.liveTv();
        LiveChannelFragment panel = activity.liveChannelFragment;
        assertTrue(panel.isShowing());
        // There are five groups: All, history and favourites, followed by News and Sports.
        assertEquals(5, panel.groupGridView.getAdapter().getItemCount());
        // it opens on the group of the channel playing, News, with the programs of the channel in focus
        assertEquals(2, panel.chGridView.getAdapter().getItemCount());
        panel.chGridView.getChildAt(0).requestFocus();
        // The idle lets the focus change reach the program grid, whose adapter is rebound with the
        // focused channel's id.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("news1", ((EpgListAdapter) panel.epgGridView.getAdapter()).channelId);
        assertTrue(panel.epgGridView.getAdapter().getItemCount() > 0);
        Gate.screenshot(activity, "live");

        // UP on the first row wraps to the last one
        Gate.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        // Focus was on row 0 of the two News rows, so UP wraps to position 1, which is news2.
        assertEquals(1, panel.chGridView.getSelectedPosition());

        // the row menu (MENU): favourite, lock, and unlock behind the PIN
        JSONObject newsTwo = ChannelList.Companion.getInstance().getChannelsById().getJSONObject("news2");
        ContentsManager contents = ContentsManager.Companion.getInstance();
        // Gate.menu acts on the focused row, so each of these menu picks applies to news2.
        Gate.menu(activity, KeyEvent.KEYCODE_MENU, "Add to favourites");
        assertTrue(contents.isFavorite(newsTwo));
        Gate.menu(activity, KeyEvent.KEYCODE_MENU, "Lock");
        assertTrue(contents.isLocked(newsTwo));
        Gate.menu(activity, KeyEvent.KEYCODE_MENU, "Unlock");
        // Choosing Unlock only asks for the PIN; the channel stays locked until the PIN is
        // processed.
        assertTrue(contents.isLocked(newsTwo));
        Gate.enterPin(activity, "0000");
        assertFalse(contents.isLocked(newsTwo));

        // LEFT goes to the groups (on News); UP past favourites and history to All channels; the search box filters it
        Gate.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // News is group 3, so three UP presses reach group 0, All channels, which lists all three
        // channels.
        for (int i = 0; i < 3; i++) Gate.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(3, panel.chGridView.getAdapter().getItemCount());
        panel.searchEdit.setText("sport");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Only sport1 matches "sport".
        assertEquals(1, panel.chGridView.getAdapter().getItemCount());
        ChannelRowHolder sport = (ChannelRowHolder) panel.chGridView.findViewHolderForAdapterPosition(0);
        // Clicking the channel row both selects the channel and closes the panel.
        sport.itemView.performClick();
        assertEquals("sport1", ChannelList.Companion.getInstance().selectedChannel.getString("id"));
        assertFalse(panel.isShowing());
    }

    @Test
    public void newProgramsOfTheChannelInFocusReplaceItsList() throws Exception {
        // The test writes into a copy of the data, so the changed guide file does not reach other
        // tests. The finally block clears the sbox.data property.
        Path folder = BehindGate.dataCopy();
        try {
            PlayerActivity activity = Gate.liveTv();
            LiveChannelFragment panel = activity.liveChannelFragment;
            panel.chGridView.getChildAt(0).requestFocus();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("news1", ((EpgListAdapter) panel.epgGridView.getAdapter()).channelId);
            // the server's guide changes to one program all day; the saved one has expired and the channel is asked for
            Files.writeString(folder.resolve("epg/news.json"), "{\"progs\": [{\"start\": \"00:00\", \"stop\": \"23:59\", \"title\": \"Rolling News\"}]}");
            // Putting news1 on priorityChannelIds asks the update loop to fetch that channel ahead
            // of others. The runUntil then waits until the first program in the adapter's mEpgs
            // carries the new title.
            ProgramDataManager.Companion.getInstance().getEpgConfig().put("news", "0");
            ProgramDataManager.Companion.getInstance().updateViewModel.priorityChannelIds.offer("news1");
            BehindGate.runUntil(() -> ((EpgListAdapter) panel.epgGridView.getAdapter()).mEpgs.get(0).optString("title").equals("Rolling News"));
        } finally {
            System.clearProperty("sbox.data");
        }
    }
}
