package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

public final class c_2 {
    public final SavedStateRegistryOwner a;
    public final SavedStateRegistry b;
    
    public c_2(final SavedStateRegistryOwner a) {
        this.a = a;
        this.b = new SavedStateRegistry();
    }
    
    /**
     * Restores the registry from a saved activity bundle; may run only once, and only while the
     * owner's lifecycle is still INITIALIZED.
     */
    public void a(final Bundle bundle) {
        final Lifecycle lifecycle = this.a.getLifecycle();
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        // The Recreator observer is attached before the restore, so it is added on every restore
        // call that gets past the state check.
        lifecycle.addObserver(new Recreator(this.a));
        final SavedStateRegistry savedStateRegistry = this.b;
        savedStateRegistry.performRestore(lifecycle, bundle);
    }
    
    /**
     * Restored state is copied first and each registered provider's bundle is written over it, so
     * a live provider wins over stale state stored under the same key.
     */
    public void b(final Bundle bundle) {
        final SavedStateRegistry registry = this.b;
        registry.performSave(bundle);
    }
}
