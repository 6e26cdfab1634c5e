package s2;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly, so that queued messages do not keep a closed
 * screen alive.
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        // Always posts to the main looper, whatever thread builds the handler.
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    /**
     * Null once the owner has been collected; callers must check for it.
     */
    public final T getOwner() {
        return owner.get();
    }
}
