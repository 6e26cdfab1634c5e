/*
 * Holds one shared static width per hour, which is zero until some code assigns it.
 */
package guide2;

public final class GuideScale {
    public static int widthPerHour;
}
