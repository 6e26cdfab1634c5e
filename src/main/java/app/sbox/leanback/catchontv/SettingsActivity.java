package app.sbox.leanback.catchontv;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.channels.ContentsManager;

import org.json.JSONObject;

/**
 * Shows the settings layout and watches D-pad left and right key-up events for a hidden six-key
 * sequence. Each left or right press appends a letter and checks the buffer. On a match the
 * "showDebugView" flag in the ContentsManager app config is flipped, saved and announced with a
 * toast. The activity also registers itself as SboxApplication.settingsActivity and keeps the
 * screen on while started.
 */
public final class SettingsActivity extends FragmentActivity {
    
    public String keySequence = "";

    // The left/right key sequence "lrrllr" toggles the player debug view.
    public final void handleKeySequence() {
        try {
            // A non-matching buffer is cleared only when it reaches six letters, so the sequence
            // must begin right after a reset: "lrlrrl" clears, and the next "lrrllr" then matches.
            if (keySequence.equals("lrrllr")) {
                ContentsManager.Companion companion = ContentsManager.Companion;
                JSONObject settings = companion.getInstance().getAppConfig();
                // A missing or non-boolean flag reads as false, so the first toggle turns it on.
                boolean debugViewShown = false;
                try {
                    debugViewShown = settings.getBoolean("showDebugView");
                } catch (Exception e) {}
                boolean showDebugView = !debugViewShown;
                companion.getInstance().getAppConfig().put("showDebugView", showDebugView);
                companion.getInstance().saveConfig();
                keySequence = "";
                String message = !showDebugView ? "Disable Player Debugging Mode" : "Enable Player Debugging Mode";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            } else if (keySequence.length() >= 6) {
                keySequence = "";
            }
        } catch (Throwable th) {
            // Any throwable, checked ones included, is rethrown unchecked through sneakyThrow.
            throw sneakyThrow(th);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SboxApplication.settingsActivity = this;
        setContentView(R.layout.settings_activity);
    }

    @Override
    @SuppressLint({"RestrictedApi"})
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Only key-up events count; left adds "l", right adds "r", and any other key resets the
        // sequence.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                keySequence = keySequence + "l";
                handleKeySequence();
            } else if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT) {
                keySequence = "";
            } else {
                keySequence = keySequence + "r";
                handleKeySequence();
            }
        }
        // The event always continues to normal dispatch, whether or not it changed the sequence.
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The generic cast is erased at runtime, which lets a checked exception escape without a
     * throws clause at the caller.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
