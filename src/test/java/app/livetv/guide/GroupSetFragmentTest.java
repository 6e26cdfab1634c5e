package app.livetv.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import app.sbox.leanback.catchontv.BehindGate;
import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.database.PlayDatabaase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class GroupSetFragmentTest {
    private static GroupSetFragment picker(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof GroupSetFragment) return (GroupSetFragment) f;
        return null;
    }

    @Test
    public void theFirstRunPicksChannelGroupsThenShowsTheHome() throws Exception {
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
    }
}
