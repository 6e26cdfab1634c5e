package content;

import com.google.android.exoplayer2.ui.q_2;

import d4.d0_2;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparator with several orderings chosen by mode; each mode expects a specific element type and
 * a wrong type throws ClassCastException.
 */
public final class EntryOrder implements Comparator {
    public final int mode;


    public EntryOrder(int mode) {
        this.mode = mode;
    }

    public static final EntryOrder NUM_DESCENDING = new EntryOrder(0);
    public static final EntryOrder TITLE = new EntryOrder(1);
    public static final EntryOrder NUM_ASCENDING = new EntryOrder(2);
    public static final EntryOrder ENTRY_DESCENDING = new EntryOrder(3);
    public static final EntryOrder ITEM_DESCENDING = new EntryOrder(4);
    public static final EntryOrder OPTION_DESCENDING = new EntryOrder(5);
    public static final EntryOrder LONG_KEY_ASCENDING = new EntryOrder(6);

    @Override
    public final int compare(Object o1, Object o2) {
        switch (mode) {
            // Descending by "num"; if either "num" is unreadable the pair compares equal.
            case 0:
                JSONObject vod1 = (JSONObject) o1;
                JSONObject vod2 = (JSONObject) o2;
                try {
                    long lnum = vod1.getLong("num");
                    long rnum = vod2.getLong("num");
                    if (rnum > lnum) {
                        return 1;
                    } else if (rnum < lnum) {
                        return -1;
                    }
                } catch (Exception e) {
                }
                return 0;

            // Ascending by "title" in String natural order, which is case-sensitive; a missing
            // title throws out of the sort.
            case 1:
                JSONObject l2 = (JSONObject) o1;
                JSONObject r2 = (JSONObject) o2;
                String lid;
                String rid;
                try {
                    lid = l2.getString("title");
                    rid = r2.getString("title");
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
                w2.b_2.f(rid, "rid");
                return lid.compareTo(rid);

            // Ascending by "num", with a missing number treated as 0.
            case 2:
                JSONObject l3 = (JSONObject) o1;
                JSONObject r3 = (JSONObject) o2;
                try {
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

            case 3:
                q5.b_2.a_2 lEntry = (q5.b_2.a_2) o1;
                return Integer.compare(((q5.b_2.a_2) o2).b, lEntry.b);

            case 4:
                d0_2 l5 = (d0_2) o1;
                d0_2 r5 = (d0_2) o2;
                return r5.m - l5.m;

            case 5:
                q_2.c_2 lOption = (q_2.c_2) o1;
                q_2.c_2 rOption = (q_2.c_2) o2;
                int res = Integer.compare(rOption.a, lOption.a);
                if (res == 0) {
                    res = rOption.c.compareTo(lOption.c);
                    if (res == 0) {
                        res = rOption.d.compareTo(lOption.d);
                    }
                }
                return res;

            // Ascending by k, falling back to the element's own natural order when k is equal.
            default:
                b6.i_2 prog1 = (b6.i_2) o1;
                b6.i_2 prog2 = (b6.i_2) o2;
                return prog1.k - prog2.k == 0 ? prog1.compareTo(prog2) : prog1.k < prog2.k ? -1 : 1;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
