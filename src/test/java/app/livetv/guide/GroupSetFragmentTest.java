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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class GroupSetFragmentTest {
    private static GroupSetFragment picker(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof GroupSetFragment) return (GroupSetFragment) f;
        return null;
    }

    private static SettingsFragment.PrefFragment prefs(android.app.FragmentManager manager) {
        for (android.app.Fragment f : manager.getFragments()) {
            SettingsFragment.PrefFragment found = f instanceof SettingsFragment.PrefFragment ? (SettingsFragment.PrefFragment) f : prefs(f.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void channelGroupsArePickedOnTheFirstRunAndFromSettings() throws Exception {
        ContentsManager.instance = null;
        ChannelList.instance = null;
        PlayDatabaase.INSTANCE = null;
        MainActivity activity = BehindGate.start(true);
        GroupSetFragment groups = picker(activity);
        BehindGate.runUntil(() -> groups.getRecyclerView().getChildCount() == 2); // News, Sports
        groups.unselAllButton.performClick();
        groups.recyclerView.getChildAt(1).performClick(); // Sports back on
        groups.submitButton.performClick();
        BehindGate.runUntil(() -> activity.playbackFragment != null && picker(activity) == null);
        ContentsManager contents = ContentsManager.Companion.getInstance();
        assertFalse(contents.chGroupFilterMap.getBoolean("news"));
        assertEquals(1, ChannelList.Companion.getInstance().channels.size());
        assertEquals("sport1", ChannelList.Companion.getInstance().channels.get(0).getString("id"));

        // the settings' channel-group entry opens it again: News back on
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment.PrefFragment screen = prefs(settings.getFragmentManager());
        screen.onPreferenceTreeClick(screen.findPreference("prefs_ch_group_filter"));
        BehindGate.runUntil(() -> picker(settings) != null && picker(settings).getRecyclerView().getChildCount() == 2);
        GroupSetFragment again = picker(settings);
        again.recyclerView.getChildAt(0).performClick();
        again.submitButton.performClick();
        BehindGate.runUntil(() -> picker(settings) == null);
        assertTrue(contents.chGroupFilterMap.getBoolean("news"));
        assertEquals(3, ChannelList.Companion.getInstance().channels.size());
    }
}
