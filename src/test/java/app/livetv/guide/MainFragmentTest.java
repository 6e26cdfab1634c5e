/*
 * Tests the home screen, MainFragment, on an app reached through Gate.home. Before the fragment is
 * shown again, the test puts a notice, a sync time and QR data into ContentsManager. It then
 * checks the eight-item menu and its labels, and walks the menu's paths. Item 0 starts
 * PlayerActivity for live TV. A hidden LEFT ×3 adds a ninth item that opens behind the PIN. A
 * folder item fills the row browser, and RIGHT collapses the menu. Search opens SearchFragment,
 * and Settings starts SettingsActivity once the PIN is entered.
 */
package app.livetv.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import app.channels.ContentsManager;
import app.sbox.leanback.catchontv.BehindGate;
import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.SettingsActivity;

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
public class MainFragmentTest {
    @Test
    public void homeShowsTheSessionMenuAndOpensItsItems() throws Exception {
        MainActivity activity = Gate.home();
        // the startup reply's operator notice, expiry in three days and home QR code
        ContentsManager cm = ContentsManager.Companion.getInstance();
        // The operator notice label shows the value set through setDeviceId, as the assertion
        // below checks.
        cm.setDeviceId("Service notice");
        // 3 × 86 400 000 ms is 259 200 000 ms, three days ahead, which makes the expiry label
        // visible.
        cm.setLastSyncTime(System.currentTimeMillis() + 3 * 86400_000L);
        cm.getAppConfig().put("homeInfo", new JSONObject().put("qrCodeUrl", "https://example.org/pay").put("qrCodeLabel", "Scan Me"));
        // The fragment is shown again after the data is set, so it reads the notice, expiry and QR
        // data.
        activity.showMainFragment();
        MainFragment home = activity.mainFragment;
        BehindGate.runUntil(() -> home.getView() != null && home.getMQrcodeView().getVisibility() == View.VISIBLE);
        assertEquals(8, home.getMainList().getAdapter().getCount());
        assertEquals("Service notice", home.getMOperatorNotiLbl().getText().toString());
        assertEquals(View.VISIBLE, home.getMExpiryNotiLbl().getVisibility());
        Gate.screenshot(activity, "home");

        home.getMainList().performItemClick(null, 0, 0);
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(live.getBooleanExtra("isLive", false));

        // the hidden LEFT x3 lists the adult item, which opens behind the PIN
        for (int i = 0; i < 3; i++) home.getMainList().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(9, home.getMainList().getAdapter().getCount());
        home.getMainList().setSelection(8);
        // The adult item is index 8, the one just added. It opens only after the PIN 0000 is
        // entered, and it loads the Night contents.
        home.getMainList().performItemClick(null, 8, 8);
        ShadowLooper.idleMainLooper();
        Gate.enterPin(activity, "0000");
        assertEquals("Night", home.getRowBrowseFragment().getContents().getString("title"));

        // a folder opens its rows; RIGHT then collapses the menu onto them
        home.getMainList().setSelection(4);
        home.getMainList().performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Replays", home.getRowBrowseFragment().getContents().getString("title"));
        // The RIGHT press is sent only once the rows have content, since that is when it collapses
        // the menu onto them.
        BehindGate.runUntil(() -> home.getRowBrowseFragment().hasContent());
        home.getMainList().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse(home.isMainShown());

        home.getSearchView().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SearchFragment));
        // Settings also asks for the PIN. SettingsActivity is started only after enterPin.
        home.getSettingsView().performClick();
        ShadowLooper.idleMainLooper();
        Gate.enterPin(activity, "0000");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
