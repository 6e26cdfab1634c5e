/*
 * Converts colors between ARGB and the CAM16 appearance model. fromInt takes an ARGB value forward
 * through linearized sRGB, XYZ, cone responses, illuminant discounting and nonlinear adaptation.
 * From there it reaches hue, chroma, lightness and saturation, plus the CAM16-UCS a* and b* axes.
 * fromJch builds the same kind of object straight from lightness, chroma and hue. toInt runs the
 * forward path backwards to get ARGB. Both forward paths use ViewingConditions.DEFAULT, while
 * toInt uses whatever conditions it is given.
 */
package privodex;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/**
 * A color described by its CAM16 appearance attributes.
 */
public class Cam16 {

    /**
     * In degrees. From fromInt this lies in [0, 360); fromJch stores its argument unchanged.
     */
    public final float hue;
    public final float chroma;
    public final float lightness;
    public final float saturation;
    /**
     * The a* and b* axes of CAM16-UCS, in polar form the UCS colorfulness M* at this hue.
     */
    public final float aAxis;
    public final float bAxis;

    /**
     * @param hue        CAM16 hue
     * @param chroma     CAM16 chroma
     * @param lightness  CAM16 lightness
     * @param q          CAM16 brightness
     * @param m          CAM16 colorfulness
     * @param s          CAM16 saturation
     * @param jstar      lightness in CAM16-UCS
     * @param astar      a* in CAM16-UCS
     * @param bstar      b* in CAM16-UCS
     */
    public Cam16(final float hue, final float chroma, final float lightness, final float q, final float m, final float s, final float jstar, final float astar, final float bstar) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.saturation = s;
        this.aAxis = astar;
        this.bAxis = bstar;
    }

    /**
     * Computes the appearance of an ARGB color under the default viewing conditions.
     */
    public static Cam16 fromInt(final int argb) {
        final ViewingConditions viewingConditions = ViewingConditions.DEFAULT;

        // Linear sRGB to XYZ
        final float redL = ColorMath.linearized(Color.red(argb));
        final float greenL = ColorMath.linearized(Color.green(argb));
        final float blueL = ColorMath.linearized(Color.blue(argb));
        // Each XYZ component is one row of SRGB_TO_XYZ dotted with the three linearized channels.
        final float x = redL * ColorMath.SRGB_TO_XYZ[0][0] + greenL * ColorMath.SRGB_TO_XYZ[0][1] + blueL * ColorMath.SRGB_TO_XYZ[0][2];
        final float y = redL * ColorMath.SRGB_TO_XYZ[1][0] + greenL * ColorMath.SRGB_TO_XYZ[1][1] + blueL * ColorMath.SRGB_TO_XYZ[1][2];
        final float z = redL * ColorMath.SRGB_TO_XYZ[2][0] + greenL * ColorMath.SRGB_TO_XYZ[2][1] + blueL * ColorMath.SRGB_TO_XYZ[2][2];
        final float[] xyz = new float[]{x, y, z};

        // XYZ to cone responses
        final float redT = xyz[0] * ColorMath.XYZ_TO_CAM16RGB[0][0] + xyz[1] * ColorMath.XYZ_TO_CAM16RGB[0][1] + xyz[2] * ColorMath.XYZ_TO_CAM16RGB[0][2];
        final float greenT = xyz[0] * ColorMath.XYZ_TO_CAM16RGB[1][0] + xyz[1] * ColorMath.XYZ_TO_CAM16RGB[1][1] + xyz[2] * ColorMath.XYZ_TO_CAM16RGB[1][2];
        final float blueT = xyz[0] * ColorMath.XYZ_TO_CAM16RGB[2][0] + xyz[1] * ColorMath.XYZ_TO_CAM16RGB[2][1] + xyz[2] * ColorMath.XYZ_TO_CAM16RGB[2][2];

        // Discount illuminant
        final float redD = viewingConditions.rgbD[0] * redT;
        final float greenD = viewingConditions.rgbD[1] * greenT;
        final float blueD = viewingConditions.rgbD[2] * blueT;

        // Adapted cone responses
        final float redA = (float) Math.pow(Math.abs(redD) * viewingConditions.fl / 100.0, 0.42);
        final float greenA = (float) Math.pow(Math.abs(greenD) * viewingConditions.fl / 100.0, 0.42);
        final float blueA = (float) Math.pow(Math.abs(blueD) * viewingConditions.fl / 100.0, 0.42);
        // 400x/(x + 27.13) compresses the response and stays below 400 in magnitude however large
        // x grows.
        final float red2 = Math.signum(redD) * 400.0f * redA / (redA + 27.13f);
        final float green2 = Math.signum(greenD) * 400.0f * greenA / (greenA + 27.13f);
        final float blue2 = Math.signum(blueD) * 400.0f * blueA / (blueA + 27.13f);

        // Opponent coordinates a and b, plus intermediate sums
        final float a = (float) (green2 * -12.0 + red2 * 11.0 + (double) blue2) / 11.0f;
        final float b = (float) (red2 + green2 - blue2 * 2.0) / 9.0f;
        final float u = (20.0f * red2 + 20.0f * green2 + 21.0f * blue2) / 20.0f;
        final float p2 = (40.0f * red2 + 20.0f * green2 + blue2) / 20.0f;

        final double atan2 = Math.atan2(b, a);
        final float degrees = (float) atan2 * 180.0f / 3.1415927f;
        // Wraps the hue into [0, 360): an atan2 result of -30 degrees becomes 330.
        final float hp = degrees < 0 ? degrees + 360 : degrees >= 360 ? degrees - 360 : degrees;
        final float hueRadians = 3.1415927f * hp / 180.0f;

        // Achromatic response
        final float ac = p2 * viewingConditions.nbb;

        // Lightness J and brightness Q
        final float j = (float) Math.pow(ac / viewingConditions.aw, viewingConditions.impactOfSurround * viewingConditions.z) * 100.0f;
        final float q =
                (4.0f / viewingConditions.impactOfSurround) * (float) Math.sqrt(j / 100) * (viewingConditions.aw + 4.0f) * viewingConditions.flRoot;

        // Eccentricity-weighted chromatic magnitude
        final float huePrime = hp < 20.14 ? 360.0f + hp : hp;
        // eHue = (cos(h + 2 rad) + 3.8) / 4, so it ranges from 0.7 to 1.2 around the hue circle.
        final float eHue = (float) (Math.cos(huePrime * 3.141592653589793 / 180.0 + 2.0) + 3.8) * 0.25f;
        final float t =
                eHue
                        * 3846.1538f
                        * viewingConditions.nc
                        * viewingConditions.ncb
                        * (float) Math.sqrt(a * a + b * b)
                        / (u + 0.305f);
        final float tRp = (float) Math.pow(t, 0.9);
        // Depends only on n, so it is the same for every color under one set of viewing
        // conditions.
        final float inductionFactor = (float) Math.pow(1.64 - Math.pow(0.29, viewingConditions.n), 0.73);
        final float eT = inductionFactor * tRp;

        // Chroma, colorfulness and saturation
        final float c = eT * (float) Math.sqrt(j / 100.0);
        final float m = c * viewingConditions.flRoot;
        final float s = (float) Math.sqrt(eT * viewingConditions.impactOfSurround / (viewingConditions.aw + 4.0f)) * 50.0f;

        // CAM16-UCS coordinates
        final float jstar = 1.7f * j / (0.007f * j + 1.0f);
        // 43.85965 is 1 / 0.0228, so M* = ln(1 + 0.0228M) / 0.0228.
        final float mstar = (float) Math.log(0.0228f * m + 1.0f) * 43.85965f;

        final float astar = mstar * (float) Math.cos(hueRadians);
        final float bstar = mstar * (float) Math.sin(hueRadians);

        return new Cam16(hp, c, j, q, m, s, jstar, astar, bstar);
    }

    /**
     * Converts this color back to ARGB under the given viewing conditions.
     */
    public int toInt(ViewingConditions viewingConditions) {
        // Gives back eT = C / √(J/100) from the forward pass, set to 0 when C or J is 0 so there
        // is no division by zero.
        final float alpha = (chroma == 0.0 || lightness == 0.0 ? 0.0f : chroma / (float) Math.sqrt(lightness / 100.0));
        // Undoes eT = factor × t^0.9 by dividing out the same factor and raising to 1/0.9 ≈
        // 1.1111.
        final float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, viewingConditions.n), 0.73), 1.1111111111111112);
        final double hueRadians = hue * 3.1415927f / 180.0f;
        final float eHue = (float) (Math.cos(2.0 + hueRadians) + 3.8) * 0.25f;

        // Inverts the J formula to get the achromatic response back: aw × (J/100)^(1/(c·z)).
        final float p2 = viewingConditions.aw * (float) Math.pow(lightness / 100.0, 1.0 / viewingConditions.impactOfSurround / viewingConditions.z);
        final float p1 = eHue * 3846.1538f * viewingConditions.nc * viewingConditions.ncb;
        final float ac = p2 / viewingConditions.nbb;

        final float sinh = (float) Math.sin(hueRadians);
        final float cosh = (float) Math.cos(hueRadians);

        // gamma is the chromatic magnitude solved from t, the hue and ac; p and p4 split it into
        // the a and b directions.
        final float gamma = (0.305f + ac) * 23.0f * t / (t * 108.0f * sinh + (11.0f * t * cosh + p1 * 23.0f));
        final float p = cosh * gamma;
        final float p4 = gamma * sinh;

        final float vec = ac * 460.0f;
        // A fixed linear mix of ac (scaled by 460) and a, b that recovers the three adapted cone
        // responses, each divided by 1403.
        final float rX = (288.0f * p4 + (451.0f * p + vec)) / 1403.0f;
        final float gX = (vec - 891.0f * p - 261.0f * p4) / 1403.0f;
        final float bX = (vec - p * 220.0f - p4 * 6300.0f) / 1403.0f;

        // Undo the adaptation of the cone responses
        final float redBase = (float) Math.max(0.0, Math.abs(rX) * 27.13 / (400.0 - Math.abs(rX)));
        final float redD = 100.0f / viewingConditions.fl * Math.signum(rX) * (float) Math.pow(redBase, 2.380952380952381);
        final float greenBase = (float) Math.max(0.0, Math.abs(gX) * 27.13 / (400.0 - Math.abs(gX)));
        final float greenD = 100.0f / viewingConditions.fl * Math.signum(gX) * (float) Math.pow(greenBase, 2.380952380952381);
        final float blueBase = (float) Math.max(0.0, Math.abs(bX) * 27.13 / (400.0 - Math.abs(bX)));
        final float blueD = 100.0f / viewingConditions.fl * Math.signum(bX) * (float) Math.pow(blueBase, 2.380952380952381);

        // Dividing by rgbD undoes the illuminant discount applied in fromInt.
        final float redFD = (redD / viewingConditions.rgbD[0]);
        final float greenFD = (greenD / viewingConditions.rgbD[1]);
        final float blueFD = (blueD / viewingConditions.rgbD[2]);

        // Cone responses to XYZ
        final float[][] toXyz = ColorMath.CAM16RGB_TO_XYZ;
        final float x = toXyz[0][0] * redFD + toXyz[0][1] * greenFD + toXyz[0][2] * blueFD;
        final float y = toXyz[1][0] * redFD + toXyz[1][1] * greenFD + toXyz[1][2] * blueFD;
        final float z = toXyz[2][0] * redFD + toXyz[2][1] * greenFD + toXyz[2][2] * blueFD;

        // ColorUtils.XYZToColor maps XYZ back to an sRGB color int.
        return ColorUtils.XYZToColor(x, y, z);
    }

    /**
     * Creates a color from CAM16 lightness, chroma and hue under the default viewing conditions.
     *
     * @param j the lightness
     * @param c the chroma
     * @param h the hue in degrees
     */
    public static Cam16 fromJch(final float j, final float c, final float h) {

        final ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        final double jRatio = j / 100.0;
        // p1 × (aw + 4) × flRoot, computed over the next lines, is brightness Q, the same formula
        // fromInt uses.
        final float p1 = 4.0f / viewingConditions.impactOfSurround * (float) Math.sqrt(jRatio);
        final float p2 = (viewingConditions.aw + 4.0f) * p1;
        final float cmultiplier = viewingConditions.flRoot;
        final float m = c * cmultiplier;

        // c / √(J/100) is eT, so this matches fromInt's saturation formula.
        final float s = (float) Math.sqrt(c / (float) Math.sqrt(jRatio) * viewingConditions.impactOfSurround / (viewingConditions.aw + 4.0f)) * 50.0f;

        final float mstar = (float) Math.log(m * 0.0228 + 1.0) * 43.85965f;
        final float jstar1 = 1.7f * j / (0.007f * j + 1.0f);
        final double hueRadians = 3.1415927f * h / 180.0f;
        final float astar = mstar * (float) Math.cos(hueRadians);
        final float bstar = mstar * (float) Math.sin(hueRadians);

        // p2 × cmultiplier is the brightness Q passed to the constructor.
        return new Cam16(h, c, j, p2 * cmultiplier, m, s, jstar1, astar, bstar);
    }
}
