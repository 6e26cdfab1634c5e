/*
 * Lifecycle observer that keeps the application's inBackground flag in step with a lifecycle
 * owner: start clears the flag and stop sets it.
 */
package j2;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.sbox.leanback.catchontv.SboxApplication;

public final class AppLifecycleObserver implements LifecycleEventObserver {
    public final SboxApplication app;

    public AppLifecycleObserver(SboxApplication app) {
        this.app = app;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        SboxApplication app = this.app;
        switch (event) {
            case ON_START:
                app.inBackground = false;
                return;
            case ON_STOP:
                app.inBackground = true;
                return;
            // Other events, such as ON_RESUME or ON_PAUSE, leave the flag as it was.
            default:
                return;
        }
    }
}
