package privodex;

/**
 * Stand-in for the CAM16 viewing conditions of androidx.core's CAM16 code (not in the pinned
 * androidx.core 1.6.0, package-private in later ones). DEFAULT is the CAM16 model's set for an sRGB
 * display: D65 white, a background of L* 50, an adapting luminance of 200/π times that
 * background's Y / 100, average surround, illuminant not discounted. Its fields are the values
 * privodex.Cam16 reads.
 */
public final class ViewingConditions {
    public static final ViewingConditions DEFAULT = new ViewingConditions();

    public final float n;
    public final float aw;
    public final float nbb;
    public final float ncb;
    public final float impactOfSurround;
    public final float nc;
    public final float[] rgbD;
    public final float fl;
    public final float flRoot;
    public final float z;

    private ViewingConditions() {
        float[] whitePoint = {95.047f, 100.0f, 108.883f};
        float backgroundY = (float) (100.0 * Math.pow((50.0 + 16.0) / 116.0, 3.0));
        float adaptingLuminance = (float) (200.0 / Math.PI * backgroundY / 100.0);
        // Average surround: F = 1.0, c = 0.69, Nc = F.
        float f = 1.0f;
        impactOfSurround = 0.69f;
        nc = f;
        float d = f * (1.0f - (1.0f / 3.6f) * (float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f));
        d = Math.max(0.0f, Math.min(1.0f, d));
        float[] rgbW = new float[3];
        for (int i = 0; i < 3; i++) {
            float[] row = ColorMath.XYZ_TO_CAM16RGB[i];
            rgbW[i] = row[0] * whitePoint[0] + row[1] * whitePoint[1] + row[2] * whitePoint[2];
        }
        rgbD = new float[3];
        for (int i = 0; i < 3; i++) {
            rgbD[i] = d * (100.0f / rgbW[i]) + 1.0f - d;
        }
        float k = 1.0f / (5.0f * adaptingLuminance + 1.0f);
        float k4 = k * k * k * k;
        fl = k4 * adaptingLuminance + 0.1f * (1.0f - k4) * (1.0f - k4) * (float) Math.cbrt(5.0 * adaptingLuminance);
        flRoot = (float) Math.pow(fl, 0.25);
        n = backgroundY / whitePoint[1];
        z = 1.48f + (float) Math.sqrt(n);
        nbb = 0.725f / (float) Math.pow(n, 0.2);
        ncb = nbb;
        float[] rgbA = new float[3];
        for (int i = 0; i < 3; i++) {
            float adapted = (float) Math.pow(fl * rgbD[i] * rgbW[i] / 100.0f, 0.42);
            rgbA[i] = 400.0f * adapted / (adapted + 27.13f);
        }
        // The achromatic response of the white, in the form Cam16 computes it for a colour.
        aw = (2.0f * rgbA[0] + rgbA[1] + 0.05f * rgbA[2]) * nbb;
    }
}
