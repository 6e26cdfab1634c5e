/*
 * Opens the search screen on click. A new SearchFragment is added over the main frame of the
 * activity held in SboxApplication.mainActivity, with right-side slide animations. The listener
 * keeps no state, so the one shared instance serves every view it is set on.
 */
package app.livetv.guide;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.SboxApplication;

public final class HomeClickListener implements View.OnClickListener {
        public static final HomeClickListener instance = new HomeClickListener();

        @Override
        public final void onClick(View view) {
            // Slides the search screen into the main frame
            final SearchFragment searchFragment = new SearchFragment();

            FragmentActivity activity = SboxApplication.mainActivity;
            // The click fails with a NullPointerException if SboxApplication holds no main
            // activity.
            Intrinsics.checkNotNull(activity);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // setCustomAnimations applies only to operations added after it, so it has to come
            // before add.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
            // add, not replace, leaves whatever already sits in main_frame beneath the search
            // fragment.
            transaction.add(R.id.main_frame, searchFragment);
            transaction.commit();
        }
    }
