package privodex;

/**
 * Stand-in for the colour-space helpers of androidx.core's CAM16 code (not in the pinned
 * androidx.core 1.6.0, package-private in later ones): the matrices and the sRGB linearization
 * that privodex.Cam16 uses. XYZ values are on the 0..100 scale.
 */
public final class ColorMath {
    // IEC 61966-2-1 linear sRGB (D65) to XYZ.
    public static final float[][] SRGB_TO_XYZ = {
        {0.4124f, 0.3576f, 0.1805f},
        {0.2126f, 0.7152f, 0.0722f},
        {0.0193f, 0.1192f, 0.9505f}
    };
    // The CAM16 M16 matrix, XYZ to cone responses.
    public static final float[][] XYZ_TO_CAM16RGB = {
        {0.401288f, 0.650173f, -0.051461f},
        {-0.250268f, 1.204414f, 0.045854f},
        {-0.002079f, 0.048952f, 0.953127f}
    };
    // The inverse of XYZ_TO_CAM16RGB.
    public static final float[][] CAM16RGB_TO_XYZ = {
        {1.8620679f, -1.0112546f, 0.14918678f},
        {0.38752654f, 0.62144744f, -0.00897399f},
        {-0.0158415f, -0.03412294f, 1.0499644f}
    };

    /**
     * An 8-bit sRGB component as a linear value on the 0..100 scale.
     */
    public static float linearized(int component) {
        float normalized = component / 255.0f;
        float linear = normalized <= 0.04045f
                ? normalized / 12.92f
                : (float) Math.pow((normalized + 0.055f) / 1.055f, 2.4f);
        return linear * 100.0f;
    }
}
