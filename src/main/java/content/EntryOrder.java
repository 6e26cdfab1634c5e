/*
 * Compares items for sorting in one of several fixed ways chosen by mode: JSON objects by a
 * numeric "num" or a "title" string, or player Format objects by bitrate. The static instances
 * cover modes 0, 1, 2 and 4. compare casts both arguments to the type its mode expects, so a list
 * must hold only that type.
 */
package content;

import com.google.android.exoplayer2.Format;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public final class EntryOrder implements Comparator {
    /**
     * Selects the branch in compare; any value other than 0, 1, 2 and 4 makes every pair compare
     * equal.
     */
    public final int mode;


    public EntryOrder(int mode) {
        this.mode = mode;
    }

    public static final EntryOrder NUM_DESCENDING = new EntryOrder(0);
    public static final EntryOrder TITLE = new EntryOrder(1);
    public static final EntryOrder NUM_ASCENDING = new EntryOrder(2);
    public static final EntryOrder BITRATE_DESCENDING = new EntryOrder(4);

    @Override
    public final int compare(Object o1, Object o2) {
        switch (mode) {
            case 0:
                JSONObject vod1 = (JSONObject) o1;
                JSONObject vod2 = (JSONObject) o2;
                try {
                    long lnum = vod1.getLong("num");
                    long rnum = vod2.getLong("num");
                    // Descending: with num 5 on the left and 3 on the right, rnum < lnum gives -1,
                    // so 5 sorts first. A missing or unreadable num on either side makes the pair
                    // a tie.
                    if (rnum > lnum) {
                        return 1;
                    } else if (rnum < lnum) {
                        return -1;
                    }
                } catch (Exception e) {
                }
                return 0;

            case 1:
                JSONObject l2 = (JSONObject) o1;
                JSONObject r2 = (JSONObject) o2;
                String lTitle;
                String rTitle;
                try {
                    lTitle = l2.getString("title");
                    rTitle = r2.getString("title");
                } catch (JSONException e) {
                    // A missing title escapes as the JSONException itself, unchecked, out of the
                    // sort call.
                    throw sneakyThrow(e);
                }
                return lTitle.compareTo(rTitle);

            case 2:
                JSONObject l3 = (JSONObject) o1;
                JSONObject r3 = (JSONObject) o2;
                try {
                    // Ascending, and a missing or unreadable num counts as 0, so such items sit
                    // before positive numbers.
                    int lnum3 = 0;
                    try {
                        lnum3 = l3.getInt("num");
                    } catch (Exception e) {}
                    int rnum3 = 0;
                    try {
                        rnum3 = r3.getInt("num");
                    } catch (Exception e) {}
                    if (lnum3 > rnum3) {
                        return 1;
                    } else if (lnum3 < rnum3) {
                        return -1;
                    }
                } catch (Exception e) {
                }
                return 0;

            case 4:
                Format lFormat = (Format) o1;
                Format rFormat = (Format) o2;
                // Descending by bitrate: left 2000 and right 1000 give -1000, so the higher
                // bitrate comes first.
                return rFormat.bitrate - lFormat.bitrate;

            default:
                return 0;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged; the method never
        // returns normally.
        throw (T) thrown;
    }
}
