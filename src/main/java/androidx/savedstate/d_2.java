package androidx.savedstate;

import androidx.lifecycle.l_2;

/**
 * An owner must expose both a lifecycle (through l_2) and the b_2 registry.
 */
public interface d_2 extends l_2 {
    b_2 l();
}
