/*
 * These Robolectric tests drive the app's model managers against the data files under stubs/data
 * and the app's files directory. They cover channel groups, persisted favourites and history,
 * Xtream catalogues, resume positions, the EPG loop, events and plugins. restart clears every
 * singleton before each test. Some tests also clear ContentsManager mid-test so that the next
 * getInstance reads back what was saved, as on a new start. Work that runs in the background is
 * awaited with waitFor. The small helpers turn JSON lists into plain strings, so each result is
 * compared in one assertEquals.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.SboxApplication;
import app.sbox.leanback.catchontv.database.PlayData;
import app.sbox.leanback.catchontv.database.PlayDatabaase;
import app.sbox.leanback.catchontv.ui.LoadPluginsCoroutine;

import com.synedor.leanback.utils.SboxNative;

import content.MovieProvider;
import content.SeriesProvider;
import content.ServerConfig;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import q2.Plugin;

/** The model layer's jobs through the app's own managers, with the backend stand-in's example data (stubs/data). */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * The app's files directory, where the managers write the cache and state files that the tests
     * check.
     */
    private File files;

    @Before
    public void restart() throws Exception {
        // The managers are process singletons: each test starts them anew, on its own files.
        ContentsManager.instance = null;
        ChannelList.instance = null;
        PlayDatabaase.INSTANCE = null;
        // These two singletons are cleared through reflection, by field name: inst on
        // ProgramDataManager and instance on PlayDataManager. A wrong name throws
        // NoSuchFieldException and fails every test.
        for (Class<?> type : new Class<?>[] {ProgramDataManager.class, PlayDataManager.class}) {
            var field = type.getDeclaredField(type == ProgramDataManager.class ? "inst" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        files = SboxApplication.getAppContext().getFilesDir();
    }

    /**
     * Polls up to 500 times, about 10 s at most, and then fails. The main looper is idled before
     * each check, so callbacks posted to the main thread have run. A miss sleeps 20 ms.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Maps a List of JSONObjects to one string field each. optString gives an empty string for a
     * missing key, so a missing field shows up in the assertion and doesn't throw. Anything that
     * isn't a List of JSONObject fails with a ClassCastException.
     */
    static List<String> field(Object list, String name) {
        List<String> values = new ArrayList<>();
        for (Object item : (List<?>) list) values.add(((JSONObject) item).optString(name));
        return values;
    }

    /**
     * A content item with only type and id; the tests add further keys where they need them.
     */
    private static JSONObject item(String type, String id) throws Exception {
        return new JSONObject().put("type", type).put("id", id);
    }

    @Test
    public void channelListHasItsGroupsHistoryAndFavourites() throws Exception {
        // The favourite is added before ChannelList loads, so the *fav group holds it.
        ContentsManager manager = ContentsManager.Companion.getInstance();
        manager.addFavorite(item("live", "news2"));
        ArrayList<String> recent = new ArrayList<>(List.of("sport1"));
        // A history entry in the same map-plus-list shape that the next test saves; it makes
        // sport1 the only member of *hist.
        manager.getRecentContents().put("live", new JSONObject().put("map", new JSONObject().put("sport1", true)).put("list", recent));
        ChannelList channels = ChannelList.Companion.getInstance();
        assertTrue(channels.loadChannels(true));
        // The special groups come first (*, *hist, *fav), then the data's named groups.
        assertEquals(List.of("*", "*hist", "*fav", "News", "Sports"), channels.getGroupOrder());
        assertEquals(List.of("news1", "news2"), field(channels.getGroups().get("News"), "id"));
        assertEquals(List.of("news2"), field(channels.getGroups().get("*fav"), "id"));
        assertEquals(List.of("sport1"), field(channels.getGroups().get("*hist"), "id"));
        // sport1, the only history entry, comes first, ahead of the News channels.
        assertEquals("sport1", channels.getFirstChannel().getString("id"));
        // A group filtered out (the group filter dialog's choice) leaves the lists, its history with it.
        manager.chGroupFilterMap.put("sports", false);
        assertTrue(channels.loadChannels(false));
        assertEquals(List.of("*", "*hist", "*fav", "News"), channels.getGroupOrder());
        // channels keeps only the channels of groups that are still shown.
        assertEquals(List.of("news1", "news2"), field(channels.channels, "id"));
        // *hist stays in the order but is empty, because its only entry belonged to the filtered
        // group.
        assertEquals(List.of(), field(channels.getGroups().get("*hist"), "id"));
    }

    @Test
    public void favouritesLocksAndRecentItemsAreKeptAcrossARestart() throws Exception {
        JSONObject movie = item("xtMovie", "101").put("xtKey", "movie");
        JSONObject channel = item("live", "news1");
        ContentsManager manager = ContentsManager.Companion.getInstance();
        manager.addFavorite(movie);
        manager.lockContent(channel);
        // As the player keeps them: ids most recent first, saved as the object's text.
        ArrayList<String> recent = new ArrayList<>(List.of("sport1", "news1"));
        manager.getRecentContents().put("live", new JSONObject().put("map", new JSONObject().put("news1", true).put("sport1", true)).put("list", recent));
        // The test writes this file itself so the restarted manager can read it. The favourite and
        // the lock come back through the manager's own calls above.
        Files.writeString(new File(files, "recentContents.dat").toPath(), manager.getRecentContents().toString());
        // Clearing the singleton makes the next getInstance build a new manager from the saved
        // files.
        ContentsManager.instance = null;
        ContentsManager restarted = ContentsManager.Companion.getInstance();
        assertTrue(restarted.isFavorite(movie));
        assertTrue(restarted.isLocked(channel));
        // Locks apply to each item on its own: locking the channel leaves the movie unlocked.
        assertFalse(restarted.isLocked(movie));
        // The removal must be saved as well: a second restart reads back only news1.
        restarted.removeRecentContents(item("live", "sport1"));
        ContentsManager.instance = null;
        // The reloaded list compares equal to List.of, so it is read back as a java.util.List; a
        // JSONArray would not be equal.
        assertEquals(List.of("news1"), ContentsManager.Companion.getInstance().getRecentContents().getJSONObject("live").get("list"));
    }

    @Test
    public void xtreamCataloguesAreRefreshedIntoTheirCacheFilesAndReadBack() throws Exception {
        // The accounts as a successful startup check would leave them: the stand-in's account, under the menu's keys.
        ContentsManager manager = ContentsManager.Companion.getInstance();
        // Only the authority (host and port) of the reported base URL is kept, so each account
        // points at that server.
        String host = URI.create(SboxNative.Companion.getInstance().sboxJniCall("{\"function\":\"http.getBaseUrl\"}")).getAuthority();
        // xtream.json holds the main account's user and pass at its top level and the adult
        // account's under adult.
        JSONObject xtream = new JSONObject(Files.readString(new File("stubs/data/xtream.json").toPath()));
        // Three accounts go into epgCache, under movie, series and adultXtream. Only the first two
        // get a key field, and loadXtreamClients exposes the third under adult.
        for (String key : new String[] {"movie", "series", "adultXtream"}) {
            JSONObject account = key.startsWith("adult") ? xtream.getJSONObject("adult") : xtream;
            manager.getEpgCache().put(key, new JSONObject().put("protocol", "http").put("host", host)
                    .put("user", account.getString("user")).put("pass", account.getString("pass")));
            if (!key.startsWith("adult")) manager.getEpgCache().getJSONObject(key).put("key", key);
        }
        manager.loadXtreamClients();
        MovieProvider movies = (MovieProvider) manager.getXtreamClients().get("movie");
        SeriesProvider series = (SeriesProvider) manager.getXtreamClients().get("series");
        // The catalogue order is 103, 102, 101 for all movies, and category 1 holds 102 and 101.
        assertEquals(List.of("103", "102", "101"), field(movies.loadList("xtMovie_all"), "id"));
        assertEquals(List.of("102", "101"), field(movies.loadList("xtMovie_1"), "id"));
        // The lower-case query fast still finds Fast Run.
        assertEquals(List.of("Fast Run"), field(movies.search("fast"), "name"));
        assertEquals(List.of("Harbour Days"), field(series.loadList("xtSeries_all"), "name"));
        // Refreshing leaves non-empty category files in a folder named after each account's key.
        assertTrue(new File(files, "movie/xtMovieCate.json").length() > 0);
        assertTrue(new File(files, "series/xtSeriesCate.json").length() > 0);
        ServerConfig adult = (ServerConfig) manager.getXtreamClients().get("adult");
        // The adult account loads in the background, so the test waits for both of its loaders'
        // flags before reading its files.
        waitFor(() -> adult.vodCategoryLoader.loaded && adult.liveLoader.loaded);
        // Its files sit directly in the files directory with a 19 prefix, not in a key folder.
        assertEquals(List.of("Late films"), field(list(new File(files, "19VodCate.json")), "name"));
        assertEquals(List.of("Late Film"), field(list(new File(files, "19Vod_40.json")), "name"));
        // Live URLs are built on the account's baseUrl.
        assertEquals(List.of(adult.baseUrl + "live/night/night/101.ts"), field(list(new File(files, "19Live.json")), "url"));
    }

    /**
     * Reads a JSON array file into a plain list for field; a missing file throws.
     */
    private static List<Object> list(File file) throws Exception {
        JSONArray array = new JSONArray(Files.readString(file.toPath()));
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.get(i));
        return list;
    }

    @Test
    public void resumePositionsAreStoredAndReadThroughRoom() throws Exception {
        JSONObject movie = item("xtMovie", "101").put("xtKey", "movie");
        // The play state is handed over as a JSON object, and the test reads p back as the
        // position.
        PlayDataManager.Companion.getInstance().updatePlayData(movie, new JSONObject().put("p", 1000).put("d", 5000));
        // The write happens asynchronously, so the test polls fresh database reads until the first
        // position shows.
        waitFor(() -> storedPosition(movie) == 1000);
        // The insert gives its row id back to the cached entry; an update before that writes no row.
        waitFor(() -> rowId(movie) != 0);
        // Once the row id is known, a second update must bring the stored position to 2000.
        PlayDataManager.Companion.getInstance().updatePlayData(movie, new JSONObject().put("p", 2000).put("d", 5000));
        waitFor(() -> storedPosition(movie) == 2000);
    }

    /** The row id of the manager's cached entry for this movie: 0 until its insert has come back. */
    private static long rowId(JSONObject contents) {
        try {
            // dataMap is read through reflection. Its entries are keyed by the lower-case type,
            // xtmovie, and then by id.
            var field = PlayDataManager.class.getDeclaredField("dataMap");
            field.setAccessible(true);
            JSONObject movies = ((JSONObject) field.get(PlayDataManager.Companion.getInstance())).optJSONObject("xtmovie");
            String id = contents.getString("id");
            // A missing group or id gives 0, the same as an entry whose insert hasn't come back,
            // so waitFor keeps polling.
            return movies == null || !movies.has(id) ? 0 : ((PlayData) movies.get(id)).id;
        } catch (Exception e) {
            // Reflection's checked exceptions become assertion failures, because a BooleanSupplier
            // cannot throw them.
            throw new AssertionError(e);
        }
    }

    /** The position as a new start's catalogue refresh reads it from the database (off the main thread, as Room wants). */
    private static int storedPosition(JSONObject contents) {
        // A new manager, not the singleton, so the value comes from the database and not from the
        // cache in memory.
        PlayDataManager restarted = new PlayDataManager();
        // join blocks until the pool thread has loaded the xtMovie rows into this manager's cache.
        CompletableFuture.runAsync(() -> restarted.loadPlayDataToCache("xtMovie")).join();
        // optInt gives 0 while no row exists yet, so the waitFor conditions stay false until then.
        return restarted.getPlayInfo(contents, false).optInt("p");
    }

    @Test
    public void epgLoopFetchesEachChannelsProgrammesIntoCacheFilesValidForADay() throws Exception {
        // Channels load first, so the EPG loop has channels to fetch programmes for.
        assertTrue(ChannelList.Companion.getInstance().loadChannels(true));
        ProgramDataManager epg = ProgramDataManager.Companion.getInstance();
        // The loop is started by hand and its job is cancelled in finally, so a timeout doesn't
        // leave it running.
        epg.updateViewModel.start();
        try {
            waitFor(() -> epg.getEpgConfig().has("news") && epg.getEpgConfig().has("sport"));
        } finally {
            epg.updateViewModel.getJob().cancel(null);
        }
        // The news cache file is in epg2, named by its config key.
        assertTrue(new File(files, "epg2/news").exists());
        long now = System.currentTimeMillis();
        List<JSONObject> programmes = epg.getProgramsAfter("news2", now);
        // The first programme returned for news2 has already started, so the one running now is
        // included.
        assertTrue(programmes.get(0).getLong("startUtcMs") <= now);
        // The config value is the expiry in epoch ms, as a string. It must lie in (now + 23 h, now
        // + 24 h], that is above now + 82,800,000 ms. now is taken after the fetch, so an expiry
        // of fetch time + 24 h stays at or below now + 24 h.
        long expiry = Long.parseLong(epg.getEpgConfig().getString("news"));
        assertTrue(expiry > now + 23 * 3600_000L && expiry <= now + 24 * 3600_000L);
    }

    @Test
    public void eventsAreGroupedByServiceAndByLeague() throws Exception {
        List<JSONObject> sections = EventCatalog.Companion.getInstance().buildSections();
        assertEquals(List.of("Services", "Sport One"), field(sections, "name"));
        // The same two teams appear twice, in both orders, as separate events.
        assertEquals(List.of("Reds vs Blues", "Blues vs Reds"), field(sections.get(1).get("list"), "name"));
        // The Home screen's league events (its "Matches" row).
        EventGrouper leagues = EventGrouper.getInstance();
        List<JSONObject> groups = leagues.loadEvents("omniiptv://sbox.patch.omniiptv.omnivista/?function=Events");
        // One group per league, in the order premierleague then cup; getGroupMap holds each
        // league's events.
        assertEquals(List.of("premierleague", "cup"), field(groups, "groupId"));
        assertEquals(List.of("Reds vs Blues", "Blues vs Greens"), field(leagues.getGroupMap().get("premierleague"), "name"));
        // The flat event list has its own order and is not grouped by league.
        assertEquals(List.of("Greens vs Whites", "Reds vs Blues", "Blues vs Greens"), field(leagues.getEventList(), "name"));
    }

    @Test
    public void pluginChannelsAreLoadedFromTheirData() throws Exception {
        // Plugins load from the main screen: the HTTP client keeps its cookies with the main activity.
        SboxApplication.mainActivity = Robolectric.buildActivity(MainActivity.class).get();
        ContentsManager manager = ContentsManager.Companion.getInstance();
        // run returns true once the plugins have loaded; the providers can then be found by their
        // display names.
        assertTrue(new LoadPluginsCoroutine(manager.getProviders()).run());
        Plugin pluto = manager.getProvidersByName().get("Pluto TV");
        assertEquals(List.of("p1", "p2"), field(pluto.getChannels(), "id"));
        // Both plugins give the same folder ids: *Regions, then local.
        assertEquals(List.of("*Regions", "local"), field(pluto.getFolders(), "groupId"));
        // A region's channels carry its headers, not those of a region read after it.
        assertEquals("10.0.0.1", pluto.getChannels().get(0).getJSONObject("headers").getString("X-Forwarded-For"));
        Plugin plex = manager.getProvidersByName().get("Plex TV");
        assertEquals(List.of("x1", "x2"), field(plex.getChannels(), "id"));
        assertEquals(List.of("*Regions", "local"), field(plex.getFolders(), "groupId"));
    }
}
