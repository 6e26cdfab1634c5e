package app.sbox.leanback.catchontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepFragment;

import app.channels.ContentsManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import r2.SplashFragment;
import search.AlertDialogFragment;

/**
 * The qualifiers give a 960×540 dp screen at xhdpi density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class StartTest {
    /**
     * Returns the splash screen only after its start-up check has stored a reply, that is, once
     * getServerData() holds at least one key.
     */
    private static SplashFragment checked() throws Exception {
        // setup() runs the activity through create, start and resume, so homeFragment is attached
        // before the wait begins.
        SplashFragment splash = Robolectric.buildActivity(MainActivity.class).setup().get().homeFragment;
        BehindGate.runUntil(() -> splash.getServerData().length() > 0);
        return splash;
    }

    /**
     * Waits for a showing dialog fragment and returns its description. dialog() is called again
     * after the wait because runUntil does not return the fragment it found.
     */
    private static String dialogText(SplashFragment splash) throws Exception {
        BehindGate.runUntil(() -> dialog(splash) != null);
        return dialog(splash).description;
    }

    /**
     * Returns null when no dialog is up, which lets a test wait for a dismissed dialog to go away.
     */
    private static AlertDialogFragment dialog(SplashFragment splash) {
        AlertDialogFragment found = null;
        // The loop does not stop at the first match, so the last AlertDialogFragment in the
        // manager's list wins. A fragment whose getDialog() is null is skipped.
        for (Fragment f : splash.requireActivity().getSupportFragmentManager().getFragments())
            if (f instanceof AlertDialogFragment && ((AlertDialogFragment) f).getDialog() != null) found = (AlertDialogFragment) f;
        return found;
    }

    @Test
    public void theRefusedCheckEndsAtThePrepayScreenWhereCodesAreRefused() throws Exception {
        SplashFragment splash = checked();
        // The stand-in offers a newer version first; leaving its screen goes on with the notice and opState.
        splash.showNotification();
        // A visible input view means the prepay code screen is showing.
        assertEquals(View.VISIBLE, splash.inputView.getVisibility());
        // Pressing OK with the code field still empty gives the "not input" message.
        splash.okButton.performClick();
        assertEquals(splash.getString(R.string.err_msg_not_input_prepay_code), dialogText(splash));
        dialog(splash).dismiss();
        // Without this wait, the dialogText call below could return the first dialog's text at
        // once, before the second dialog appears.
        BehindGate.runUntil(() -> dialog(splash) == null);
        splash.codeEdit.setText("1234");
        splash.okButton.performClick();
        assertEquals(splash.getString(R.string.err_msg_active_prepay_code), dialogText(splash));
    }

    @Test
    public void anOtherOpStateIsAnUnsupportedDevice() throws Exception {
        SplashFragment splash = checked();
        // Overwrites opState in the stored reply and runs handleOpState again directly, without a
        // new check. The test expects this value to end in the unsupported-device dialog.
        splash.getServerData().put("opState", 5);
        splash.handleOpState();
        assertEquals(splash.getString(R.string.err_msg_unsupport_dev), dialogText(splash));
    }

    @Test
    public void behindTheGateTheDataLoadShowsTheMainMenu() throws Exception {
        MainActivity activity = BehindGate.start(false);
        BehindGate.runUntil(() -> activity.mainFragment.getView() != null);
        assertNotNull(activity.mainFragment.getMainList().getAdapter());
        // The example data gives the main menu eight items.
        assertEquals(8, activity.mainFragment.getMainList().getAdapter().getCount());
    }

    @Test
    public void whenNoHostAnswersTheCheckEndsWithTheAuthFailDialog() throws Exception {
        // The stand-in's servers can't start on a port that is taken: no host answers.
        String url = System.getProperty("sbox.url");
        // Port 0 makes the system pick a free loopback port, with a backlog of 1. The socket stays
        // open for the whole try block, so that port stays occupied while the activity runs its
        // check.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.clearProperty("sbox.url");
            System.setProperty("sbox.port", String.valueOf(taken.getLocalPort()));
            // With sbox.url cleared, only sbox.port is set, and it names the occupied port.
            SplashFragment splash = Robolectric.buildActivity(MainActivity.class).setup().get().homeFragment;
            assertEquals(splash.getString(R.string.err_msg_app_auth_fail), dialogText(splash));
            // A failed check leaves the server data empty, with length 0.
            assertEquals(0, splash.getServerData().length());
        } finally {
            System.clearProperty("sbox.port");
            // sbox.url is put back only if it was set before, so a run without it keeps it unset.
            if (url != null) System.setProperty("sbox.url", url);
        }
    }

    @Test
    public void backOnTheMainMenuShowsTheExitHintAndASecondBackExits() throws Exception {
        MainActivity activity = BehindGate.start(false);
        BehindGate.runUntil(() -> activity.mainFragment.getView() != null);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.backExitView.getVisibility());
        // Advances the main looper's clock by three seconds and runs what falls due; after that
        // the hint must be hidden again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.backExitView.getVisibility());
        // The first press shows the hint again and the second, made while it is up, finishes the
        // activity.
        activity.onBackPressed();
        activity.onBackPressed();
        BehindGate.runUntil(activity::isFinishing);
    }

    @Test
    public void backOnThePrepayScreenShowsTheExitHintAndASecondBackExits() throws Exception {
        SplashFragment splash = checked();
        splash.showNotification();
        MainActivity activity = (MainActivity) splash.requireActivity();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.backExitView.getVisibility());
        // The prepay screen follows the same rule: a second press while the hint shows finishes
        // the activity.
        activity.onBackPressed();
        BehindGate.runUntil(activity::isFinishing);
    }

    @Test
    public void aNewerVersionOpensTheUpdateScreenWhoseApkIsDownloadedAndInstalled() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        BehindGate.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDialogActivity.class.getName(), offer.getComponent().getClassName());
        // The offered activity is built by hand from the started intent, because Robolectric
        // records started activities but does not launch them.
        AppDialogActivity update = Robolectric.buildActivity(AppDialogActivity.class, offer).setup().get();
        // GuidedStepFragment from leanback's app package is a framework fragment, so it is looked
        // up through getFragmentManager() and not the support manager.
        GuidedStepFragment screen = (GuidedStepFragment) update.getFragmentManager().findFragmentByTag("leanBackGuidedStepFragment");
        screen.onGuidedActionClicked(screen.getActions().get(0));
        BehindGate.runUntil(() -> shadowOf(update).peekNextStartedActivity() != null);
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The test expects the download under apk/ in the external cache, named 157.apk for
        // version 1.5.7; the chunked test below expects 158.apk for 1.5.8.
        File apk = new File(update.getExternalCacheDir(), "apk/157.apk");
        assertEquals(new File("stubs/data/media/catchontv-1.5.7.apk").length(), apk.length());
        // Update again installs the downloaded file; on a device whose package installer takes only file urls, through it.
        ComponentName installer = fileOnlyInstaller();
        screen.onGuidedActionClicked(screen.getActions().get(0));
        assertEquals(installer, shadowOf(update).getNextStartedActivity().getComponent());
    }

    @Test
    public void anUpdateWithoutDetailsStillOffersItsScreen() throws Exception {
        Path data = Files.createTempDirectory("sbox");
        // The latestApp entry has no details key; the screen must still build its actions.
        Files.writeString(data.resolve("startup.json"), "{\"latestApp\": {\"version\": \"1.5.7\", \"mustUpdate\": false, \"path\": \"catchontv-1.5.7.apk\"}}");
        System.setProperty("sbox.data", data.toString());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            BehindGate.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            AppDialogActivity update = Robolectric.buildActivity(AppDialogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            GuidedStepFragment screen = (GuidedStepFragment) update.getFragmentManager().findFragmentByTag("leanBackGuidedStepFragment");
            assertEquals("Update", screen.getActions().get(0).getTitle().toString());
        } finally {
            System.clearProperty("sbox.data");
        }
    }

    @Test
    public void anApkSentWithoutItsLengthIsKeptAndGoesToTheInstallerByNameWhenNoneViewsItsContentUri() throws Exception {
        // a server that sends the file chunked, with no length; a box whose package installer views file:// apks only
        byte[] apk = Files.readAllBytes(Path.of("stubs/data/media/catchontv-1.5.7.apk"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            // In the JDK HttpServer, a length of 0 sends the body chunked with no Content-Length,
            // so the app cannot know the size in advance.
            x.sendResponseHeaders(200, 0);
            // Closing the response body ends the chunked stream, which tells the client the
            // download is complete.
            try (OutputStream out = x.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        // Registered before the activity is built, so the install intent resolves only to this
        // file-only installer.
        ComponentName installer = fileOnlyInstaller();
        try {
            // The version is given as a full URL to the local server, and the activity receives it
            // as the string extra "jsonObj".
            JSONObject latest = new JSONObject().put("version", "1.5.8").put("details", "Newer.")
                    .put("path", "http://127.0.0.1:" + server.getAddress().getPort() + "/catchontv-1.5.8.apk");
            AppDialogActivity update = Robolectric.buildActivity(AppDialogActivity.class, new Intent().putExtra("jsonObj", latest.toString())).setup().get();
            GuidedStepFragment screen = (GuidedStepFragment) update.getFragmentManager().findFragmentByTag("leanBackGuidedStepFragment");
            screen.onGuidedActionClicked(screen.getActions().get(0));
            BehindGate.runUntil(() -> shadowOf(update).peekNextStartedActivity() != null);
            assertEquals(installer, shadowOf(update).getNextStartedActivity().getComponent());
            // The kept file must hold every byte sent, even though no length was announced.
            assertEquals(apk.length, new File(update.getExternalCacheDir(), "apk/158.apk").length());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHomeScreenShowsTheQrCodeOfTheCheck() throws Exception {
        MainActivity activity = BehindGate.start(false);
        // homeInfo is put into the app config after start-up. showMainFragment() then shows the
        // main fragment again, so the QR view is built from the new values.
        ContentsManager.Companion.getInstance().getAppConfig()
                .put("homeInfo", new JSONObject().put("qrCodeUrl", "https://example.org/pay").put("qrCodeLabel", "Scan Me"));
        activity.showMainFragment();
        // Waits for both the view and the visible QR image, since the code is shown only once the
        // view exists.
        BehindGate.runUntil(() -> activity.mainFragment.getView() != null && activity.mainFragment.mQrcodeView.getVisibility() == View.VISIBLE);
        assertEquals("Scan Me", activity.mainFragment.qrCodeMsg.getText().toString());
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white fill first, so any transparent pixels of the drawable read as light to the
        // decoder.
        canvas.drawColor(0xFFFFFFFF);
        // Bounds are set by hand so the drawable fills the whole 400×400 bitmap, whatever size its
        // view gave it.
        activity.mainFragment.qrCodeImg.getDrawable().setBounds(0, 0, 400, 400);
        activity.mainFragment.qrCodeImg.getDrawable().draw(canvas);
        int[] pixels = new int[400 * 400];
        // Copies the ARGB pixels row by row with a stride of 400, the layout RGBLuminanceSource
        // expects.
        bitmap.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        // The luminance source turns the pixels into grey levels and HybridBinarizer thresholds
        // them. decode() throws when it finds no QR code, which fails the test.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)));
        assertEquals("https://example.org/pay", new QRCodeReader().decode(binary).getText());
    }

    /** The box's package installer, which views file:// apks only; an activity no filter matches is not started. */
    private static ComponentName fileOnlyInstaller() throws Exception {
        // A component in another package, added only to the shadow package manager.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
        IntentFilter files = new IntentFilter(Intent.ACTION_VIEW);
        files.addCategory(Intent.CATEGORY_DEFAULT);
        files.addDataScheme("file");
        files.addDataType("application/vnd.android.package-archive");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, files);
        // With checkActivities on, Robolectric makes startActivity throw ActivityNotFoundException
        // for an intent that resolves to no activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        return installer;
    }
}
