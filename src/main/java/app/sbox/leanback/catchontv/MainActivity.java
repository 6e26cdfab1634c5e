package app.sbox.leanback.catchontv;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.channels.ContentsManager;

import app.livetv.guide.MainFragment;
import r2.SplashFragment;

import files.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Hosts the app's main screen. onCreate clears the cached apk folder, registers the activity as
 * SboxApplication.mainActivity and shows a SplashFragment in main_frame; showMainFragment later
 * swaps in a MainFragment. A busy overlay gates key input, and the newest entry in a key-listener
 * list may consume keys before normal dispatch. Back returns focus to the main list when the main
 * fragment is not showing its main view. Otherwise it uses a two-press exit with a timed hint, and
 * the screen is kept on between onStart and onStop.
 */
public final class MainActivity extends FragmentActivity {
    
    public static final int defaultValue = 0;

    /**
     * Visibility of this overlay, set through setBusyVisible, decides whether dispatchKeyEvent
     * blocks keys.
     */
    public FrameLayout busyView;
    public SplashFragment homeFragment;
    public View backExitView;
    /**
     * True during the 3000 ms window after a first back press; a second press inside that window
     * exits.
     */
    public boolean exitPending;
    /**
     * Null until showMainFragment runs; onBackPressed treats null as the main view being shown.
     */
    public MainFragment mainFragment;

    /**
     * Only the last element is ever consulted, so the most recently added listener gets each key
     * first.
     */
    public ArrayList<View.OnKeyListener> keyListeners = new ArrayList<>();

    /**
     * Each call creates a fresh MainFragment that replaces whatever occupies main_frame, such as
     * the splash fragment.
     */
    public final void showMainFragment() {
        mainFragment = new MainFragment();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(R.id.main_frame, mainFragment);
        transaction.commit();
    }

    @Override
    @SuppressLint({"RestrictedApi"})
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        FrameLayout frameLayout = busyView;
        int visibility = frameLayout.getVisibility();
        boolean busyHidden = true;
        if (visibility == View.VISIBLE) {
            busyHidden = false;
        }
        // While busy, only the back key is let through.
        if (busyHidden || keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (keyListeners.size() > 0) {
                // A true result consumes the event; false lets it fall through to normal dispatch.
                if (keyListeners.get(keyListeners.size() - 1).onKey(getCurrentFocus(), keyEvent.getKeyCode(), keyEvent)) {
                    return true;
                }
            }
            return super.dispatchKeyEvent(keyEvent);
        }
        // Non-back keys while busy are swallowed by reporting them handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        boolean mainShown = true;
        MainFragment fragment = mainFragment;
        // A null mainFragment counts as shown, so before showMainFragment back goes straight to
        // the exit logic.
        if (fragment != null && !fragment.isMainShown()) {
            mainShown = false;
        }
        if (!mainShown) {
            mainFragment.getMainList().requestFocus();
        } else if (!exitPending) {
            exitPending = true;
            View view = backExitView;
            view.setVisibility(View.VISIBLE);
            // After 3000 ms the hint hides and a back press starts a new exit window.
            new Handler().postDelayed(() -> {
                exitPending = false;
                backExitView.setVisibility(View.GONE);
            }, 3000L);
        } else {
            // A second press inside the window calls exit(false) on ContentsManager.
            ContentsManager.Companion.getInstance().exit(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("@devuser", "#### Main Activity :: onCreate ####");
        try {
            // Clear previously downloaded APK files.
            StringBuilder sb = new StringBuilder();
            sb.append(getExternalCacheDir());
            sb.append("/apk/");
            // Deletion failures are ignored, including a null external cache dir, which turns the
            // path into "null/apk/".
            FileUtils.deleteDirectory(new File(sb.toString()));
        } catch (Exception unused) {
        }
        setContentView(R.layout.main_activity);
        // Published statically so other code, such as the dialog activity's back handler, can
        // reach homeFragment.
        SboxApplication.mainActivity = this;
        findViewById(R.id.main_frame);
        FrameLayout busyFrame = (FrameLayout) findViewById(R.id.busy_frame);
        busyView = busyFrame;
        View backPressKeyView = findViewById(R.id.backPressKeyView);
        backExitView = backPressKeyView;
        exitPending = false;
        // The exit hint starts hidden and exitPending starts false.
        backPressKeyView.setVisibility(View.GONE);
        // The busy overlay starts hidden so keys pass through.
        setBusyVisible(false);
        homeFragment = new SplashFragment();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        SplashFragment splashFragment = homeFragment;
        beginTransaction.replace(R.id.main_frame, splashFragment);
        beginTransaction.commit();
    }

    public final void setBusyVisible(boolean isShown) {
        FrameLayout frameLayout;
        if (isShown) {
            frameLayout = busyView;
            frameLayout.setVisibility(View.VISIBLE);
            return;
        }
        frameLayout = busyView;
        frameLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("@devuser", "#### Main Activity :: onResume ####");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("@devuser", "#### Main Activity :: onStart ####");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("@devuser", "#### Main Activity :: onStop ####");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
