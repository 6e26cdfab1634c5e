package androidx.savedstate;

import android.os.Bundle;

public final class c_2 {
    public final SavedStateRegistryOwner a;
    public final SavedStateRegistry b;
    public final SavedStateRegistryController c;
    
    public c_2(final SavedStateRegistryOwner a) {
        this.a = a;
        this.c = SavedStateRegistryController.create(a);
        this.b = this.c.getSavedStateRegistry();
    }
    
    /**
     * Restores the registry from a saved activity bundle; may run only once, and only while the
     * owner's lifecycle is still INITIALIZED.
     */
    public void a(final Bundle bundle) {
        this.c.performRestore(bundle);
    }
    
    /**
     * Restored state is copied first and each registered provider's bundle is written over it, so
     * a live provider wins over stale state stored under the same key.
     */
    public void b(final Bundle bundle) {
        this.c.performSave(bundle);
    }
}
