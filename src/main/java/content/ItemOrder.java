/*
 * Orders list elements by one of six rules chosen by mode. JSON objects can be ordered by "num"
 * descending or ascending, by "startUtcMs" ascending or by "seasonNum" descending; slow-motion
 * segments are compared field by field; boxed integers are ordered with -1 first. Each branch
 * casts both arguments to its own type, so a sort must use a mode that matches the element type.
 * The static instances cover modes 0, 1, 2, 3 and 5, and mode 4 needs a new instance.
 */
package content;

import com.google.android.exoplayer2.metadata.mp4.SlowMotionData;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;

import org.json.JSONObject;

public final class ItemOrder implements Comparator {
    public final int mode;

    public static final ItemOrder NUM_DESCENDING = new ItemOrder(0);
    public static final ItemOrder START_TIME_ASCENDING = new ItemOrder(1);
    public static final ItemOrder NUM_ASCENDING = new ItemOrder(2);
    public static final ItemOrder SEASON_DESCENDING = new ItemOrder(3);
    public static final ItemOrder UNSET_FIRST = new ItemOrder(5);

    public ItemOrder(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (mode) {
            case 0:
                JSONObject lItem = (JSONObject) o1;
                JSONObject rItem = (JSONObject) o2;
                // Descending; if either num cannot be read, the catch leaves the pair equal rather
                // than failing the sort.
                try {
                    long lNum = lItem.getLong("num");
                    long rNum = rItem.getLong("num");
                    if (rNum > lNum) {
                        return 1;
                    } else if (rNum < lNum) {
                        return -1;
                    }
                } catch (Exception e) {
                }
                return 0;

            case 1:
                JSONObject prog1 = (JSONObject) o1;
                JSONObject prog2 = (JSONObject) o2;
                try {
                    // A missing start time is read as 0, so such entries come before any timed
                    // one; otherwise the earlier start sorts first.
                    long lDate = 0;
                    try {
                        lDate = prog1.getLong("startUtcMs");
                    } catch (Exception e) {}
                    long rDate = 0;
                    try {
                        rDate = prog2.getLong("startUtcMs");
                    } catch (Exception e) {}
                    if (lDate > rDate) {
                        return 1;
                    } else if (lDate < rDate) {
                        return -1;
                    }
                } catch (Exception ex) {
                }
                return 0;

            case 2:
                JSONObject l2 = (JSONObject) o1;
                JSONObject r2 = (JSONObject) o2;
                try {
                    int lIdx = 0;
                    try {
                        lIdx = l2.getInt("num");
                    } catch (Exception e) {}
                    int rIdx = 0;
                    try {
                        rIdx = r2.getInt("num");
                    } catch (Exception e) {}
                    if (lIdx > rIdx) {
                        return 1;
                    } else if (lIdx < rIdx) {
                        return -1;
                    }
                } catch (Exception e) {
                }
                return 0;

            case 3:
                JSONObject l5 = (JSONObject) o1;
                JSONObject r5 = (JSONObject) o2;
                try {
                    int season1 = l5.getInt("seasonNum");
                    int season2 = r5.getInt("seasonNum");
                    // Descending by season: left 1 and right 3 give 1, so season 3 sorts ahead. A
                    // missing seasonNum on either side makes a tie.
                    if (season2 > season1) {
                        return 1;
                    } else if (season2 < season1) {
                        return -1;
                    }
                } catch (Exception e) {
                }
                return 0;

            case 4:
                SlowMotionData.Segment lSegment = (SlowMotionData.Segment) o1;
                SlowMotionData.Segment rSegment = (SlowMotionData.Segment) o2;
                // Ascending by start time, with ties broken by end time and then by speed divisor.
                return ComparisonChain.start().compare(lSegment.startTimeMs, rSegment.startTimeMs).compare(lSegment.endTimeMs, rSegment.endTimeMs).compare(lSegment.speedDivisor, rSegment.speedDivisor).result();

            default:
                Integer lBoxed = (Integer) o1;
                Integer rBoxed = (Integer) o2;
                int lBase = lBoxed;
                int rBase = rBoxed;
                // Stays 1 when only the right value is -1, so the left value sorts after it.
                int result = 1;
                // -1 sorts before every other value
                if (lBase == -1) {
                    result = rBase == -1 ? 0 : -1;
                } else if (rBase != -1) {
                    // When neither value is -1 the order is plain ascending: 3 and 7 give -4.
                    result = lBase - rBase;
                }
                return result;
        }
    }
}
