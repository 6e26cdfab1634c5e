/*
 * Joins a prefix, the decimal form of an int and a suffix into one string, so "id-", 7, "x" gives
 * "id-7x".
 */
package app.util;

public final class ConcatUtil {
    public static String concat(String prefix, int value, String suffix) {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}
