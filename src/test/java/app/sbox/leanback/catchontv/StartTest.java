package app.sbox.leanback.catchontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2.SplashFragment;
import search.AlertDialogFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class StartTest {
    private static SplashFragment checked() throws Exception {
        SplashFragment splash = Robolectric.buildActivity(MainActivity.class).setup().get().homeFragment;
        BehindGate.runUntil(() -> splash.getServerData().length() > 0);
        return splash;
    }

    private static String dialogText(SplashFragment splash) throws Exception {
        BehindGate.runUntil(() -> dialog(splash) != null);
        return dialog(splash).description;
    }

    private static AlertDialogFragment dialog(SplashFragment splash) {
        AlertDialogFragment found = null;
        for (Fragment f : splash.requireActivity().getSupportFragmentManager().getFragments())
            if (f instanceof AlertDialogFragment && ((AlertDialogFragment) f).getDialog() != null) found = (AlertDialogFragment) f;
        return found;
    }

    @Test
    public void theRefusedCheckEndsAtThePrepayScreenWhereCodesAreRefused() throws Exception {
        SplashFragment splash = checked();
        // The stand-in offers a newer version first; leaving its screen goes on with the notice and opState.
        splash.showNotification();
        assertEquals(View.VISIBLE, splash.inputView.getVisibility());
        splash.okButton.performClick();
        assertEquals(splash.getString(R.string.err_msg_not_input_prepay_code), dialogText(splash));
        dialog(splash).dismiss();
        BehindGate.runUntil(() -> dialog(splash) == null);
        splash.codeEdit.setText("1234");
        splash.okButton.performClick();
        assertEquals(splash.getString(R.string.err_msg_active_prepay_code), dialogText(splash));
    }

    @Test
    public void anOtherOpStateIsAnUnsupportedDevice() throws Exception {
        SplashFragment splash = checked();
        splash.getServerData().put("opState", 5);
        splash.handleOpState();
        assertEquals(splash.getString(R.string.err_msg_unsupport_dev), dialogText(splash));
    }

    @Test
    public void behindTheGateTheDataLoadShowsTheMainMenu() throws Exception {
        MainActivity activity = BehindGate.start(false);
        BehindGate.runUntil(() -> activity.playbackFragment.getView() != null);
        assertNotNull(activity.playbackFragment.getMainList().getAdapter());
        assertEquals(8, activity.playbackFragment.getMainList().getAdapter().getCount());
    }
}
