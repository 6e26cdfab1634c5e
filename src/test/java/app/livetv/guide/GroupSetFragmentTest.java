/*
 * Robolectric tests of the channel-group picker, GroupSetFragment. Each test clears the
 * ContentsManager, ChannelList and PlayDatabaase singletons and starts the app through BehindGate
 * on its first-run path, which opens on the picker. The tests then click its rows and buttons and
 * check the resulting group filter map and channel list. The first test also reopens the picker
 * from SettingsActivity; prefs() finds that screen by walking the framework fragment managers. The
 * second test enlarges a copy of the data so that most group rows are never laid out.
 */
package app.livetv.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import app.sbox.leanback.catchontv.BehindGate;
import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.SettingsActivity;
import app.sbox.leanback.catchontv.ui.SettingsFragment;
import app.sbox.leanback.catchontv.database.PlayDatabaase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class GroupSetFragmentTest {
    /**
     * Returns the first GroupSetFragment among the activity's support fragments, or null. The
     * runUntil conditions depend on that null to tell that the picker has closed after submit.
     */
    private static GroupSetFragment picker(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof GroupSetFragment) return (GroupSetFragment) f;
        return null;
    }

    /**
     * Depth-first search through framework android.app fragments and, for each one, its child
     * manager. It returns the first PrefFragment found, or null when no branch holds one.
     * SettingsActivity hosts its screen in the framework manager, so the support manager used by
     * picker() would not find it.
     */
    private static SettingsFragment.PrefFragment prefs(android.app.FragmentManager manager) {
        for (android.app.Fragment f : manager.getFragments()) {
            SettingsFragment.PrefFragment found = f instanceof SettingsFragment.PrefFragment ? (SettingsFragment.PrefFragment) f : prefs(f.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }

    /** The first run, on the channel-group picker, with the process singletons made anew. */
    private static MainActivity firstRun() throws Exception {
        // Clearing all three singletons before the start keeps a later test in the same process
        // from seeing the filter map or channel list that an earlier test left behind.
        ContentsManager.instance = null;
        ChannelList.instance = null;
        PlayDatabaase.INSTANCE = null;
        // The argument true takes the first-run path that lands on the group picker; Gate.home
        // passes false and lands on the main screen.
        return BehindGate.start(true);
    }

    @Test
    public void channelGroupsArePickedOnTheFirstRunAndFromSettings() throws Exception {
        MainActivity activity = firstRun();
        GroupSetFragment groups = picker(activity);
        // Clicks on rows that are not yet attached would fail, so the test waits until both group
        // rows are bound.
        BehindGate.runUntil(() -> groups.getRecyclerView().getChildCount() == 2); // News, Sports
        // Unchecking all and then clicking row 1 leaves only Sports checked. With News off, the
        // submitted filter keeps one channel, sport1, as the next asserts check.
        groups.unselAllButton.performClick();
        groups.recyclerView.getChildAt(1).performClick(); // Sports back on
        groups.submitButton.performClick();
        // Submit completes asynchronously, so the test waits for both the main fragment and the
        // picker's removal before reading the filter.
        BehindGate.runUntil(() -> activity.mainFragment != null && picker(activity) == null);
        ContentsManager contents = ContentsManager.Companion.getInstance();
        assertFalse(contents.chGroupFilterMap.getBoolean("news"));
        assertEquals(1, ChannelList.Companion.getInstance().channels.size());
        assertEquals("sport1", ChannelList.Companion.getInstance().channels.get(0).getString("id"));

        // the settings' channel-group entry opens it again: News back on
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment.PrefFragment screen = prefs(settings.getFragmentManager());
        // The test calls onPreferenceTreeClick directly with the found preference instead of
        // clicking a list view.
        screen.onPreferenceTreeClick(screen.findPreference("prefs_ch_group_filter"));
        BehindGate.runUntil(() -> picker(settings) != null && picker(settings).getRecyclerView().getChildCount() == 2);
        GroupSetFragment again = picker(settings);
        // Sports is still checked from the first run. Clicking row 0 turns News back on, so all
        // three channels come back.
        again.recyclerView.getChildAt(0).performClick();
        again.submitButton.performClick();
        BehindGate.runUntil(() -> picker(settings) == null);
        // The test reads contents, the instance fetched before the picker reopened, so the
        // reopened picker must write into that same ContentsManager.
        assertTrue(contents.chGroupFilterMap.getBoolean("news"));
        assertEquals(3, ChannelList.Companion.getInstance().channels.size());
    }

    @Test
    public void uncheckAllAndCheckAllReachTheGroupsBelowTheFold() throws Exception {
        // the stand-in's data with 200 more channels, each in a group of its own
        Path folder = BehindGate.dataCopy();
        JSONObject directory = new JSONObject(Files.readString(folder.resolve("directory.json")));
        JSONArray lives = directory.getJSONObject("mediaapp://sbox.patch.example/?function=LiveList&co=cot").getJSONArray("list");
        // Each clone is made through a string round trip, so the first entry itself is not
        // changed. Clone i gets the id "ch"+i and the group "Group "+i: 200 channels, each in one
        // of 200 new groups.
        for (int i = 0; i < 200; i++) lives.put(new JSONObject(lives.getJSONObject(0).toString()).put("id", "ch" + i).put("groupId", "Group " + i));
        Files.writeString(folder.resolve("directory.json"), directory.toString());
        try {
            MainActivity activity = firstRun();
            GroupSetFragment groups = picker(activity);
            BehindGate.runUntil(() -> groups.getRecyclerView().getChildCount() > 0);
            // The data has 202 groups (News, Sports and the 200 added ones), but the RecyclerView
            // attaches only the rows that fit on screen. The bulk buttons must therefore act on
            // the data, not on the attached rows.
            assertTrue(groups.getRecyclerView().getChildCount() < 202);
            groups.unselAllButton.performClick();
            groups.selAllButton.performClick();
            groups.unselAllButton.performClick();
            groups.recyclerView.getChildAt(0).performClick(); // News back on
            groups.submitButton.performClick();
            BehindGate.runUntil(() -> activity.mainFragment != null && picker(activity) == null);
            ContentsManager contents = ContentsManager.Companion.getInstance();
            // The filter map is read with the lower-case key "group 199", the same way "news" is
            // read above. Group 199 is the last one added, and it must be unchecked by unselAll
            // although its row was never attached.
            assertFalse(contents.chGroupFilterMap.getBoolean("group 199"));
            // Only News is back on, and its two channels are all that remain.
            assertEquals(2, ChannelList.Companion.getInstance().channels.size());
        } finally {
            // The property is cleared in finally, so it is gone even when an assertion fails.
            System.clearProperty("sbox.data");
        }
    }
}
