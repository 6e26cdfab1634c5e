/*
 * A TextClock that shows the time with month and day. Its patterns come from
 * DateFormat.getBestDateTimePattern for the text's locale, so field order and separators follow
 * that locale.
 */
package app.sbox.leanback.catchontv.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextClock;

public final class LocaleAwareTextClock extends TextClock {

    public LocaleAwareTextClock(Context context) {
        this(context, null);
    }

    public LocaleAwareTextClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocaleAwareTextClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Skeleton "hm" gives 12-hour hours and "Hm" gives 24-hour hours; TextClock picks between
        // the two formats from the system time setting.
        String dateFormat12 = DateFormat.getBestDateTimePattern(getTextLocale(), "hm MMMd");
        String dateFormat24 = DateFormat.getBestDateTimePattern(getTextLocale(), "Hm MMMd");
        setFormat12Hour(dateFormat12);
        setFormat24Hour(dateFormat24);
    }
}
