/*
 * Exposes one integer resource id, assigned once in a static initializer.
 */
package androidx.savedstate;

public final class SavedStateResourceIds {
    public static final int view_tree_saved_state_registry_owner;
    
    static {
        view_tree_saved_state_registry_owner = 2131428238;
    }
}
