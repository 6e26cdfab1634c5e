/*
 * Checks that, under a German-Germany configuration with a plain Application, both clock patterns
 * put day, month and time in that order.
 */
package app.sbox.leanback.catchontv.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LocaleAwareTextClockTest {
    @Test
    @Config(qualifiers = "de-rDE", application = Application.class)
    public void patternsFollowTheLocaleOrder() {
        LocaleAwareTextClock clock = new LocaleAwareTextClock(RuntimeEnvironment.getApplication());
        // Only the start is compared, so whatever the 12-hour pattern adds after the minutes stays
        // unchecked.
        assertTrue(clock.getFormat12Hour().toString().startsWith("d. MMM, h:mm"));
        assertEquals("d. MMM, HH:mm", clock.getFormat24Hour().toString());
    }
}
