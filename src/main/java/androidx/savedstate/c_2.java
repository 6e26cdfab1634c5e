/*
 * Pairs an owner with a new SavedStateRegistry and drives restore and save on it. Restore may only
 * run while the owner's lifecycle is still INITIALIZED, and any other state throws. It adds a
 * Recreator observer to that lifecycle before passing the lifecycle and bundle to the registry.
 * Save only forwards the bundle to the registry.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

public final class c_2 {
    public final SavedStateRegistryOwner owner;
    public final SavedStateRegistry registry;
    
    public c_2(final SavedStateRegistryOwner owner) {
        this.owner = owner;
        this.registry = new SavedStateRegistry();
    }
    
    public void performRestore(final Bundle bundle) {
        final Lifecycle lifecycle = this.owner.getLifecycle();
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(this.owner));
        final SavedStateRegistry savedStateRegistry = this.registry;
        savedStateRegistry.performRestore(lifecycle, bundle);
    }
    
    public void performSave(final Bundle bundle) {
        final SavedStateRegistry registry = this.registry;
        registry.performSave(bundle);
    }
}
