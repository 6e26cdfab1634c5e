/*
 * Declares 18 named int constants for transition entries. Each is a compile-time constant that
 * Java inlines into the classes reading it, so a changed value only reaches callers after they are
 * recompiled.
 */
package leanback.resources;

/**
 * Values run consecutively from 2132017152 to 2132017169, rising by one per field in ASCII name
 * order, so lb_browse_enter_transition is the lowest and lb_vertical_grid_return_transition the
 * highest.
 */
public final class LeanbackTransitionIds {
    public static final int lb_browse_enter_transition = 2132017152;
    public static final int lb_browse_entrance_transition = 2132017153;
    public static final int lb_browse_headers_in = 2132017154;
    public static final int lb_browse_headers_out = 2132017155;
    public static final int lb_browse_return_transition = 2132017156;
    public static final int lb_details_enter_transition = 2132017157;
    public static final int lb_details_return_transition = 2132017158;
    public static final int lb_enter_transition = 2132017159;
    public static final int lb_guidedstep_activity_enter = 2132017160;
    public static final int lb_guidedstep_activity_enter_bottom = 2132017161;
    public static final int lb_return_transition = 2132017162;
    public static final int lb_shared_element_enter_transition = 2132017163;
    public static final int lb_shared_element_return_transition = 2132017164;
    public static final int lb_title_in = 2132017165;
    public static final int lb_title_out = 2132017166;
    public static final int lb_vertical_grid_enter_transition = 2132017167;
    public static final int lb_vertical_grid_entrance_transition = 2132017168;
    public static final int lb_vertical_grid_return_transition = 2132017169;
}
