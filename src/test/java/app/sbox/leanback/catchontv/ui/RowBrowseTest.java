package app.sbox.leanback.catchontv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;

import app.channels.ContentsManager;
import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.R;
import search.PinCodeDialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

/** The row screens of the main menu's items, on the example data, from the main menu by cards and keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RowBrowseTest {
    private static List<String> rowsOf(RowBrowseFragment browse) throws Exception {
        Screens.runUntil(() -> browse.getCurrentFragment() instanceof RowBrowseFragment.ContentRowsFragment);
        RowBrowseFragment.ContentRowsFragment rows = (RowBrowseFragment.ContentRowsFragment) browse.getCurrentFragment();
        Screens.runUntil(() -> rows.getRowsAdapter().size() > 0 && !String.join(",", Screens.rows(rows.getRowsAdapter())).contains("loading"));
        Screens.idle(300);
        return Screens.rows(rows.getRowsAdapter());
    }

    private static void history() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        Files.writeString(new File(files, "recentContents.dat").toPath(), "{\"live\":{\"list\":\"[news1]\",\"map\":{\"news1\":1}}}");
        Files.writeString(new File(files, "favMap.dat").toPath(), "{\"live\":{\"sport1\":true}}");
    }

    @Test
    public void homeShowsHistoryFavouritesEventsAndTheLatestMoviesAndSeries() throws Exception {
        history();
        MainActivity activity = Screens.start();
        List<String> rows = rowsOf(Screens.menu(activity, "Home"));
        assertEquals(List.of("Recently watched: News One", "Favourite channels: Sport One",
                "Matches: Greens vs Whites, Reds vs Blues, Blues vs Greens"), rows.subList(0, 3));
        // Ended events are left out: the one without an end always shows.
        assertTrue(rows.get(3), rows.get(3).matches("Hot events: .*Blues vs Reds"));
        assertEquals(List.of("New movies: Funny Day, Long Road, Fast Run", "Series: Harbour Days"), rows.subList(4, 6));
    }

    @Test
    public void theHistoryCardMenuDeletesTheItem() throws Exception {
        history();
        MainActivity activity = Screens.start();
        RowBrowseFragment home = Screens.menu(activity, "Home");
        rowsOf(home);
        Screens.focus(activity, Screens.card(activity, "News One"));
        Screens.key(activity, KeyEvent.KEYCODE_MENU);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Delete", menu.getMenu().getItem(0).getTitle().toString());
        assertEquals("Delete all", menu.getMenu().getItem(1).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        Screens.idle(300);
        // The only history item gone, its row goes too.
        assertEquals("Favourite channels: Sport One", rowsOf(home).get(0));
        assertEquals("{}", ContentsManager.Companion.getInstance().getRecentContents().toString());
    }

    @Test
    public void moviesAndSeriesHaveCategoryRows() throws Exception {
        MainActivity activity = Screens.start();
        assertEquals(List.of("Categories: Action, Comedy", "Action: Long Road, Fast Run", "Comedy: Funny Day"), rowsOf(Screens.menu(activity, "Movies")));
        Screens.shot(activity, "rows");
        assertEquals(List.of("Categories: Drama", "Drama: Harbour Days"), rowsOf(Screens.menu(activity, "Series")));
    }

    @Test
    public void sportsEventsByLeagueAndByServiceWithTheStreamChooser() throws Exception {
        MainActivity activity = Screens.start();
        ContentsManager.Companion.getInstance().getSessionId().getJSONArray("main").put(new JSONObject().put("title", "Leagues")
                .put("type", "omniEvent").put("url", "omniiptv://sbox.patch.omniiptv.omnivista/?function=Events"));
        activity.playbackFragment.populateMenuList();
        assertEquals(List.of("Premier League: Reds vs Blues, Blues vs Greens", "Cup: Greens vs Whites"), rowsOf(Screens.menu(activity, "Leagues")));
        List<String> events = rowsOf(Screens.menu(activity, "Events"));
        assertEquals("Services: Sport One", events.get(0));
        assertTrue(events.get(1), events.get(1).matches("Sport One: .*Blues vs Reds"));
        Screens.click(activity, "Blues vs Reds");
        PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Blues feed", chooser.getMenu().getItem(0).getTitle().toString());
        assertEquals("Reds feed", chooser.getMenu().getItem(1).getTitle().toString());
        shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(chooser.getMenu().getItem(1));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertTrue(play.getStringExtra("contents").contains("live.m3u8"));
    }

    @Test
    public void webTvHasThePluginRows() throws Exception {
        MainActivity activity = Screens.start();
        assertEquals(List.of("Service: Pluto TV, Plex TV", "Pluto TV: Regions, Local", "Plex TV: Regions, Local"), rowsOf(Screens.menu(activity, "Web TV")));
    }

    @Test
    public void adultBrowseIsBehindTheToggleAndThePin() throws Exception {
        MainActivity activity = Screens.start();
        Screens.adultAccount();
        activity.playbackFragment.getMainList().requestFocus();
        for (int i = 0; i < 3; i++) Screens.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        Screens.menu(activity, "Night");
        PinCodeDialogFragment pin = Screens.top(activity, PinCodeDialogFragment.class);
        for (int i = 0; i < 4; i++) pin.requireView().findViewById(R.id.btn0).performClick();
        Screens.idle(500);
        assertEquals(List.of("Categories: Live, Late films", "Live: Night Live", "Late films: Late Film"), rowsOf(activity.playbackFragment.getRowBrowseFragment()));
    }

    @Test
    public void addonGroupRowsAndMenus() throws Exception {
        MainActivity activity = Screens.start();
        System.out.println("CLIPS " + rowsOf(Screens.menu(activity, "Clips")));
        Screens.click(activity, "Harbour clips");
        SubRowBrowseFragment folder = Screens.top(activity, SubRowBrowseFragment.class);
        Screens.idle(1000);
        System.out.println("CLIPS2 " + folder.getContentsFragment());
        Screens.shot(activity, "clips");
    }

    @Test
    public void folderDrillDownWithBackAndGridPaging() throws Exception {
        MainActivity activity = Screens.start();
        assertEquals(List.of("Latest replays: Match replay, Interview", "Collections: All replays, Seasons"), rowsOf(Screens.menu(activity, "Replays")));
        Screens.click(activity, "Seasons");
        SubRowBrowseFragment folder = Screens.top(activity, SubRowBrowseFragment.class);
        Screens.idle(1000);
        System.out.println("LEVEL1 " + folder.getContentsFragment());
        Screens.click(activity, "All replays");
        Screens.idle(1000);
        System.out.println("LEVEL2 " + folder.getContentsFragment() + " " + folder.getHistory().size());
        Screens.shot(activity, "grid");
        Screens.key(activity, KeyEvent.KEYCODE_BACK);
        System.out.println("BACK1 " + folder.getContentsFragment() + " " + folder.getHistory().size());
        Screens.key(activity, KeyEvent.KEYCODE_BACK);
        System.out.println("BACK2 " + Screens.top(activity, SubRowBrowseFragment.class));
    }

    @Test
    public void detailPageOfAMovieAndOfASeries() throws Exception {
        MainActivity activity = Screens.start();
        rowsOf(Screens.menu(activity, "Movies"));
        Screens.click(activity, "Fast Run");
        ContentsDetailFragment detail = Screens.top(activity, ContentsDetailFragment.class);
        Screens.idle(2000);
        System.out.println("DETAIL " + Screens.rows(detail.getContentRows().getRowsAdapter()));
        Screens.shot(activity, "detail");
        Screens.key(activity, KeyEvent.KEYCODE_BACK);
        rowsOf(Screens.menu(activity, "Series"));
        Screens.click(activity, "Harbour Days");
        detail = Screens.top(activity, ContentsDetailFragment.class);
        Screens.idle(2000);
        System.out.println("SERIES " + Screens.rows(detail.getContentRows().getRowsAdapter()));
        Screens.shot(activity, "series");
    }
}
