/*
 * Robolectric tests of the screens behind the main menu's items, driven from the main menu the way
 * a user would, by clicking cards and pressing keys, on the example data. Each test starts the app
 * with Screens.start, picks an item with Screens.menu, and compares rows as the strings the
 * assertions show: a row's title, a colon, then its cards' names. Loading is asynchronous, so
 * reads go through Screens.runUntil and Screens.idle. Data is varied in three ways: history()
 * writes the recent and favourite files; data() edits one file of a copied data directory set in
 * sbox.data, which exampleData clears after each test; some tests append entries to the session's
 * "main" array and call populateMenuList to rebuild the menu.
 */
package app.sbox.leanback.catchontv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.ContentsManager;
import app.livetv.guide.Gate;
import app.sbox.leanback.catchontv.BehindGate;
import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.manager.AlarmManager;
import search.PinCodeDialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
        // The current fragment can be something other than a rows fragment at first, so the wait
        // is needed before the cast.
        Screens.runUntil(() -> browse.getCurrentFragment() instanceof RowBrowseFragment.ContentRowsFragment);
        return loaded(((RowBrowseFragment.ContentRowsFragment) browse.getCurrentFragment()).getRowsAdapter());
    }

    /** The rows of the folder in front (a SubRowBrowseFragment), once they stand. */
    private static SubRowBrowseFragment.ContentRowsFragment folderRows(MainActivity activity) throws Exception {
        // A folder fills in its contents fragment later, so the wait comes before the cast.
        SubRowBrowseFragment folder = Screens.top(activity, SubRowBrowseFragment.class);
        Screens.runUntil(() -> folder.getContentsFragment() instanceof SubRowBrowseFragment.ContentRowsFragment);
        return (SubRowBrowseFragment.ContentRowsFragment) folder.getContentsFragment();
    }

    /** The rows once loaded: none empty or still showing its loading card. */
    private static List<String> loaded(androidx.leanback.widget.ObjectAdapter rows) throws Exception {
        // A row ending in ": " has no cards yet, and one containing "loading" still shows its
        // placeholder card. Both count as not loaded.
        Screens.runUntil(() -> rows.size() > 0 && Screens.rows(rows).stream().noneMatch(r -> r.endsWith(": ") || r.contains("loading")));
        // A further 300 ms lets updates posted just after the load settle before the rows are
        // read.
        Screens.idle(300);
        return Screens.rows(rows);
    }

    private static String base() {
        // Asks the native bridge for the HTTP base URL through its JSON call. The tests append
        // paths such as media/101.ts and addon straight to the result.
        return com.synedor.leanback.utils.SboxNative.Companion.getInstance().sboxJniCall("{\"function\":\"http.getBaseUrl\"}");
    }

    private static void history(String... ids) throws Exception {
        // The files go into the app's files directory.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        JSONObject map = new JSONObject();
        for (String id : ids) map.put(id, 1);
        // For example, history("news1", "news2") writes live.list as "[news1, news2]"
        // (List.toString) and live.map as {"news1":1,"news2":1}.
        Files.writeString(new File(files, "recentContents.dat").toPath(),
                new JSONObject().put("live", new JSONObject().put("list", List.of(ids).toString()).put("map", map)).toString());
        // Every call also marks sport1 as the only favourite channel, whatever ids were given.
        Files.writeString(new File(files, "favMap.dat").toPath(), "{\"live\":{\"sport1\":true}}");
    }

    /** The backend stand-in's data for this test: a copy of the example's with the file changed (sbox.data). */
    private static void data(String file, UnaryOperator<String> change) throws Exception {
        // The data directory is copied only on the first call in a test. A second call edits the
        // same copy, so changes add up, as in the series test, which edits two files.
        if (System.getProperty("sbox.data") == null) BehindGate.dataCopy();
        Path path = Path.of(System.getProperty("sbox.data"), file);
        // The whole file is read, passed through change and written back, so change receives and
        // returns the complete text.
        Files.writeString(path, change.apply(Files.readString(path)));
    }

    @After
    public void exampleData() {
        // Clearing the property sends the next test back to the example data, not to this test's
        // edited copy.
        System.clearProperty("sbox.data");
    }

    @Test
    public void homeShowsHistoryFavouritesEventsAndTheLatestMoviesAndSeries() throws Exception {
        // Only news1 is in the history, so the first row holds just News One.
        history("news1");
        MainActivity activity = Screens.start();
        List<String> rows = rowsOf(Screens.menu(activity, "Home"));
        assertEquals(List.of("Recently watched: News One", "Favourite channels: Sport One",
                "Matches: Greens vs Whites, Reds vs Blues, Blues vs Greens"), rows.subList(0, 3));
        // Ended events are left out: the one without an end always shows.
        assertTrue(rows.get(3), rows.get(3).matches("Hot events: .*Blues vs Reds"));
        assertEquals(List.of("New movies: Funny Day, Long Road, Fast Run", "Series: Harbour Days"), rows.subList(4, 6));
    }

    @Test
    public void theHistoryCardMenuDeletesOneItemOrAll() throws Exception {
        history("news1", "news2");
        MainActivity activity = Screens.start();
        RowBrowseFragment home = Screens.menu(activity, "Home");
        assertEquals("Recently watched: News One, News Two", rowsOf(home).get(0));
        for (String choice : new String[] {"Delete", "Delete all"}) {
            // The first pass opens the menu on News One and deletes only it. The second opens it
            // on News Two, the only card left, and deletes all.
            Screens.focus(activity, Screens.card(activity, choice.equals("Delete") ? "News One" : "News Two"));
            // The MENU key opens the card's popup menu; the shadow then returns it as the latest
            // one.
            Screens.key(activity, KeyEvent.KEYCODE_MENU);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals(List.of("Delete", "Delete all"), List.of(menu.getMenu().getItem(0).getTitle().toString(), menu.getMenu().getItem(1).getTitle().toString()));
            // The choice is made by calling the popup's click listener, taken from the shadow,
            // with the chosen item.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(choice.equals("Delete") ? 0 : 1));
            Screens.idle(300);
            if (choice.equals("Delete")) assertEquals("Recently watched: News Two", rowsOf(home).get(0));
        }
        // No history left, its row goes too.
        assertEquals("Favourite channels: Sport One", rowsOf(home).get(0));
        // Once every item is deleted, the recent contents are an empty JSON object.
        assertEquals("{}", ContentsManager.Companion.getInstance().getRecentContents().toString());
    }

    @Test
    public void moviesAndSeriesHaveCategoryRows() throws Exception {
        MainActivity activity = Screens.start();
        assertEquals(List.of("Categories: Action, Comedy", "Action: Long Road, Fast Run", "Comedy: Funny Day"), rowsOf(Screens.menu(activity, "Movies")));
        // Saves a screenshot of this state under the name "rows".
        Gate.screenshot(activity, "rows");
        // LEFT on a row's first card goes back to the main menu.
        Screens.focus(activity, Screens.card(activity, "Action"));
        Screens.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // Focus must have moved to the main menu's list.
        assertTrue(activity.mainFragment.getMainList().hasFocus());
        assertEquals(List.of("Categories: Drama", "Drama: Harbour Days"), rowsOf(Screens.menu(activity, "Series")));
    }

    @Test
    public void sportsEventsByLeagueAndByServiceWithTheStreamChooser() throws Exception {
        MainActivity activity = Screens.start();
        // Appends a "Leagues" item of type omniEvent to the session's menu. populateMenuList
        // rebuilds the list so the item can be picked.
        ContentsManager.Companion.getInstance().getSession().getJSONArray("main").put(new JSONObject().put("title", "Leagues")
                .put("type", "omniEvent").put("url", "omniiptv://sbox.patch.omniiptv.omnivista/?function=Events"));
        activity.mainFragment.populateMenuList();
        assertEquals(List.of("Premier League: Reds vs Blues, Blues vs Greens", "Cup: Greens vs Whites"), rowsOf(Screens.menu(activity, "Leagues")));
        List<String> events = rowsOf(Screens.menu(activity, "Events"));
        assertEquals("Services: Sport One", events.get(0));
        assertTrue(events.get(1), events.get(1).matches("Sport One: .*Blues vs Reds"));
        // The event's JSON is read from the card's tag before the click, for the start-time checks
        // below.
        JSONObject event = (JSONObject) Screens.card(activity, "Blues vs Reds").getTag();
        Screens.click(activity, "Blues vs Reds");
        PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Blues feed", chooser.getMenu().getItem(0).getTitle().toString());
        assertEquals("Reds feed", chooser.getMenu().getItem(1).getTitle().toString());
        // Item 1 is "Reds feed", the second stream.
        shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(chooser.getMenu().getItem(1));
        // The example's event starts at 21:00 UTC today: the chosen feed plays once it has begun, before that it sets the alarm.
        if (event.getLong("startUtcMs") > System.currentTimeMillis()) assertTrue(AlarmManager.Companion.getInstance().hasAlarm(event));
        else assertTrue(Screens.player(activity).getStringExtra("contents").contains("live.m3u8"));
        // A service's folder shows its events.
        Screens.click(activity, "Sport One");
        SubRowBrowseFragment service = Screens.top(activity, SubRowBrowseFragment.class);
        Screens.runUntil(() -> service.getContentsFragment() instanceof SubRowBrowseFragment.ContentGridFragment
                && Screens.names(((SubRowBrowseFragment.ContentGridFragment) service.getContentsFragment()).getAdapter()).endsWith("Blues vs Reds"));
        // There its card takes the alarm off again before the start; with no alarm it offers the feeds.
        assertEquals("evtsub", ((JSONObject) Screens.card(activity, "Blues vs Reds").getTag()).getString("cardType"));
        Screens.click(activity, "Blues vs Reds");
        // A second click on the folder's card, before the start, removes the alarm the chooser
        // set.
        if (event.getLong("startUtcMs") > System.currentTimeMillis()) assertTrue(!AlarmManager.Companion.getInstance().hasAlarm(event));
        // With no alarm left, the click offers the feeds again in a new popup.
        Screens.click(activity, "Blues vs Reds");
        PopupMenu feeds = ShadowPopupMenu.getLatestPopupMenu();
        // The popup must be a new one, not the chooser still returned from before.
        assertTrue(feeds != chooser);
        assertEquals("Blues feed", feeds.getMenu().getItem(0).getTitle().toString());
    }

    /** The card's view bound to each item in turn, as its row's RecyclerView does with a card it reuses. */
    private static View reuse(View card, Object... items) {
        // The card may sit deep inside its item view, so the walk climbs to the direct child of
        // the RecyclerView. If no RecyclerView is above it, the walk reaches a null parent and
        // throws.
        View child = card;
        while (!(child.getParent() instanceof RecyclerView)) child = (View) child.getParent();
        ItemBridgeAdapter.ViewHolder holder = (ItemBridgeAdapter.ViewHolder) ((RecyclerView) child.getParent()).getChildViewHolder(child);
        for (Object item : items) {
            // Each item is unbound and then bound, as on recycling, so a view left set by the
            // previous item shows up in the result.
            holder.getPresenter().onUnbindViewHolder(holder.getViewHolder());
            holder.getPresenter().onBindViewHolder(holder.getViewHolder(), item);
        }
        return card;
    }

    @Test
    public void aReusedEventCardShowsWhatItsNewEventHas() throws Exception {
        MainActivity activity = Screens.start();
        // Waits for Home's rows so the Matches and hot-event cards exist.
        rowsOf(Screens.menu(activity, "Home"));
        // A card of the Matches row (no team logos) reused for the hot event shows both teams' logos.
        View card = reuse(Screens.card(activity, "Greens vs Whites"), Screens.card(activity, "Blues vs Reds").getTag());
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), List.of(card.findViewById(R.id.team1Img).getVisibility(), card.findViewById(R.id.team2Img).getVisibility()));
        // In the service's folder: Reds vs Blues has no teams and no remark, Blues vs Reds both logos and "Final".
        rowsOf(Screens.menu(activity, "Events"));
        Screens.click(activity, "Sport One");
        SubRowBrowseFragment service = Screens.top(activity, SubRowBrowseFragment.class);
        // Waits for the exact names, so both events are in the adapter before they are indexed
        // below.
        Screens.runUntil(() -> service.getContentsFragment() instanceof SubRowBrowseFragment.ContentGridFragment
                && Screens.names(((SubRowBrowseFragment.ContentGridFragment) service.getContentsFragment()).getAdapter()).equals("Reds vs Blues, Blues vs Reds"));
        androidx.leanback.widget.ObjectAdapter events = ((SubRowBrowseFragment.ContentGridFragment) service.getContentsFragment()).getAdapter();
        // events.get(0) is Reds vs Blues, bound here into Blues vs Reds' card; both logo views
        // must be hidden.
        card = reuse(Screens.card(activity, "Blues vs Reds"), events.get(0));
        assertEquals(List.of(View.GONE, View.GONE), List.of(card.findViewById(R.id.team1Img).getVisibility(), card.findViewById(R.id.team2Img).getVisibility()));
        // events.get(1) binds Blues vs Reds back into the card, so both logos and the league label
        // must be visible again.
        reuse(card, events.get(1));
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE), List.of(card.findViewById(R.id.team1Img).getVisibility(),
                card.findViewById(R.id.team2Img).getVisibility(), card.findViewById(R.id.evtLeagueLbl).getVisibility()));
    }

    @Test
    public void webTvHasThePluginRows() throws Exception {
        MainActivity activity = Screens.start();
        // Each service has its own Regions and Local cards.
        assertEquals(List.of("Service: Pluto TV, Plex TV", "Pluto TV: Regions, Local", "Plex TV: Regions, Local"), rowsOf(Screens.menu(activity, "Web TV")));
        Screens.click(activity, "Local");
        // Pluto TV's region (the shown "Local"): its channels by group; a channel plays as a web cast.
        SubRowBrowseFragment.ContentRowsFragment groups = folderRows(activity);
        assertEquals(List.of("News: Web News", "Sports: Web Sport"), loaded(groups.getRowsAdapter()));
        Screens.click(activity, "Web Sport");
        // The player intent's "contents" extra is a JSON string holding the stream's type and URL.
        JSONObject played = new JSONObject(Screens.player(activity).getStringExtra("contents"));
        assertEquals(List.of("webcast", base() + "media/101.ts"), List.of(played.getString("type"), played.getString("url")));
    }

    @Test
    public void adultBrowseIsBehindTheToggleAndThePin() throws Exception {
        MainActivity activity = Screens.start();
        // Sets up an account that allows adult content, before the menu is used.
        Screens.adultAccount();
        activity.mainFragment.getMainList().requestFocus();
        // Three LEFT presses are made on the main list before the Night item is picked.
        for (int i = 0; i < 3; i++) Screens.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        Screens.menu(activity, "Night");
        PinCodeDialogFragment pin = Screens.top(activity, PinCodeDialogFragment.class);
        // Four taps on the 0 button enter the PIN 0000, which the test expects to be accepted.
        for (int i = 0; i < 4; i++) pin.requireView().findViewById(R.id.btn0).performClick();
        Screens.idle(500);
        // The rows are read from the main fragment's row browse fragment, since the PIN dialog
        // stood between the menu pick and the screen.
        assertEquals(List.of("Categories: Live, Late films", "Live: Night Live", "Late films: Late Film"), rowsOf(activity.mainFragment.getRowBrowseFragment()));
        Screens.click(activity, "Late films");
        Screens.idle(1000);
        Screens.click(activity, "Late Film");
        Screens.runUntil(() -> {
            // Screens.text throws AssertionError while the text is absent, so the lambda turns
            // that into false and the wait goes on.
            try { return Screens.text(activity, "A film for late hours.") != null; } catch (AssertionError e) { return false; }
        });
    }

    @Test
    public void addonGroupRowsAndItsPlaylistFolder() throws Exception {
        MainActivity activity = Screens.start();
        assertEquals(List.of("Services: Harbour clips", "Harbour clips: Harbour at dawn, Storm over the pier"), rowsOf(Screens.menu(activity, "Clips")));
        Screens.click(activity, "Harbour clips");
        SubRowBrowseFragment.ContentRowsFragment rows = folderRows(activity);
        assertEquals(List.of("Harbour days: Harbour at dawn, Harbour at night", "Weather: Storm over the pier"), loaded(rows.getRowsAdapter()));
        // An addon video plays through the shared playlist, which resolves it.
        Screens.click(activity, "Storm over the pier");
        // The player is told to use the shared playlist instead of a single URL.
        assertTrue(Screens.player(activity).getBooleanExtra("usePlayList", false));
        // The playlist's first entry must be the resolved clip, v2.
        assertEquals("v2", app.channels.PlaylistManager.getInstance().playList.getJSONObject(0).getString("id"));
    }

    @Test
    public void addonFolderShowsTheRowsOfEachPageAndPagesARowOnce() throws Exception {
        // Eleven playlists, ten a page: the first has twelve clips, the others one.
        JSONArray videos = new JSONArray(), ids = new JSONArray(), playlists = new JSONArray();
        // Clips c1 to c12, each a vod with its name.
        for (int i = 1; i <= 12; i++) {
            videos.put(new JSONObject().put("type", "vod").put("id", "c" + i).put("name", "Clip " + i));
            ids.put("c" + i);
        }
        // p1 lists all twelve clips and p2 to p11 each list only c1. With a page size of ten, p11
        // falls on the second page.
        for (int i = 1; i <= 11; i++) playlists.put(new JSONObject().put("id", "p" + i).put("name", "List " + i).put("videos", i == 1 ? ids : new JSONArray().put("c1")));
        String addon = new JSONObject().put("pageSize", 10).put("videos", videos).put("playlists", playlists).toString();
        // addon.json is replaced whole, not edited.
        data("addon.json", t -> addon);
        MainActivity activity = Screens.start();
        Screens.menu(activity, "Clips");
        Screens.click(activity, "Harbour clips");
        SubRowBrowseFragment.ContentRowsFragment rows = folderRows(activity);
        // The second page's playlist is a row too.
        Screens.runUntil(() -> rows.getRowsAdapter().size() == 11);
        assertEquals("List 11: Clip 1", loaded(rows.getRowsAdapter()).get(10));
        // Selections near the row's end while its next page loads fetch that page once.
        Screens.focus(activity, Screens.card(activity, "Clip 2"));
        Screens.focus(activity, Screens.card(activity, "Clip 3"));
        Screens.runUntil(() -> Screens.rows(rows.getRowsAdapter()).get(0).endsWith("Clip 12"));
        Screens.idle(500);
        // Ten cards per page gives Clip 1 to 10 and then Clip 11 and 12. Had the page been
        // appended twice, Clip 11 and Clip 12 would appear twice and this string would differ.
        assertEquals("List 1: Clip 1, Clip 2, Clip 3, Clip 4, Clip 5, Clip 6, Clip 7, Clip 8, Clip 9, Clip 10, Clip 11, Clip 12",
                Screens.rows(rows.getRowsAdapter()).get(0));
        // BACK leaves the folder, so the main menu can be used again.
        Screens.key(activity, KeyEvent.KEYCODE_BACK);
        // The service's playlists as a main-menu item: rows of each page too.
        ContentsManager.Companion.getInstance().getSession().getJSONArray("main").put(new JSONObject().put("title", "Clip lists")
                .put("type", "youtube").put("addon", new addons.AddonClient(base() + "addon")).put("url", "{\"type\":\"playlists\"}"));
        activity.mainFragment.populateMenuList();
        RowBrowseFragment lists = Screens.menu(activity, "Clip lists");
        Screens.runUntil(() -> lists.getCurrentFragment() instanceof RowBrowseFragment.ContentRowsFragment
                && ((RowBrowseFragment.ContentRowsFragment) lists.getCurrentFragment()).getRowsAdapter().size() == 11);
        assertEquals("List 11: Clip 1", rowsOf(lists).get(10));
    }

    @Test
    public void folderDrillDownWithBackAndGridPaging() throws Exception {
        MainActivity activity = Screens.start();
        // The Collections row holds two folder cards.
        assertEquals(List.of("Latest replays: Match replay, Interview", "Collections: All replays, Seasons"), rowsOf(Screens.menu(activity, "Replays")));
        Screens.click(activity, "Seasons");
        SubRowBrowseFragment folder = Screens.top(activity, SubRowBrowseFragment.class);
        // The folder first shows another fragment, so the wait is needed before the cast.
        Screens.runUntil(() -> folder.getContentsFragment() instanceof SubRowBrowseFragment.ContentGridFragment);
        SubRowBrowseFragment.ContentGridFragment seasons = (SubRowBrowseFragment.ContentGridFragment) folder.getContentsFragment();
        Screens.idle(500);
        // Seasons lists both collections, itself included.
        assertEquals("All replays, Seasons", Screens.names(seasons.getAdapter()));
        Screens.click(activity, "All replays");
        // Opening a collection replaces the grid fragment, so the wait is for a different
        // instance.
        Screens.runUntil(() -> folder.getContentsFragment() != seasons);
        SubRowBrowseFragment.ContentGridFragment replays = (SubRowBrowseFragment.ContentGridFragment) folder.getContentsFragment();
        // The first page has two; selecting near the grid's end loads the next.
        Screens.runUntil(() -> replays.getAdapter().size() == 3);
        assertEquals("Match replay, Interview, Studio talk", Screens.names(replays.getAdapter()));
        // The folder's history holds two entries, Seasons and then All replays, which BACK walks
        // back through.
        assertEquals(2, folder.getHistory().size());
        Gate.screenshot(activity, "grid");
        Screens.key(activity, KeyEvent.KEYCODE_BACK);
        // The first BACK restores the same seasons fragment instance, not a new one.
        assertEquals(seasons, folder.getContentsFragment());
        Screens.key(activity, KeyEvent.KEYCODE_BACK);
        // With no history left, BACK removes the folder itself.
        assertTrue(!folder.isAdded());
    }

    @Test
    public void cocoaListingPagesOnSelectionInRowsAndInATopLevelGrid() throws Exception {
        MainActivity activity = Screens.start();
        // Three items are appended: Picks, listed by an omni URL; All picks, a grid listed by a
        // cocoa request; and Replay grid, a grid listed by an omni URL.
        ContentsManager.Companion.getInstance().getSession().getJSONArray("main")
                .put(new JSONObject().put("title", "Picks").put("type", "folder").put("url", "omniiptv://sbox.patch.omniiptv.omnivista/?function=Picks"))
                .put(new JSONObject().put("title", "All picks").put("type", "folder").put("viewType", "grid").put("cocoa", new JSONObject().put("method", "top").put("type", 1)))
                .put(new JSONObject().put("title", "Replay grid").put("type", "folder").put("viewType", "grid").put("url", "omniiptv://sbox.patch.omniiptv.omnivista/?function=ReplayList"));
        activity.mainFragment.populateMenuList();
        RowBrowseFragment picks = Screens.menu(activity, "Picks");
        // The first page has ten picks, so Pick 11 only shows after paging.
        List<String> first = List.of("Top picks: Pick 1, Pick 2, Pick 3, Pick 4, Pick 5, Pick 6, Pick 7, Pick 8, Pick 9, Pick 10", "More: Top picks, More");
        assertEquals(first, rowsOf(picks));
        // Selecting a card within ten of the row's end loads its next page: on the menu's rows and in a folder's.
        Screens.focus(activity, Screens.card(activity, "Pick 2"));
        Screens.runUntil(() -> Screens.rows(((RowBrowseFragment.ContentRowsFragment) picks.getCurrentFragment()).getRowsAdapter()).get(0).endsWith("Pick 10, Pick 11"));
        Screens.click(activity, "More");
        SubRowBrowseFragment.ContentRowsFragment folder = folderRows(activity);
        // The More folder shows the same first page as the menu item.
        assertEquals(first, loaded(folder.getRowsAdapter()));
        Screens.focus(activity, Screens.card(activity, "Pick 2"));
        Screens.runUntil(() -> Screens.rows(folder.getRowsAdapter()).get(0).endsWith("Pick 10, Pick 11"));
        Screens.key(activity, KeyEvent.KEYCODE_BACK);
        // A menu item's listing as a grid: its first page, then the next as the selection nears the end; an omni listing's by its next page's url.
        RowBrowseFragment replays = Screens.menu(activity, "Replay grid");
        // Two replays come on the first page and the third arrives by the next page's URL as the
        // selection nears the end.
        Screens.runUntil(() -> Screens.names(((RowBrowseFragment.ContentGridFragment) replays.getCurrentFragment()).getRowAdapter()).equals("Match replay, Interview, Studio talk"));
        RowBrowseFragment grid = Screens.menu(activity, "All picks");
        Screens.runUntil(() -> grid.getCurrentFragment() instanceof RowBrowseFragment.ContentGridFragment
                && ((RowBrowseFragment.ContentGridFragment) grid.getCurrentFragment()).getRowAdapter().size() == 11);
        Screens.click(activity, "Pick 11");
        ContentsDetailFragment detail = Screens.top(activity, ContentsDetailFragment.class);
        Screens.runUntil(() -> Screens.rows(detail.getContentRows().getRowsAdapter()).size() > 0);
        // The actions row has no header, so its title prints as null.
        assertEquals(List.of("null: Watch now, Close"), Screens.rows(detail.getContentRows().getRowsAdapter()));
    }

    @Test
    public void detailPageOfAMovieAndOfASeries() throws Exception {
        MainActivity activity = Screens.start();
        rowsOf(Screens.menu(activity, "Movies"));
        Screens.click(activity, "Fast Run");
        ContentsDetailFragment detail = Screens.top(activity, ContentsDetailFragment.class);
        // Waits for both rows, the actions and the recommendations.
        Screens.runUntil(() -> Screens.rows(detail.getContentRows().getRowsAdapter()).size() == 2);
        assertEquals(List.of("null: Watch now, Add to favourites, Close", "Movie Recommendations: Funny Day, Long Road"),
                Screens.rows(detail.getContentRows().getRowsAdapter()));
        // Passes only if the description text is on screen.
        Screens.text(activity, "A courier races across town.");
        Gate.screenshot(activity, "detail");
        Screens.click(activity, "Add to favourites");
        // Adding to favourites swaps the action for its remove counterpart in place.
        assertEquals("null: Watch now, Remove from favourites, Close", Screens.rows(detail.getContentRows().getRowsAdapter()).get(0));
        Screens.click(activity, "Watch now");
        // The movie plays through the shared playlist.
        assertTrue(Screens.player(activity).getBooleanExtra("usePlayList", false));
        assertTrue(app.channels.PlaylistManager.getInstance().playList.getJSONObject(0).getString("url").endsWith("/movie/demo/demo/101.ts"));
        // Back from the player, the page shows the movie again.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity, "onPostResume");
        Screens.idle(500);
        Screens.text(activity, "A courier races across town.");
        Screens.click(activity, "Close");
        // Close removes the detail fragment.
        assertTrue(!detail.isAdded());
        // The movie's screen now has its favourites.
        assertEquals(List.of("Categories: Favourites, Action, Comedy", "Favourites: Fast Run", "Action: Long Road, Fast Run", "Comedy: Funny Day"),
                rowsOf(activity.mainFragment.getRowBrowseFragment()));
        Screens.click(activity, "Favourites");
        SubRowBrowseFragment favourites = Screens.top(activity, SubRowBrowseFragment.class);
        Screens.runUntil(() -> favourites.getContentsFragment() instanceof SubRowBrowseFragment.ContentGridFragment);
        assertEquals("Fast Run", Screens.names(((SubRowBrowseFragment.ContentGridFragment) favourites.getContentsFragment()).getAdapter()));
        Screens.key(activity, KeyEvent.KEYCODE_BACK);

        rowsOf(Screens.menu(activity, "Series"));
        Screens.click(activity, "Harbour Days");
        ContentsDetailFragment series = Screens.top(activity, ContentsDetailFragment.class);
        Screens.runUntil(() -> Screens.rows(series.getContentRows().getRowsAdapter()).size() == 2);
        // A series has no Watch now action; its first season's episodes form the second row.
        assertEquals(List.of("null: Add to favourites, Close", "Season 1: Episode 1, Episode 2"), Screens.rows(series.getContentRows().getRowsAdapter()));
        Screens.click(activity, "Episode 2");
        assertTrue(Screens.player(activity).getBooleanExtra("usePlayList", false));
        // The season's episodes are the playlist, from the one chosen.
        assertEquals(2, app.channels.PlaylistManager.getInstance().playList.length());
        // The playlist holds both episodes and starts at index 1, Episode 2, the one clicked.
        assertEquals(1, app.channels.PlaylistManager.getInstance().currentIndex);
        Gate.screenshot(activity, "series");
        Screens.key(activity, KeyEvent.KEYCODE_BACK);

        // A directory video's streams, one action each.
        rowsOf(Screens.menu(activity, "Replays"));
        Screens.click(activity, "Match replay");
        ContentsDetailFragment replay = Screens.top(activity, ContentsDetailFragment.class);
        // Waits until the actions row is complete, since its stream actions come before Close.
        Screens.runUntil(() -> Screens.rows(replay.getContentRows().getRowsAdapter()).get(0).contains("Close"));
        assertEquals(List.of("null: Full match, Highlights, Close"), Screens.rows(replay.getContentRows().getRowsAdapter()));
    }

    @Test
    public void seriesDetailsWithoutARunTimeOrThumbsShowTheirEpisodes() throws Exception {
        // An empty episode_run_time replaces the example's value.
        data("xtream.json", t -> t.replace("\"episode_run_time\": \"1\"", "\"episode_run_time\": \"\""));
        // A show of the directory, a series whose episodes come in its seasons or a season's pages, none with a thumb.
        data("directory.json", t -> t.replaceFirst("\\{", """
                {"omniiptv://shows/": {"list": [{"type": "folder", "name": "Shows", "url": "omniiptv://shows/list"}]},
                 "omniiptv://shows/list": {"list": [{"type": "dynamic", "name": "Harbour show", "url": "omniiptv://shows/show"}]},
                 "omniiptv://shows/show": {"type": "series", "seasons": [
                  {"name": "Season 1", "seasonNum": 1, "episodes": [{"name": "Episode 1", "num": 1}, {"name": "Episode 2", "num": 2}]},
                  {"name": "Season 2", "seasonNum": 2, "pageEpInfo": {"list": [{"name": "Episode 3"}]}}]},"""));
        MainActivity activity = Screens.start();
        rowsOf(Screens.menu(activity, "Series"));
        Screens.click(activity, "Harbour Days");
        ContentsDetailFragment series = Screens.top(activity, ContentsDetailFragment.class);
        Screens.runUntil(() -> Screens.rows(series.getContentRows().getRowsAdapter()).size() == 2);
        assertEquals("Season 1: Episode 1, Episode 2", Screens.rows(series.getContentRows().getRowsAdapter()).get(1));
        Screens.key(activity, KeyEvent.KEYCODE_BACK);

        ContentsManager.Companion.getInstance().getSession().getJSONArray("main")
                .put(new JSONObject().put("title", "Shows").put("type", "folder").put("url", "omniiptv://shows/"));
        activity.mainFragment.populateMenuList();
        rowsOf(Screens.menu(activity, "Shows"));
        Screens.click(activity, "Harbour show");
        ContentsDetailFragment show = Screens.top(activity, ContentsDetailFragment.class);
        Screens.runUntil(() -> Screens.rows(show.getContentRows().getRowsAdapter()).size() == 2);
        Screens.idle(500);
        // Season 2, which is paged, is listed before Season 1, and each keeps its episodes even
        // though none has a run time or a thumb.
        assertEquals(List.of("Season 2: Episode 3", "Season 1: Episode 1, Episode 2"), Screens.rows(show.getContentRows().getRowsAdapter()));
    }
}
