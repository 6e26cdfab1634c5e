/*
 * Integer resource ids for card view styles; CardView is set at class initialization, not inlined.
 */
package cardview;

public final class style {
    public static final int Base_CardView = 2131886094;
    public static final int CardView;
    public static final int CardView_Dark = 2131886351;
    public static final int CardView_Light = 2131886352;

    static {
        CardView = 2131886350;
    }
}
