// Stand-in for leanback-preference's LeanbackPreferenceFragment (the artifact isn't served): a
// settings screen on androidx.preference whose nested-screen clicks go to the enclosing
// LeanbackSettingsFragment. README names it.
package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackPreferenceFragment extends PreferenceFragment {
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
