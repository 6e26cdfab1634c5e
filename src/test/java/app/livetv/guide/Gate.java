package app.livetv.guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import app.sbox.leanback.catchontv.BehindGate;
import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.database.PlayDatabaase;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import search.PinCodeDialogFragment;

/** UI helpers of the live-TV tests: the app past the licence gate (BehindGate), remote keys, popup menus, the PIN, screenshots. */
public final class Gate {
    /** The main screen after the data load, on a TV remote, with the process singletons made anew. */
    static MainActivity home() throws Exception {
        // Must be cleared before start, so the data load builds new singletons instead of those of
        // an earlier test.
        ContentsManager.instance = null;
        ChannelList.instance = null;
        PlayDatabaase.INSTANCE = null;
        // Out of touch mode, views take focus and arrow keys move it, as with a remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        MainActivity home = BehindGate.start(false);
        // The main fragment's view is created after start, not during it.
        BehindGate.runUntil(() -> home.mainFragment.getView() != null);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return home;
    }

    /** The player that the home menu's Live TV item starts, its channel panel open. */
    static PlayerActivity liveTv() throws Exception {
        MainActivity home = home();
        // Item 0 of the home list is Live TV.
        home.mainFragment.getMainList().performItemClick(null, 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The intent is only recorded, so the player is built from it by hand.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return player;
    }

    /** A remote key pressed and released; an arrow nobody takes moves the focus, as the view root does. */
    static void press(Activity activity, int keyCode) {
        View root = activity.getWindow().getDecorView();
        // Only arrow keys map to a focus direction. Any other key gets 0 and never moves focus.
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        // Focus moves only when no view consumed the down event and something is focused.
        if (!root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) && direction != 0 && root.findFocus() != null) {
            View next = root.findFocus().focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        // The up event is sent even when the down event moved focus.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }

    /** Opens the focused view's popup menu with the key and picks the item titled so. */
    static void menu(Activity activity, int keyCode, String title) {
        press(activity, keyCode);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Every item with this exact title is clicked. With none, nothing happens.
            if (item.getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        // Dismissed even when no item matched.
        popup.dismiss();
        ShadowLooper.idleMainLooper();
    }

    static void enterPin(FragmentActivity activity, String pin) {
        PinCodeDialogFragment dialog = (PinCodeDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PinCodeDialogFragment).reduce((a, b) -> b).get();
        dialog.enteredPin = pin;
        // The PIN is set directly and processed, without key presses.
        dialog.processPin();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written under target/ relative to the working directory, which must exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
