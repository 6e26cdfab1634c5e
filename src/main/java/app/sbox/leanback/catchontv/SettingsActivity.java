package app.sbox.leanback.catchontv;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.channels.ContentsManager;

import org.json.JSONObject;

public final class SettingsActivity extends FragmentActivity {
    
    public String keySequence = "";

    // The left/right key sequence "lrrllr" toggles the player debug view.
    public final void handleKeySequence() {
        try {
            if (keySequence.equals("lrrllr")) {
                ContentsManager.Companion companion = ContentsManager.Companion;
                JSONObject settings = companion.getInstance().getAppConfig();
                boolean debugViewShown = false;
                try {
                    // A missing setting counts as false, so the first match enables the debug
                    // view.
                    debugViewShown = settings.getBoolean("showDebugView");
                } catch (Exception e) {}
                boolean showDebugView = !debugViewShown;
                companion.getInstance().getAppConfig().put("showDebugView", showDebugView);
                companion.getInstance().saveConfig();
                keySequence = "";
                String message = !showDebugView ? "Disable Player Debugging Mode" : "Enable Player Debugging Mode";
                // Duration 0 is a short toast.
                Toast.makeText(getApplicationContext(), message, 0).show();
            } else if (keySequence.length() >= 6) {
                keySequence = "";
            }
        } catch (Throwable th) {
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
        // Only key-up (action 1) events count; 21 is left, 22 is right, and any other key resets
        // the sequence.
        if (keyEvent.getAction() == 1) {
            if (keyEvent.getKeyCode() == 21) {
                keySequence = keySequence + "l";
                handleKeySequence();
            } else if (keyEvent.getKeyCode() != 22) {
                keySequence = "";
            } else {
                keySequence = keySequence + "r";
                handleKeySequence();
            }
        }
        // Key events still pass on normally, so the sequence never consumes navigation.
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void onStart() {
        super.onStart();
        getWindow().addFlags(128);
    }

    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(128);
    }

    /**
     * Rethrows any Throwable unchecked, without wrapping it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
