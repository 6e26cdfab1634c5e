/*
 * Integer resource ids for the card view's theme attributes, used when styled attributes are
 * resolved.
 */
package cardview;

public final class attr {
    public static final int cardBackgroundColor = 2130968735;
    public static final int cardCornerRadius = 2130968736;
    public static final int cardElevation = 2130968737;
    public static final int cardMaxElevation = 2130968740;
    public static final int cardPreventCornerOverlap = 2130968741;
    public static final int cardUseCompatPadding = 2130968743;
    /**
     * cardViewStyle is assigned in the static block, not at its declaration, so it is not a
     * compile-time constant and readers fetch it at run time instead of inlining it.
     */
    public static final int cardViewStyle;
    public static final int contentPadding = 2130968882;
    public static final int contentPaddingBottom = 2130968883;
    public static final int contentPaddingLeft = 2130968885;
    public static final int contentPaddingRight = 2130968886;
    public static final int contentPaddingTop = 2130968888;

    static {
        cardViewStyle = 2130968744;
    }
}
