package app.sbox.leanback.catchontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import app.channels.GoblinManager;
import app.channels.PlaylistManager;
import app.sbox.leanback.catchontv.database.PlayDatabaase;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.synedor.leanback.utils.SboxNative;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import androidx.test.platform.app.InstrumentationRegistry;
import search.AlertDialogFragment;
import search.PinCodeDialogFragment;

/** The player's jobs on the backend stand-in's streams (stubs/data), behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class PlayerActivityTest {
    private String base;

    @Before
    public void behindTheGate() throws Exception {
        // Robolectric's codec shadows stand for the MPEG audio (layer II) decoder that the stand-in's streams need.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("audio.mp2.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg-L2", 48000, 1)).build()).build());
        ShadowMediaCodec.addDecoder("audio.mp2.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The managers are process singletons: each test starts them anew, on its own files.
        ContentsManager.instance = null;
        ChannelList.instance = null;
        PlayDatabaase.INSTANCE = null;
        base = SboxNative.Companion.getInstance().sboxJniCall("{\"function\":\"http.getBaseUrl\"}");
        // What a successful licence check leaves: a subscription running for a day, the data loaded, the channel list.
        ContentsManager contents = ContentsManager.Companion.getInstance();
        contents.setLastSyncTime(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        ChannelList.Companion.getInstance().loadChannels(true);
        SboxApplication.mainActivity = Robolectric.buildActivity(MainActivity.class).get();
    }

    private static PlayerActivity start(Intent intent) {
        return Robolectric.buildActivity(PlayerActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), PlayerActivity.class)).setup().get();
    }

    private static PlayerActivity play(JSONObject contents) {
        return start(new Intent().putExtra("contents", contents.toString()));
    }

    /** The player has reached READY: its handler of that state has hidden the error-code label that startPlayback showed. */
    private static void ready(PlayerActivity player) throws InterruptedException {
        runUntil(() -> player.getExoPlayer() != null && player.findViewById(R.id.errCodeView).getVisibility() == View.GONE);
    }

    private static void press(PlayerActivity player, int... codes) throws InterruptedException {
        for (int code : codes) {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            runUntil(() -> true);
        }
    }

    private JSONObject movie(String id, String file) throws Exception {
        return new JSONObject().put("id", id).put("type", "xtMovie").put("xtKey", "movie").put("useCachePlay", true)
                .put("name", "Movie " + id).put("url", base + "movie/demo/demo/" + file);
    }

    private static String playing(PlayerActivity player) {
        return player.getExoPlayer().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void liveChannelPlaysWithItsOverlaysAndTheDpadChangesChannel() throws Exception {
        PlayerActivity player = start(new Intent().putExtra("isLive", true).putExtra("chId", "news2"));
        ready(player);
        assertNotNull(player.getExoPlayer().getAudioFormat());
        assertTrue(playing(player).endsWith("media/101.ts"));
        assertTrue(ContentsManager.Companion.getInstance().getRecentContents().getJSONObject("live").getJSONObject("map").has("news2"));
        assertTrue(player.liveControlFragment.isAdded() && player.playerFragment.isAdded() && player.getEpgFragment() != null);
        // The control bar is over the video: down goes to the next channel of the list, up back.
        player.liveControlFragment.showOverlay();
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        runUntil(() -> ChannelList.Companion.getInstance().selectedChannel.optString("id").equals("sport1") && player.getExoPlayer() != null
                && player.getExoPlayer().getPlaybackState() == Player.STATE_READY && playing(player).endsWith("live.m3u8"));
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        runUntil(() -> ChannelList.Companion.getInstance().selectedChannel.optString("id").equals("news2"));
        ready(player);
    }

    @Test
    public void xtreamMoviePlaysThroughTheCache() throws Exception {
        PlayerActivity player = play(movie("101", "101.ts"));
        ready(player);
        assertNotNull(player.getExoPlayer().getAudioFormat());
        assertTrue(storage.MediaCache.INSTANCE.getCache().getCacheSpace() > 0);
    }

    @Test
    public void watchedMovieResumesAtItsSavedPosition() throws Exception {
        PlayerActivity player = play(movie("102", "movie.m3u8"));
        ready(player);
        player.getExoPlayer().seekTo(20_000);
        ready(player);
        press(player, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        // Saved 5 s before where it stopped; played again, it starts there.
        PlayerActivity again = play(movie("102", "movie.m3u8"));
        ready(again);
        assertEquals(15_000, again.getExoPlayer().getCurrentPosition(), 2_500);
    }

    @Test
    public void expiredSubscriptionRefusesPlayback() throws Exception {
        ContentsManager.Companion.getInstance().setLastSyncTime(System.currentTimeMillis() - 1);
        PlayerActivity player = start(new Intent().putExtra("isLive", true).putExtra("chId", "news2"));
        runUntil(() -> dialog(player, AlertDialogFragment.class) != null);
        assertEquals(player.getString(R.string.msg_expiry_date_pop), dialog(player, AlertDialogFragment.class).description);
        assertNull(player.getExoPlayer());
    }

    @Test
    public void lockedChannelAsksForThePinFirst() throws Exception {
        ContentsManager.Companion.getInstance().getLockMap().put("live", new JSONObject().put("news2", true));
        PlayerActivity player = start(new Intent().putExtra("isLive", true).putExtra("chId", "news2"));
        runUntil(() -> dialog(player, PinCodeDialogFragment.class) != null);
        assertEquals(0, player.getExoPlayer().getMediaItemCount());
        PinCodeDialogFragment pin = dialog(player, PinCodeDialogFragment.class);
        for (int i = 0; i < 4; i++) pin.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
        ready(player);
    }

    @Test
    public void digitCodesAndBackKeys() throws Exception {
        PlayerActivity player = start(new Intent().putExtra("isLive", true).putExtra("chId", "news2"));
        ready(player);
        View debug = player.findViewById(R.id.debug_view);
        press(player, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_3);
        assertEquals(View.VISIBLE, debug.getVisibility());
        assertTrue(ContentsManager.Companion.getInstance().getAppConfig().getBoolean("showDebugView"));
        TextView stats = player.findViewById(R.id.debug_text_view3);
        runUntil(() -> stats.getText().toString().startsWith("Rx: "));
        press(player, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_7);
        assertTrue(GoblinManager.getInstance().getForceP2P());
        press(player, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9);
        assertTrue(player.getUseRnet3());
        // Over the bare video, CENTER opens the channel list and INFO the control bar; back closes each, then asks for a
        // second press, then leaves.
        runUntil(() -> !player.liveControlFragment.isOverlayVisible());
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.playerFragment.isShowing());
        press(player, KeyEvent.KEYCODE_BACK);
        assertFalse(player.playerFragment.isShowing());
        press(player, KeyEvent.KEYCODE_GUIDE);
        assertTrue(player.getEpgFragment().isVisible());
        press(player, KeyEvent.KEYCODE_BACK);
        assertFalse(player.getEpgFragment().isVisible());
        press(player, KeyEvent.KEYCODE_INFO);
        assertTrue(player.liveControlFragment.isOverlayVisible());
        press(player, KeyEvent.KEYCODE_BACK);
        assertFalse(player.liveControlFragment.isOverlayVisible());
        press(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, player.mBackExitView.getVisibility());
        assertFalse(player.isFinishing());
        press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playlistMovesOnPastAFailingItem() throws Exception {
        PlaylistManager playlist = PlaylistManager.getInstance();
        playlist.clear();
        playlist.add(new JSONObject().put("id", "gone").put("type", "vod").put("url", base + "media/gone.ts"));
        playlist.add(new JSONObject().put("id", "studio").put("type", "vod").put("url", base + "media/101.ts"));
        PlayerActivity player = start(new Intent().putExtra("usePlayList", true));
        runUntil(() -> playlist.currentIndex == 1);
        ready(player);
        assertTrue(playing(player).endsWith("media/101.ts"));
    }

    @Test
    public void failingLiveChannelRestartsAndFailingContentsShowsTheMessage() throws Exception {
        ChannelList.Companion.getInstance().getChannelsById().getJSONObject("news1").put("url", base + "media/gone.ts");
        PlayerActivity live = start(new Intent().putExtra("isLive", true).putExtra("chId", "news1"));
        runUntil(() -> live.getExoPlayer() != null);
        SimpleExoPlayer failing = live.getExoPlayer();
        runUntil(() -> live.getExoPlayer() != failing);
        PlayerActivity single = play(new JSONObject().put("id", "gone").put("type", "vod").put("url", base + "media/gone.ts"));
        runUntil(() -> single.getExoPlayer() != null && single.getExoPlayer().getPlayerError() != null);
        runUntil(() -> true);
        assertEquals(single.getString(R.string.err_msg_play_fail), ((TextView) single.findViewById(R.id.exo_error_message)).getText().toString());
    }

    @Test
    public void rnetUrlPlaysThroughTheGoblinDataSource() throws Exception {
        System.setProperty("goblin.peer.stream", new File("stubs/data/media/101.ts").getAbsolutePath());
        PlayerActivity player = play(new JSONObject().put("id", "peer").put("type", "vod").put("url", "rnet://127.0.0.1:5000?key=k1&protocol=srt"));
        ready(player);
        assertNotNull(player.getExoPlayer().getAudioFormat());
    }

    @Test
    public void urlListItemPlaysItsFirstUrlAndVirtualItemItsResolvedUrl() throws Exception {
        String directory = "omniiptv://sbox.patch.omniiptv.omnivista/?function=";
        PlayerActivity list = play(new JSONObject().put("id", "r1").put("type", "vod").put("url", directory + "UrlList&id=1"));
        ready(list);
        assertEquals(base + "media/live.m3u8", playing(list));
        PlayerActivity virtual = play(new JSONObject().put("id", "r2").put("type", "vod").put("isVirtual", true).put("url", directory + "Play&id=2"));
        ready(virtual);
        assertEquals(base + "media/101.ts", playing(virtual));
    }

    @Test
    public void sec5ItemIsRedirectedToHttp3OnTheAddressThatDohGives() throws Exception {
        ContentsManager.Companion.getInstance().setLoaded(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("prefs_doh_url", base + "dns-query").commit();
        PlayerActivity player = play(new JSONObject().put("id", "s5").put("type", "vod").put("sec5", true).put("url", base + "media/101.ts"));
        runUntil(() -> player.getExoPlayer() != null && player.getExoPlayer().getCurrentMediaItem() != null);
        assertEquals("https://play.service.example:8889/media/101.ts", playing(player));
    }

    private static <T extends Fragment> T dialog(PlayerActivity player, Class<T> type) {
        for (Fragment f : player.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
