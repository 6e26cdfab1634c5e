/*
 * Leanback settings host that shows preference screens from the settings XML and turns two entries
 * into dialogs. The initial screen and each nested screen are built as a PrefFragment whose
 * arguments name the XML resource and, for a nested screen, the key of the screen to root at.
 * PrefFragment loads that part of the XML and then fills the expiry and serial rows. Clicks on the
 * PIN and channel-group entries open dialogs through SboxApplication.currentActivity.
 */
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
import device.DeviceInfo;
import app.livetv.guide.GroupSetFragment;
import search.PinCodeDialogFragment;

import java.text.SimpleDateFormat;

public class SettingsFragment extends LeanbackSettingsFragment {

    public static class PrefFragment extends LeanbackPreferenceFragment {
        @Override
        public boolean onPreferenceTreeClick(Preference pref) {
            if (pref.getKey().equals("prefs_parental_control_pincode")) {
                // Dialogs are shown through the app's current activity, and when there is none the
                // click is still consumed but nothing opens.
                FragmentActivity activity = SboxApplication.currentActivity;
                if (activity != null) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    // The flag is read but not used to stop a second dialog from opening.
                    boolean isShowing = PinCodeDialogFragment.pinVerified;
                    PinCodeDialogFragment dialog = new PinCodeDialogFragment();
                    // A new dialog is created and shown on every click, with changingPin set and
                    // no listener attached.
                    dialog.changingPin = true;
                    dialog.listener = null;
                    dialog.show(manager, null);
                }
                // Returning true here and for the group filter key skips the default handling, so
                // these two keys never navigate to a screen.
                return true;
            }
            if (pref.getKey().equals("prefs_ch_group_filter")) {
                if (SboxApplication.currentActivity != null) {
                    DialogFragment f = new GroupSetFragment(null);
                    f.show(SboxApplication.currentActivity.getSupportFragmentManager(), null);
                }
                return true;
            }
            // Every other key falls through to the default preference handling.
            return super.onPreferenceTreeClick(pref);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A null root loads the whole resource, while a key loads only the subtree under the
            // screen with that key, as passed by onPreferenceStartScreen.
            String prefsRoot = getArguments().getString("root", null);
            int prefResource = getArguments().getInt("preferenceResource");
            if (prefsRoot == null) {
                addPreferencesFromResource(prefResource);
            } else {
                setPreferencesFromResource(prefResource, prefsRoot);
            }

            // show expiry date and device serial number as disabled entries
            long syncTime = ContentsManager.Companion.getInstance().getLastSyncTime();
            // findPreference returns null when the current root does not contain this row, so a
            // nested screen without it skips the block.
            Preference pref = findPreference("prefs_expiry_date");
            if (pref != null) {
                // Any exception from these calls is swallowed, which leaves the row in whatever
                // state the earlier calls reached.
                try {
                    // The entry is turned off and its dependants notified, leaving it as a
                    // display-only row.
                    pref.setEnabled(false);
                    // An expiry time of 0 is treated as unset, which hides the row while still
                    // formatting its value.
                    pref.setVisible(syncTime != 0);
                    // The sync time is read again rather than reused, then formatted in the
                    // default locale as abbreviated month, two-digit day, four-digit year and
                    // 24-hour time.
                    pref.setSummary(new SimpleDateFormat("MMM dd, yyyy HH:mm")
                            .format(ContentsManager.Companion.getInstance().getLastSyncTime()));
                }
                catch (Exception e) {}
            }
            // The serial row gets the same disabled, swallow-errors treatment, with
            // DeviceInfo.getPairId() as its summary text.
            pref = findPreference("prefs_dev_sn");
            if (pref != null) {
                try {
                    pref.setEnabled(false);
                    pref.setSummary(DeviceInfo.getPairId());
                }
                catch (Exception e) {}
            }
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment caller, PreferenceScreen pref) {
        // Each nested screen opens as a new PrefFragment over the same XML, rooted at the key of
        // the screen that was clicked.
        PrefFragment frag = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt("preferenceResource", R.xml.settings);
        args.putString("root", pref.getKey());
        frag.setArguments(args);
        startPreferenceFragment(frag);
        return true;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // Returning false means no fragment-type preference is started from here.
        return false;
    }

    @Override
    public void onPreferenceStartInitialScreen() {
        PrefFragment frag = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt("preferenceResource", R.xml.settings);
        // A null root makes onCreatePreferences add the entire settings resource.
        args.putString("root", (String) null);
        frag.setArguments(args);
        startPreferenceFragment(frag);
    }
}
