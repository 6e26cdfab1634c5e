package app.sbox.leanback.catchontv.ui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceScreen;

import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.SboxApplication;
import app.channels.ContentsManager;
import device.DeviceUtils;
import app.livetv.guide.GroupSetFragment;
import search.PinCodeDialogFragment;

import java.text.SimpleDateFormat;

public class SettingsFragment extends LeanbackSettingsFragment {

    public static class PrefFragment extends LeanbackPreferenceFragment {
        @Override
        public boolean b(Preference pref) {
            // Pin code and group filter open dialogs on the current activity instead of standard
            // preference handling; if no activity is current, the click is still consumed.
            if (pref.p.equals("prefs_parental_control_pincode")) {
                FragmentActivity activity = SboxApplication.currentActivity;
                if (activity != null) {
                    FragmentManager manager = activity.I();
                    // isShowing is read but not used to stop a second dialog from opening.
                    boolean isShowing = PinCodeDialogFragment.isShowing;
                    PinCodeDialogFragment dialog = new PinCodeDialogFragment();
                    dialog.fromSettings = true;
                    dialog.listener = null;
                    dialog.x0(manager, null);
                }
                return true;
            }
            if (pref.p.equals("prefs_ch_group_filter")) {
                if (SboxApplication.currentActivity != null) {
                    DialogFragment f = new GroupSetFragment(null);
                    f.x0(SboxApplication.currentActivity.I(), null);
                }
                return true;
            }
            return super.b(pref);
        }

        @Override
        public void d(Bundle savedInstanceState, String rootKey) {
            // A null root means the whole settings resource is shown; otherwise only the nested
            // screen with that key.
            String prefsRoot = getArguments().getString("root", null);
            int prefResource = getArguments().getInt("preferenceResource");
            if (prefsRoot == null) {
                androidx.preference.PreferenceManager manager = this.f;
                if (manager == null) {
                    throw new RuntimeException("This should be called after super.onCreate.");
                }
                // The top-level screen is inflated with the manager's existing screen as its
                // parent.
                PreferenceScreen prefsScreen = manager.d(j, prefResource, manager.g);
                f(prefsScreen);
            } else {
                androidx.preference.PreferenceManager manager = this.f;
                if (manager == null) {
                    throw new RuntimeException("This should be called after super.onCreate.");
                }
                PreferenceScreen prefsScreen = manager.d(j, prefResource, null);
                // The root key must name a PreferenceScreen; any other preference type is
                // rejected.
                Preference pref = prefsScreen.G(prefsRoot);
                if (pref instanceof PreferenceScreen)
                    f((PreferenceScreen) pref);
                else
                    throw new IllegalArgumentException("Preference object with key " + prefsRoot + " is not a PreferenceScreen");
            }

            // show expiry date and device serial number as disabled entries
            long syncTime = ContentsManager.Companion.getInstance().getLastSyncTime();
            // Either preference may be absent from the inflated screen, so each is looked up and
            // skipped when null.
            Preference pref = a("prefs_expiry_date");
            if (pref != null) {
                try {
                    // Selectable entries are turned off and their dependants notified, leaving
                    // them as display-only rows.
                    if (pref.t) {
                        pref.t = false;
                        pref.n(pref.E());
                        pref.m();
                    }
                    // An expiry time of 0 is treated as unset, which turns the row off while still
                    // formatting its value.
                    pref.D(syncTime != 0);
                    // Formatting failures are swallowed so the screen still opens without a
                    // summary.
                    pref.C(new SimpleDateFormat("MMM dd, yyyy HH:mm")
                            .format(ContentsManager.Companion.getInstance().getLastSyncTime()));
                }
                catch (Exception e) {}
            }
            pref = a("prefs_dev_sn");
            if (pref != null) {
                try {
                    if (pref.t) {
                        pref.t = false;
                        pref.n(pref.E());
                        pref.m();
                    }
                    // A failure reading the serial number leaves the summary unchanged.
                    pref.C(DeviceUtils.getSerialNumber());
                }
                catch (Exception e) {}
            }
        }
    }

    @Override
    public boolean b(PreferenceFragment caller, PreferenceScreen pref) {
        // Each nested screen gets a fresh fragment whose root key is the tapped screen's key.
        PrefFragment frag = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt("preferenceResource", R.xml.settings);
        args.putString("root", pref.p);
        frag.setArguments(args);
        e(frag);
        return true;
    }

    @Override
    public boolean a(PreferenceFragment caller, Preference pref) {
        // Returning false leaves preference fragment requests to default handling.
        return false;
    }

    @Override
    public void d() {
        PrefFragment frag = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt("preferenceResource", R.xml.settings);
        // A null root makes the fragment inflate the full top-level screen.
        args.putString("root", (String) null);
        frag.setArguments(args);
        e(frag);
    }
}
