package app.livetv.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import app.channels.ContentsManager;
import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.SettingsActivity;
import search.PinCodeDialogFragment;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFragmentTest {
    private MainFragment openHome(MainActivity activity) {
        activity.showMainFragment();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return activity.playbackFragment;
    }

    @Test
    public void homeShowsTheSessionMenuAndOpensItsItems() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Gate.pass();
        ContentsManager cm = ContentsManager.Companion.getInstance();
        cm.setDeviceId("Service notice");
        cm.setLastSyncTime(System.currentTimeMillis() + 3 * 86400_000L);
        cm.getAppConfig().put("homeInfo", new JSONObject().put("qrCodeUrl", "https://example.org/pay").put("qrCodeLabel", "Scan Me"));
        MainFragment home = openHome(activity);
        assertEquals(7, home.getMainList().getAdapter().getCount());
        assertEquals("Service notice", home.getMOeratorNotiLbl().getText().toString());
        assertEquals(View.VISIBLE, home.getMExpiryNotiLbl().getVisibility());
        Gate.waitFor(() -> home.getMQrcodeView().getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.getMQrcodeView().getVisibility());
        Gate.screenshot(activity, "home");

        home.getMainList().performItemClick(null, 0, 0);
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(live.getBooleanExtra("isLive", false));

        home.getMainList().performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Replays", home.getRowBrowseFragment().getContents().getString("title"));
        Gate.waitFor(() -> home.getRowBrowseFragment().hasContent());
        home.getMainList().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(false, home.isMainShown());

        home.getSearchView().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SearchFragment));
    }

    @Test
    public void adultItemsShowAfterThreeLeftsAndOpenBehindThePin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Gate.pass();
        ContentsManager.Companion.getInstance().getSessionId().getJSONArray("main")
                .put(new JSONObject().put("title", "Late night").put("type", "folder").put("isAdult", true)
                .put("url", "omniiptv://sbox.patch.omniiptv.omnivista/?function=Replays"));
        MainFragment home = openHome(activity);
        assertEquals(7, home.getMainList().getAdapter().getCount());
        for (int i = 0; i < 3; i++) home.getMainList().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(8, home.getMainList().getAdapter().getCount());

        home.getMainList().performItemClick(null, 7, 7);
        ShadowLooper.idleMainLooper();
        PinCodeDialogFragment pin = (PinCodeDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PinCodeDialogFragment).findFirst().get();
        pin.enteredPin = "0000";
        pin.processPin();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Late night", home.getRowBrowseFragment().getContents().getString("title"));

        home.getSettingsView().performClick();
        ShadowLooper.idleMainLooper();
        pin = (PinCodeDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PinCodeDialogFragment).findFirst().get();
        pin.enteredPin = "0000";
        pin.processPin();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
