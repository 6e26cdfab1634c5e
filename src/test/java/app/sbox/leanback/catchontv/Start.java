package app.sbox.leanback.catchontv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README), not a test of the suite: the app under Robolectric as its host. The application of the
 * manifest starts and MainActivity is launched; the main looper runs for -Dseconds (default 5); then each of -Dkeys
 * (KeyEvent names without KEYCODE_, comma-separated) goes to the window in front, a second apart. Activities the app
 * starts are launched in turn. The window in front is printed as text and saved as the PNG -Dshot
 * (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class Start {
    /**
     * Activities in launch order; the last one is in front.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // A TV has no touch mode: focus goes to every focusable view.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        activities.add(Robolectric.buildActivity(MainActivity.class).setup());
        // Integer.getInteger falls back to 5 when the property is missing or not a number, which
        // gives 5000 ms.
        runFor(Integer.getInteger("seconds", 5) * 1000);
        for (String key : System.getProperty("keys", "").split(",")) {
            // An empty "keys" splits into one empty string, which is skipped.
            if (key.isBlank()) continue;
            // An unknown name gives KEYCODE_UNKNOWN, which is still sent.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, code);
                Dialog dialog = dialog();
                // A showing dialog takes the keys before the activity behind it.
                boolean handled = dialog != null ? dialog.dispatchKeyEvent(event) : front().dispatchKeyEvent(event);
                // What the window does with an arrow key that no view took: focus moves that way.
                int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                        : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
                View focused = (dialog != null ? dialog.getWindow() : front().getWindow()).getDecorView().findFocus();
                View next = focused == null || direction == 0 ? null : focused.focusSearch(direction);
                // Focus moves only on DOWN, so one key press moves it one step.
                if (!handled && action == KeyEvent.ACTION_DOWN && next != null) next.requestFocus(direction);
            }
            System.out.println("> " + key.trim());
            runFor(1000);
        }
        Dialog dialog = dialog();
        View screen = front().getWindow().getDecorView();
        print(screen, "");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("-- dialog");
            print(window, "");
            // The dialog is drawn centred over the screen. At xhdpi the screen is 1920x1080 px, so
            // an 800x400 dialog is offset by (560, 340).
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        String shot = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as " + shot);
    }

    /** Runs the main looper for ms, launching the activities the app starts and closing those it finishes. */
    private void runFor(long ms) throws Exception {
        // Each step advances the looper 20 ms and then sleeps 20 ms of real time, so background
        // threads can deliver before the next step.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only intents naming a component are launched; the rest are just printed.
            if (intent != null && intent.getComponent() != null) {
                // The activity behind is paused, as the system would do.
                activities.get(activities.size() - 1).pause();
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, intent).setup());
            } else if (intent != null) {
                System.out.println("started: " + intent);
            }
            ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
            // The last activity is never removed, so a finishing MainActivity stays in front.
            if (top.get().isFinishing() && activities.size() > 1) {
                top.pause().stop().destroy();
                activities.remove(top);
                activities.get(activities.size() - 1).resume();
            }
        }
    }

    private Activity front() {
        return activities.get(activities.size() - 1).get();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible texts of the view tree, one a line, the focused view marked with '*'. */
    private static void print(View view, String indent) {
        // Hidden views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + (view.isFocused() ? "* " : "") + ((TextView) view).getText());
        } else if (view.isFocused()) {
            System.out.println(indent + "* <" + view.getClass().getSimpleName() + ">");
        }
        if (view instanceof ViewGroup) {
            // The indent is passed on unchanged, so all lines print flat in tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
