/*
 * Integer resource ids for card view colors; the two background ids are set in the static block,
 * so they are not inlined constants.
 */
package cardview;

public final class color {
    public static final int cardview_dark_background;
    public static final int cardview_light_background;
    public static final int cardview_shadow_end_color = 2131099699;
    public static final int cardview_shadow_start_color = 2131099700;

    static {
        cardview_dark_background = 2131099697;
        cardview_light_background = 2131099698;
    }
}
