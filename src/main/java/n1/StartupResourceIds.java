/*
 * Resource id constant named androidx_startup, stored as a compile-time int.
 */
package n1;

public final class StartupResourceIds {

    public static final int androidx_startup = 2131820574;
}
