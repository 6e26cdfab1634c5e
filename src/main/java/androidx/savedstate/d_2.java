package androidx.savedstate;

import androidx.lifecycle.LifecycleOwner;

/**
 * An owner must expose both a lifecycle (through LifecycleOwner) and the SavedStateRegistry.
 */
public interface d_2 extends LifecycleOwner {
    SavedStateRegistry getSavedStateRegistry();
}
