package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.h_2;
import androidx.lifecycle.m_2;

import java.util.Map;

public final class c_2 {
    public final d_2 a;
    public final b_2 b;
    
    public c_2(final d_2 a) {
        this.a = a;
        this.b = new b_2();
    }
    
    /**
     * Restores the registry from a saved activity bundle; may run only once, and only while the
     * owner's lifecycle is still INITIALIZED.
     */
    public void a(final Bundle bundle) {
        final h_2 lifecycle = this.a.d();
        if (((m_2)lifecycle).b != h_2.c_2.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        // The Recreator observer is attached before the restore, so it is added on every restore
        // call that gets past the state check.
        lifecycle.a(new Recreator(this.a));
        final b_2 savedStateRegistry = this.b;
        if (savedStateRegistry.c) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        if (bundle != null) {
            // Only the nested bundle under this key is kept; a null bundle leaves any earlier
            // restored state in place.
            savedStateRegistry.b = bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        }
        lifecycle.a(new SavedStateRegistry$1(savedStateRegistry));
        // Marked restored last, so a second call after success throws instead of overwriting the
        // state.
        savedStateRegistry.c = true;
    }
    
    /**
     * Restored state is copied first and each registered provider's bundle is written over it, so
     * a live provider wins over stale state stored under the same key.
     */
    public void b(final Bundle bundle) {
        final b_2 registry = this.b;
        final Bundle bundle2 = new Bundle();
        final Bundle restoredState = registry.b;
        if (restoredState != null) {
            bundle2.putAll(restoredState);
        }
        final k.b_2.d_2 iterator = registry.a.c();
        while (iterator.hasNext()) {
            final Map.Entry entry = (Map.Entry)iterator.next();
            bundle2.putBundle((String)entry.getKey(), ((b_2.b_3)entry.getValue()).a());
        }
        // Saved under the same key that a() reads back.
        bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle2);
    }
}
