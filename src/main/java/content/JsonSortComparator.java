/*
 * Raw Comparator whose ordering is chosen by a kind number. It orders JSON objects by num
 * (descending as long, or ascending as int, either leniently or strictly), by title, or by
 * seasonNum descending; kind 5 takes Integers and always answers 0. Kinds 0, 1 and 4 swallow read
 * errors and answer 0. Kinds 2 and 3 let a JSONException escape, rethrown unchecked through
 * sneakyThrow, so a missing title or seasonNum aborts the sort.
 */
package content;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonSortComparator implements Comparator {
    /**
     * Descending: a higher num sorts first.
     */
    public static final JsonSortComparator byNumLong = new JsonSortComparator(0);
    /**
     * Ascending, with an unreadable num counted as 0, so such entries sort among the zeros instead
     * of comparing equal to everything.
     */
    public static final JsonSortComparator byNumSafe = new JsonSortComparator(1);
    /**
     * Lexicographic by UTF-16 code unit, so case matters: "Zoo" sorts before "apple".
     */
    public static final JsonSortComparator byTitle = new JsonSortComparator(2);
    /**
     * Descending by seasonNum.
     */
    public static final JsonSortComparator bySeasonNum = new JsonSortComparator(3);
    /**
     * Ascending, but any read failure makes the pair equal.
     */
    public static final JsonSortComparator byNumInt = new JsonSortComparator(4);
    /**
     * Treats every pair as equal, so a stable sort leaves the list order unchanged; the arguments
     * must still be Integers.
     */
    public static final JsonSortComparator allEqual = new JsonSortComparator(5);

    public final int kind;

    public JsonSortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        try {
            switch (this.kind) {
                case 0: {
                    JSONObject lhs = (JSONObject) a;
                    JSONObject rhs = (JSONObject) b;
                    try {
                        long left = lhs.getLong("num");
                        long right = rhs.getLong("num");
                        if (right > left) {
                            return 1;
                        }
                        if (right < left) {
                            return -1;
                        }
                        return 0;
                    } catch (Exception unused) {
                        return 0;
                    }
                }
                case 1: {
                    JSONObject lhs = (JSONObject) a;
                    JSONObject rhs = (JSONObject) b;
                    try {
                        // A null object fails this check, and the outer catch then returns 0.
                        Intrinsics.checkNotNullExpressionValue(lhs, "lhs");
                        // Zero stands in for a missing num: {num:3} against {} returns 1, so the
                        // entry without num sorts first.
                        int left = 0;
                        try {
                            left = lhs.getInt("num");
                        } catch (Exception unused2) {
                        }
                        Intrinsics.checkNotNullExpressionValue(rhs, "rhs");
                        int right = 0;
                        try {
                            right = rhs.getInt("num");
                        } catch (Exception unused3) {
                        }
                        if (left > right) {
                            return 1;
                        }
                        if (left < right) {
                            return -1;
                        }
                        return 0;
                    } catch (Exception unused4) {
                        return 0;
                    }
                }
                case 2: {
                    JSONObject lhs = (JSONObject) a;
                    JSONObject rhs = (JSONObject) b;
                    String leftTitle = lhs.getString("title");
                    String rightTitle = rhs.getString("title");
                    return leftTitle.compareTo(rightTitle);
                }
                case 3: {
                    JSONObject lhs = (JSONObject) a;
                    JSONObject rhs = (JSONObject) b;
                    int leftSeason = lhs.getInt("seasonNum");
                    // The subtraction yields descending order: seasons 1 and 3 give 3 - 1 = 2,
                    // placing season 3 first.
                    return rhs.getInt("seasonNum") - leftSeason;
                }
                case 4: {
                    JSONObject lhs = (JSONObject) a;
                    JSONObject rhs = (JSONObject) b;
                    try {
                        int left = lhs.getInt("num");
                        int right = rhs.getInt("num");
                        if (left > right) {
                            return 1;
                        }
                        if (left < right) {
                            return -1;
                        }
                        return 0;
                    } catch (Exception unused5) {
                        return 0;
                    }
                }
                case 5: {
                    Integer lhs = (Integer) a;
                    Integer rhs = (Integer) b;
                    // The casts still run, so non-Integer arguments throw ClassCastException,
                    // which the JSONException catch below does not cover.
                    return 0;
                }
                default:
                    return 0;
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
