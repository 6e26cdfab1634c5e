/*
 * Robolectric tests of the settings screen: entry from home behind the PIN, the parental PIN
 * change, and the PIN policies of PinGate. `pin` finds the PIN dialog on screen and `type` sends
 * it digit keycodes, then idles once so the whole entry is handled. `screen` reads the preference
 * fragment currently shown inside the settings fragment, which changes when a sub-screen opens.
 * The PinGate test resets the static `pinVerified` flag first, because the "once" policy depends
 * on it.
 */
package app.sbox.leanback.catchontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceManager;

import app.channels.ContentsManager;
import app.livetv.guide.GroupSetFragment;
import device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import search.PinCodeDialogFragment;

/**
 * The second test builds SettingsActivity directly, with no gate and no home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class SettingsTest {
    /**
     * The last match with a live dialog wins, so a fragment still registered after dismissal does
     * not count. Null means no PIN dialog is up, which the asserts use as closed.
     */
    private static PinCodeDialogFragment pin(FragmentActivity activity) {
        PinCodeDialogFragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof PinCodeDialogFragment && ((PinCodeDialogFragment) f).getDialog() != null) found = (PinCodeDialogFragment) f;
        return found;
    }

    /** Digits from the remote, to the PIN dialog in front. */
    private static void type(FragmentActivity activity, String digits) {
        PinCodeDialogFragment pin = pin(activity);
        for (char c : digits.toCharArray())
            pin.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
        ShadowLooper.idleMainLooper();
    }

    /** The settings screen in front. */
    private static PreferenceFragment screen(SettingsActivity settings) {
        // Idling first applies pending fragment transactions, such as a sub-screen just clicked
        // open, before the lookup.
        ShadowLooper.idleMainLooper();
        // Two managers are involved: the platform manager holds the settings fragment, and its
        // child manager holds the screen shown in widget_frame.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment)
                .getChildFragmentManager().findFragmentById(android.R.id.widget_frame);
    }

    @Test
    public void settingsOpenFromHomeBehindThePinAndShowTheirScreens() throws Exception {
        MainActivity activity = BehindGate.start(false);
        BehindGate.runUntil(() -> activity.mainFragment.getView() != null);
        // Replaces the month-ahead expiry the gate left with a fixed one, so the summary below can
        // be checked for its year.
        ContentsManager.Companion.getInstance().setLastSyncTime(1893456000000L); // the expiry a check leaves: 2030-01-01
        activity.mainFragment.settingsView.performClick();
        ShadowLooper.idleMainLooper();
        // The four on-screen buttons enter a PIN other than the accepted one, so the error shows
        // and no activity is started.
        for (int button : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) pin(activity).getView().findViewById(button).performClick();
        assertEquals(View.VISIBLE, pin(activity).errorLabel.getVisibility());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        type(activity, "0000");
        assertNull(pin(activity));
        // Robolectric records but does not launch the started intent, so the settings activity is
        // built from it here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        PreferenceFragment top = screen(settings);
        assertTrue(top.findPreference("prefs_expiry_date").isVisible());
        assertTrue(top.findPreference("prefs_expiry_date").getSummary().toString().contains("2030"));
        assertEquals(DeviceInfo.getPairId(), top.findPreference("prefs_dev_sn").getSummary());
        top.findPreference("prefs_ch_group_filter").performClick();
        ShadowLooper.idleMainLooper();
        // The group filter opens a GroupSetFragment in the support manager. It is dismissed so it
        // does not cover the next step.
        GroupSetFragment groups = (GroupSetFragment) settings.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof GroupSetFragment).findFirst().get();
        groups.dismiss();

        top.findPreference("prefs_parental_control").performClick();
        PreferenceFragment parental = screen(settings);
        assertEquals("prefs_parental_control", parental.getPreferenceScreen().getKey());
        ((ListPreference) parental.findPreference("prefs_parental_control_check_pin")).setValue("once");
        parental.findPreference("prefs_parental_control_pincode").performClick();
        ShadowLooper.idleMainLooper();
        // Three entries: 0000 as the current PIN, then 4321 twice. Afterwards no PIN dialog is
        // left and 4321 is stored.
        type(settings, "0000");
        type(settings, "4321");
        type(settings, "4321");
        assertNull(pin(settings));
        assertEquals("4321", PreferenceManager.getDefaultSharedPreferences(settings).getString("prefs_parental_control_pincode", null));
        // The change keeps the other settings: the PIN is still asked once.
        assertEquals("once", PreferenceManager.getDefaultSharedPreferences(settings).getString("prefs_parental_control_check_pin", null));

        // The hidden key sequence left, right, right, left, left, right turns the player's debug view on.
        for (int key : new int[] {21, 22, 22, 21, 21, 22}) settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        assertTrue(ContentsManager.Companion.getInstance().getAppConfig().getBoolean("showDebugView"));
        assertEquals("Enable Player Debugging Mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePinIsAskedEveryTimeOnceOrNeverAsTheSettingSays() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference policy = (ListPreference) screen(settings).findPreference("prefs_parental_control_check_pin");
        List<Boolean> results = new ArrayList<>();
        // Cleared first so the "once" case below starts unverified.
        PinCodeDialogFragment.pinVerified = false;

        policy.setValue("once");
        PinCodeDialogFragment.PinGate.showIfRequired(settings.getSupportFragmentManager(), results::add, false);
        ShadowLooper.idleMainLooper();
        // Under "once", the first request shows the dialog and 0000 passes it (true). The second
        // request shows no dialog and reports true straight away.
        type(settings, "0000");
        PinCodeDialogFragment.PinGate.showIfRequired(settings.getSupportFragmentManager(), results::add, false);
        ShadowLooper.idleMainLooper();
        assertNull(pin(settings));
        assertEquals(List.of(true, true), results);

        policy.setValue("everyone");
        PinCodeDialogFragment.PinGate.showIfRequired(settings.getSupportFragmentManager(), results::add, false);
        ShadowLooper.idleMainLooper();
        // "everyone" shows the dialog even after an earlier success, and dismissing it without a
        // PIN reports false.
        assertFalse(pin(settings) == null);
        pin(settings).dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true, true, false), results);

        policy.setValue("none");
        PinCodeDialogFragment.PinGate.showIfRequired(settings.getSupportFragmentManager(), results::add, false);
        ShadowLooper.idleMainLooper();
        // "none" shows no dialog and reports true.
        assertNull(pin(settings));
        assertEquals(List.of(true, true, false, true), results);
    }
}
