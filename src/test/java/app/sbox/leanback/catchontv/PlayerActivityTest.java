/*
 * Robolectric tests of PlayerActivity on the stub server's streams, each run after a setup that
 * resets the manager singletons and passes the licence gate through BehindGate. Players are built
 * from intents: `play` puts contents JSON in the "contents" extra, and other tests set
 * "usePlayList", "isLive" and "chId", or take the intent the home menu started. Playback and UI
 * changes happen on background threads and posted messages, so the tests poll with `runUntil` (20
 * ms slices, 10 s limit) and do not assert right after acting. The `base` URL and the home
 * activity `main` are set in setup and shared by the helpers and tests.
 */
package app.sbox.leanback.catchontv;

import static app.sbox.leanback.catchontv.BehindGate.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import app.channels.GoblinManager;
import app.channels.PlaylistManager;
import app.sbox.leanback.catchontv.database.PlayDatabaase;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter;
import com.synedor.leanback.utils.SboxNative;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import search.AlertDialogFragment;
import search.PinCodeDialogFragment;

/** The player's jobs on the backend stand-in's streams (stubs/data), behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class PlayerActivityTest {
    /**
     * The server address from the native call http.getBaseUrl. Tests prefix media paths with it
     * and compare played URIs against it, by suffix or in full.
     */
    private String base;
    /**
     * The home activity after the gate, started as a returning user (`start(false)`), so its
     * `mainFragment` exists for `liveTv` to click.
     */
    private MainActivity main;

    @Before
    public void behindTheGate() throws Exception {
        // Registered before the main activity or any player is built, so the codec lists hold it
        // from the first player on.
        BehindGate.mp2Decoder();
        // Non-touch mode, as on a TV driven by a remote, so focus follows the D-pad keys the tests
        // send.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The managers are process singletons: each test starts them anew, on its own files.
        ContentsManager.instance = null;
        ChannelList.instance = null;
        PlayDatabaase.INSTANCE = null;
        // Not a first run, so the gate ends on the main screen rather than the channel-group
        // picker.
        main = BehindGate.start(false);
        // Read after the gate has run, from the same call BehindGate uses to fill the session, so
        // test URLs match those in the loaded data.
        base = SboxNative.Companion.getInstance().sboxJniCall("{\"function\":\"http.getBaseUrl\"}");
    }

    /**
     * `setClass` points any intent at PlayerActivity, whether it is bare or was captured from the
     * home screen. `setup()` runs create, start and resume, but the player is prepared later, so
     * callers wait with `ready` or `runUntil`.
     */
    private static PlayerActivity start(Intent intent) {
        return Robolectric.buildActivity(PlayerActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), PlayerActivity.class)).setup().get();
    }

    /**
     * Single-contents mode: the item travels as a JSON string, unlike playlist mode, which reads
     * PlaylistManager.
     */
    private static PlayerActivity play(JSONObject contents) {
        return start(new Intent().putExtra("contents", contents.toString()));
    }

    /** The player has reached READY: its handler of that state has hidden the error-code label that startPlayback showed. */
    private static void ready(PlayerActivity player) throws InterruptedException {
        // Also waits for a non-null player, since `getExoPlayer` is null until one is built and
        // again after it is released. A player that never gets there fails the test with
        // runUntil's timeout.
        runUntil(() -> player.getExoPlayer() != null && player.findViewById(R.id.errCodeView).getVisibility() == View.GONE);
    }

    /**
     * Each code is sent as a down and then an up event. `runUntil(() -> true)` then idles the main
     * looper once, so the key's posted work runs before the next key. Digit sequences rely on this
     * order.
     */
    private static void press(PlayerActivity player, int... codes) throws InterruptedException {
        for (int code : codes) {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            runUntil(() -> true);
        }
    }

    /**
     * Throws if no media item is current, which is why callers wait for `ready` or for a non-null
     * current item first.
     */
    private static String playing(PlayerActivity player) {
        return player.getExoPlayer().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /**
     * The first fragment of the given type among the player's fragments, or null, so `runUntil`
     * can wait for a dialog to appear.
     */
    private static <T extends Fragment> T dialog(PlayerActivity player, Class<T> type) {
        for (Fragment f : player.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * The menu list must exist before it can be clicked. Robolectric does not launch the intent
     * the click starts, so it is taken with `getNextStartedActivity`, which consumes it, and built
     * by `start`.
     */
    private PlayerActivity liveTv() throws InterruptedException {
        runUntil(() -> main.mainFragment.getView() != null);
        main.mainFragment.getMainList().performItemClick(null, 0, 0); // Live TV of the main menu
        return start(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void liveChannelPlaysWithItsOverlaysAndTheDpadChangesChannel() throws Exception {
        // No "chId" reaches the player here, so the default channel path is what gets tested.
        PlayerActivity player = liveTv();
        ready(player);
        // No channel was asked for: the first plays, and the channel list is offered; back closes it.
        assertTrue(playing(player).endsWith("media/live.m3u8"));
        runUntil(() -> player.liveChannelFragment.isShowing());
        press(player, KeyEvent.KEYCODE_BACK);
        // Playing a channel records it under the "live" recents, so news1 being there shows the
        // first channel is news1.
        assertTrue(ContentsManager.Companion.getInstance().getRecentContents().getJSONObject("live").getJSONObject("map").has("news1"));
        // With the control bar over the video, up goes to the previous channel, round from the first to the last, and down
        // to the next, round to the first.
        player.liveControlFragment.showOverlay();
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        // news1 is first and sport1 last, as the asserts show. UP from news1 wraps round to
        // sport1, and the DOWN below wraps from sport1 back to news1.
        runUntil(() -> ChannelList.Companion.getInstance().selectedChannel.optString("id").equals("sport1") && player.getExoPlayer() != null
                && player.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        // An audio format is reported only once an audio track has been taken, which needs the
        // MPEG audio decoder registered in setup.
        assertNotNull(player.getExoPlayer().getAudioFormat());
        player.liveControlFragment.showOverlay();
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        runUntil(() -> ChannelList.Companion.getInstance().selectedChannel.optString("id").equals("news1"));
        // The player is built again for each channel, so READY is awaited anew before the next
        // step.
        ready(player);
        // Contents without a channel (a reminder's) leave live mode: played once, not looped.
        player.changeContents(new JSONObject().put("id", "clip").put("url", base + "media/101.ts"));
        runUntil(() -> player.getExoPlayer() != null && player.getExoPlayer().getCurrentMediaItem() != null && playing(player).endsWith("media/101.ts"));
        assertEquals(Player.REPEAT_MODE_OFF, player.getExoPlayer().getRepeatMode());
    }

    @Test
    public void watchedXtreamMovieResumesAtItsSavedPositionAndItsCardShowsTheProgress() throws Exception {
        // Played from a row (playlist mode): the row's card shows the progress once the player leaves.
        JSONObject movie = new JSONObject().put("id", "102").put("type", "xtMovie").put("xtKey", "movie").put("useCachePlay", true)
                .put("name", "Long Road").put("url", base + "movie/demo/demo/movie.m3u8");
        // Binding the card once makes it reachable later through `getCardsById` under "102", where
        // its progress bar is read after the player leaves.
        SboxPosterCardPresenter cards = new SboxPosterCardPresenter(RuntimeEnvironment.getApplication(), null);
        ArrayObjectAdapter row = new ArrayObjectAdapter(cards);
        row.add(movie);
        cards.onBindViewHolder(cards.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication())), movie);
        // The playlist gets the item and the row's adapter. `usePlayList` below makes the player
        // read the item from here, and the row is where the finished progress shows.
        PlaylistManager.getInstance().setContent(movie);
        PlaylistManager.getInstance().adapter = row;
        PlayerActivity player = start(new Intent().putExtra("usePlayList", true));
        ready(player);
        // Positions are in milliseconds: playback moves to 20 s, and the saved and resumed
        // positions below follow from that.
        player.getExoPlayer().seekTo(20_000);
        ready(player);
        // Two presses, as the player asks for a second BACK before it finishes.
        press(player, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        ProgressBar progress = cards.getCardsById().get("102").findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(50, progress.getProgress());
        // Saved 5 s before where it stopped; played again (single contents mode), it starts there.
        PlayerActivity again = play(movie);
        ready(again);
        // Worked number: 20 000 ms reached, minus the 5 s the save steps back, gives 15 000 ms.
        // The 2 500 ms tolerance allows for where the restarted stream lands and for playback
        // moving before the read.
        assertEquals(15_000, again.getExoPlayer().getCurrentPosition(), 2_500);
    }

    @Test
    public void xtreamMoviePlaysThroughTheCache() throws Exception {
        ready(play(new JSONObject().put("id", "101").put("type", "xtMovie").put("xtKey", "movie").put("useCachePlay", true)
                .put("name", "Fast Run").put("url", base + "movie/demo/demo/101.ts")));
        // With "useCachePlay" the bytes pass through MediaCache, so a non-zero cache size after
        // READY shows the stream went through it.
        assertTrue(storage.MediaCache.INSTANCE.getCache().getCacheSpace() > 0);
    }

    @Test
    public void expiredSubscriptionRefusesPlayback() throws Exception {
        // BehindGate sets the expiry a month ahead; here it is 1 ms in the past, so the
        // subscription has just run out.
        ContentsManager.Companion.getInstance().setLastSyncTime(System.currentTimeMillis() - 1);
        PlayerActivity player = liveTv();
        runUntil(() -> dialog(player, AlertDialogFragment.class) != null);
        assertEquals(player.getString(R.string.msg_expiry_date_pop), dialog(player, AlertDialogFragment.class).description);
        // The refusal comes before any player is created.
        assertNull(player.getExoPlayer());
    }

    @Test
    public void lockedChannelAsksForThePinFirst() throws Exception {
        // news1 is the channel `liveTv` plays first, so locking it stops the very first playback.
        ContentsManager.Companion.getInstance().getLockMap().put("live", new JSONObject().put("news1", true));
        PlayerActivity player = liveTv();
        runUntil(() -> dialog(player, PinCodeDialogFragment.class) != null);
        // The player exists but has been given no media item while the PIN is outstanding.
        assertEquals(0, player.getExoPlayer().getMediaItemCount());
        // Four KEYCODE_0 presses enter 0000, the same PIN the settings tests accept.
        for (int i = 0; i < 4; i++) dialog(player, PinCodeDialogFragment.class).getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
        ready(player);
    }

    @Test
    public void digitCodesAndKeys() throws Exception {
        // Opens the player straight on news1 in live mode, without the home menu.
        PlayerActivity player = start(new Intent().putExtra("isLive", true).putExtra("chId", "news1"));
        ready(player);
        // Each four-digit sequence, pressed as remote digits over the playing channel, switches
        // one setting, and the assertions check it. 2463 turns on the debug view and its
        // app-config flag, and the view then fills with "Rx: " statistics.
        press(player, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_3);
        assertEquals(View.VISIBLE, player.findViewById(R.id.debug_view).getVisibility());
        assertTrue(ContentsManager.Companion.getInstance().getAppConfig().getBoolean("showDebugView"));
        runUntil(() -> ((TextView) player.findViewById(R.id.debug_text_view3)).getText().toString().startsWith("Rx: "));
        press(player, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_7);
        assertTrue(GoblinManager.getInstance().getForceP2P());
        press(player, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9);
        assertTrue(player.getUseRnet3());
        // Over the bare video, CENTER opens the channel list, GUIDE and MENU the guide and INFO the control bar; back
        // closes each, then asks for a second press, then leaves.
        runUntil(() -> !player.liveControlFragment.isOverlayVisible());
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.liveChannelFragment.isShowing());
        press(player, KeyEvent.KEYCODE_BACK);
        assertFalse(player.liveChannelFragment.isShowing());
        for (int key : new int[] {KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_MENU}) {
            press(player, key);
            assertTrue(player.getEpgFragment().isVisible());
            press(player, KeyEvent.KEYCODE_BACK);
            assertFalse(player.getEpgFragment().isVisible());
        }
        press(player, KeyEvent.KEYCODE_INFO);
        assertTrue(player.liveControlFragment.isOverlayVisible());
        press(player, KeyEvent.KEYCODE_BACK);
        assertFalse(player.liveControlFragment.isOverlayVisible());
        press(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, player.mBackExitView.getVisibility());
        // Over bare video, the first BACK only shows the exit view and leaves the activity
        // running.
        assertFalse(player.isFinishing());
        press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void contentsWithoutATypePlayAndPlayOnWhenThePlayerComesBackToTheFront() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("contents", new JSONObject().put("id", "clip").put("url", base + "media/101.ts").toString());
        // A controller is kept, unlike `start`, so the test can drive the lifecycle below itself.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        ready(player);
        // Home and back: the player that onStop released is built again on the same contents.
        controller.pause().stop().restart().resume();
        // The condition checks for a player again because the one released in onStop is replaced
        // by a new instance.
        runUntil(() -> player.getExoPlayer() != null && player.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        assertTrue(playing(player).endsWith("media/101.ts"));
    }

    @Test
    public void failingLiveChannelRestarts() throws Exception {
        // Changed before the player starts, so news1, the first channel, points at a path the
        // server lacks.
        ChannelList.Companion.getInstance().getChannelsById().getJSONObject("news1").put("url", base + "media/gone.ts");
        PlayerActivity live = liveTv();
        runUntil(() -> live.getExoPlayer() != null);
        SimpleExoPlayer failing = live.getExoPlayer();
        // Identity compare: a different SimpleExoPlayer instance means the failing player was
        // replaced, that is, the channel restarted. If none appears, runUntil times out.
        runUntil(() -> live.getExoPlayer() != failing);
    }

    @Test
    public void playlistMovesOnPastAFailingItemAndFailingContentsShowsTheMessage() throws Exception {
        PlaylistManager playlist = PlaylistManager.getInstance();
        // Index 0 fails and index 1 plays, so reaching `currentIndex` 1 shows the playlist moved
        // past the failure without help.
        playlist.setContent(new JSONObject().put("id", "gone").put("type", "vod").put("url", base + "media/gone.ts"));
        playlist.add(new JSONObject().put("id", "studio").put("type", "vod").put("url", base + "media/101.ts"));
        PlayerActivity list = start(new Intent().putExtra("usePlayList", true));
        runUntil(() -> playlist.currentIndex == 1);
        ready(list);
        assertTrue(playing(list).endsWith("media/101.ts"));
        PlayerActivity single = play(new JSONObject().put("id", "gone").put("type", "vod").put("url", base + "media/gone.ts"));
        runUntil(() -> single.getExoPlayer() != null && single.getExoPlayer().getPlayerError() != null);
        // One more looper pass after the error, so the error message view has been filled before
        // it is read.
        runUntil(() -> true);
        assertEquals(single.getString(R.string.err_msg_play_fail), ((TextView) single.findViewById(R.id.exo_error_message)).getText().toString());
    }

    @Test
    public void rnetUrlPlaysThroughTheGoblinDataSource() throws Exception {
        // The peer sends the example segment and stays connected (a lost peer restarts playback).
        File peer = new File(RuntimeEnvironment.getApplication().getCacheDir(), "peer.ts");
        // A named pipe made with the host's mkfifo. Opening it for writing blocks until the reader
        // opens it, so the peer data arrives only once the data source reads.
        new ProcessBuilder("mkfifo", peer.getPath()).start().waitFor();
        // Points the Goblin data source's peer stream at the pipe.
        System.setProperty("goblin.peer.stream", peer.getPath());
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(peer)) { out.write(Files.readAllBytes(Path.of("stubs/data/media/101.ts"))); Thread.sleep(60_000); } catch (Exception e) { }
        }).start();
        PlayerActivity player = play(new JSONObject().put("id", "peer").put("type", "vod").put("url", "rnet://127.0.0.1:5000?key=k1&protocol=srt"));
        // A known audio format means the segment written into the pipe was read and demuxed.
        runUntil(() -> player.getExoPlayer() != null && player.getExoPlayer().getAudioFormat() != null);
    }

    @Test
    public void urlListItemPlaysItsFirstUrlAndVirtualItemItsResolvedUrl() throws Exception {
        String directory = "omniiptv://sbox.patch.omniiptv.omnivista/?function=";
        // An item whose URL has function=UrlList is resolved to a URL list before playing. Its
        // first entry, base + media/live.m3u8, is compared in full, not by suffix.
        PlayerActivity list = play(new JSONObject().put("id", "r1").put("type", "vod").put("url", directory + "UrlList&id=1"));
        ready(list);
        assertEquals(base + "media/live.m3u8", playing(list));
        // With "isVirtual", function=Play is resolved to a single URL, here base + media/101.ts.
        PlayerActivity virtual = play(new JSONObject().put("id", "r2").put("type", "vod").put("isVirtual", true).put("url", directory + "Play&id=2"));
        ready(virtual);
        assertEquals(base + "media/101.ts", playing(virtual));
    }

    @Test
    public void sec5ItemIsRedirectedToHttp3OnTheAddressThatDohGives() throws Exception {
        // The contents are marked loaded directly, without going through the home screen's load.
        ContentsManager.Companion.getInstance().setLoaded(true);
        // The DNS-over-HTTPS endpoint is set to the server's dns-query path. `commit()` writes it
        // synchronously, before the player reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("prefs_doh_url", base + "dns-query").commit();
        PlayerActivity player = play(new JSONObject().put("id", "s5").put("type", "vod").put("sec5", true).put("url", base + "media/101.ts"));
        runUntil(() -> player.getExoPlayer() != null && player.getExoPlayer().getCurrentMediaItem() != null);
        // The host and port differ from `base`: the "sec5" item is sent to the address the DoH
        // lookup gave, over https on port 8889, with the original path kept.
        assertEquals("https://play.service.example:8889/media/101.ts", playing(player));
    }
}
