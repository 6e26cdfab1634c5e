package guide2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class TimeFormatter {
    public static final long ONE_DAY_MILLIS;

    static {
        ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    }

    /**
     * Shifts both times to local time and cuts them to midnight. At UTC+2, 22:30 UTC is 00:30 the
     * next local day, so it differs from 21:00 UTC (23:00 local). The DST check uses firstMs alone, and
     * that offset applies to both times.
     */
    public static final boolean isSameDay(long firstMs, long secondMs) {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        long rawOffset = timeZone.getRawOffset();
        if (timeZone.inDaylightTime(new Date(firstMs))) {
            rawOffset += timeZone.getDSTSavings();
        }
        return firstMs + rawOffset - ((firstMs + rawOffset) % ONE_DAY_MILLIS) == (secondMs + rawOffset) - ((rawOffset + secondMs) % ONE_DAY_MILLIS);
    }

    public static final String format(long timeMs) {
        // 12-hour clock with an AM/PM marker, in the default locale and time zone. A new formatter
        // per call means no instance is shared between threads.
        return new SimpleDateFormat("hh:mm a").format(new Date(timeMs));
    }
}
