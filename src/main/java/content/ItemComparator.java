/*
 * Raw Comparator whose ordering is chosen by an integer kind fixed at construction. It orders JSON
 * objects by lm descending, startUtcMs ascending, or num ascending or descending, and orders
 * WebVTT cue infos by start time. Callers pass one of the shared static instances to a sort, and
 * compare switches on the kind. In the JSON branches, any read failure, such as a missing key,
 * makes the pair compare equal instead of throwing.
 */
package content;

import com.google.android.exoplayer2.text.webvtt.WebvttCueInfo;

import java.util.Comparator;

import org.json.JSONObject;

public final class ItemComparator implements Comparator {

    /**
     * Newest first: larger lm values sort before smaller ones.
     */
    public static final ItemComparator byLastModified = new ItemComparator(0);

    public static final ItemComparator byStartTime = new ItemComparator(1);

    /**
     * Ascending by num, read as int.
     */
    public static final ItemComparator byNumAscending = new ItemComparator(2);

    public static final ItemComparator byNumDescending = new ItemComparator(3);

    /**
     * Kind values with no case, such as 4, reach the default branch and compare every pair equal.
     */
    public static final ItemComparator byCueStartTime = new ItemComparator(5);

    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        int result;
        switch (this.kind) {
            case 0: {
                JSONObject lhs = (JSONObject) o1;
                JSONObject rhs = (JSONObject) o2;
                try {
                    long left = lhs.getLong("lm");
                    long right = rhs.getLong("lm");
                    // The reversed test gives descending order: lm 5 against 9 returns 1, so the
                    // entry with 9 sorts first.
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
                JSONObject lhs = (JSONObject) o1;
                JSONObject rhs = (JSONObject) o2;
                try {
                    long left = lhs.getLong("startUtcMs");
                    long right = rhs.getLong("startUtcMs");
                    if (left > right) {
                        return 1;
                    }
                    if (left < right) {
                        return -1;
                    }
                    return 0;
                } catch (Exception unused2) {
                    return 0;
                }
            }
            case 2: {
                JSONObject lhs = (JSONObject) o1;
                JSONObject rhs = (JSONObject) o2;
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
                } catch (Exception unused3) {
                    return 0;
                }
            }
            case 3: {
                JSONObject lhs = (JSONObject) o1;
                JSONObject rhs = (JSONObject) o2;
                try {
                    int left = lhs.getInt("num");
                    int right = rhs.getInt("num");
                    // Same reversed test as lm, so num 2 against 7 returns 1 and 7 comes first.
                    if (right > left) {
                        return 1;
                    }
                    if (right < left) {
                        return -1;
                    }
                    return 0;
                } catch (Exception unused4) {
                    return 0;
                }
            }
            case 5: {
                WebvttCueInfo lhs = (WebvttCueInfo) o1;
                WebvttCueInfo rhs = (WebvttCueInfo) o2;
                // Long.compare gives the sign directly, with no subtraction of microsecond values
                // that could overflow.
                return Long.compare(lhs.startTimeUs, rhs.startTimeUs);
            }
            default:
                return 0;
        }
    }
}
