/*
 * Shows a guided-step dialog fragment built from JSON passed in the launching intent's "jsonObj"
 * extra, and uses its "mustUpdate" flag to decide how back behaves. onCreate finishes at once if
 * the extra is missing or is not valid JSON. It then records mustUpdate, reading false when the
 * key is absent or unreadable, and adds the fragment only on a fresh start. Back either finishes
 * and calls exit(false) on the ContentsManager singleton, or asks the main activity's splash
 * fragment to show its notification before finishing.
 */
package app.sbox.leanback.catchontv;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import app.sbox.leanback.catchontv.ui.AppDialogFragment;

import app.channels.ContentsManager;

import r2.SplashFragment;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppDialogActivity extends FragmentActivity {
    public boolean mustUpdate;
    
    @Override
    public void onBackPressed() {
        // With a mandatory update, closing the dialog also calls ContentsManager exit instead of
        // only returning to the previous screen.
        if (this.mustUpdate) {
            finish();
            ContentsManager.Companion.getInstance().exit(false);
        }
        else {
            // Any failure here, such as SboxApplication.mainActivity being null, is swallowed so
            // finish still runs.
            try {
                final MainActivity mainActivity = SboxApplication.mainActivity;
                final SplashFragment homeFragment = mainActivity.homeFragment;
                homeFragment.showNotification();
            }
            catch (Exception ex) {}
            finish();
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The screen stays on while the dialog is up; onDestroy clears the flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.appdlg_activity);
        final String stringExtra = this.getIntent().getStringExtra("jsonObj");
        if (stringExtra == null) {
            this.finish();
            return;
        }
        new JSONObject();
        final JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(stringExtra);
        }
        catch (JSONException ex2) {
            this.finish();
            return;
        }
        boolean mustUpdate;
        try {
            mustUpdate = jsonObject.getBoolean("mustUpdate");
        }
        catch (Exception ex) {
            mustUpdate = false;
        }
        this.mustUpdate = mustUpdate;
        // With a saved bundle no new fragment is added, but mustUpdate has already been re-read
        // above, so back keeps the same behaviour after recreation.
        if (bundle != null) {
            return;
        }
        final AppDialogFragment appDialogFragment = new AppDialogFragment(jsonObject);
        this.getWindow().getDecorView();
        final FragmentManager fragmentManager = this.getFragmentManager();
        // A fragment already under this tag is left in place and only a warning is logged.
        if (fragmentManager.findFragmentByTag("leanBackGuidedStepFragment") != null) {
            Log.w("GuidedStepF", "Fragment is already exists, likely calling addAsRoot() when savedInstanceState is not null in Activity.onCreate().");
        }
        else {
            final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            // The fragment is forced to uiStyle 2 (activity root); its transitions change only when
            // its previous style, 1 by default, differed.
            appDialogFragment.setUiStyle(2);
            // Replacing into android.R.id.content puts the fragment at the window's content root,
            // over the inflated layout.
            beginTransaction.replace(android.R.id.content, appDialogFragment, "leanBackGuidedStepFragment").commit();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
