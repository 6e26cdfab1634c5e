// Stand-in for leanback-preference's LeanbackSettingsFragment (the artifact isn't served): shows
// the settings screens one at a time in its own container; each nested screen goes on the back
// stack, and BACK returns to the one before. README names it.
package androidx.leanback.preference;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackSettingsFragment extends Fragment
        implements PreferenceFragment.OnPreferenceStartFragmentCallback, PreferenceFragment.OnPreferenceStartScreenCallback {
    /**
     * The screens sit in a FrameLayout built in code under the platform's widget_frame id, whereas
     * the library class inflates its own layout and container.
     */
    private static final int CONTAINER = android.R.id.widget_frame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                FragmentManager manager = getChildFragmentManager();
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && manager.getBackStackEntryCount() > 0) {
                    if (event.getAction() == KeyEvent.ACTION_UP) manager.popBackStack();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        FrameLayout screens = new FrameLayout(inflater.getContext());
        screens.setId(CONTAINER);
        root.addView(screens);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState == null) onPreferenceStartInitialScreen();
    }

    public abstract void onPreferenceStartInitialScreen();

    public void startPreferenceFragment(Fragment fragment) {
        FragmentManager manager = getChildFragmentManager();
        android.app.FragmentTransaction transaction = manager.beginTransaction();
        if (manager.findFragmentById(CONTAINER) != null) transaction.addToBackStack(null);
        transaction.replace(CONTAINER, fragment).commit();
    }
}
