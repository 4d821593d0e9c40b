/*
 * Builds MobileKey values with a fixed id and checks the rules that decide whether a key may be
 * used now. The rules are a validity period, a weekday-and-hour schedule, a code that shows in
 * toString, and a case-insensitive match against a lock serial. Each check is built around the
 * real clock, so the checks do not depend on when the test runs.
 */
package kr.co.fenvalix.doorlock.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** When a key may be used: its validity period and its weekday / hour schedule. */
public class MobileKeyTest {

    private static MobileKey.Builder key() {
        return new MobileKey.Builder("ab12cd34");
    }

    @Test
    public void validPeriodNeedsBothBounds() {
        long now = System.currentTimeMillis();
        // The bounds sit one hour either side of now.
        Date hourAgo = new Date(now - 3600_000L), inHour = new Date(now + 3600_000L);
        assertFalse(key().withValidPeriod(hourAgo, inHour).build().isOutsideValidPeriod());
        // A period wholly in the future, or wholly in the past, counts as outside.
        assertTrue(key().withValidPeriod(inHour, new Date(now + 7200_000L)).build().isOutsideValidPeriod());
        assertTrue(key().withValidPeriod(new Date(now - 7200_000L), hourAgo).build().isOutsideValidPeriod());
        // One bound alone is no period.
        assertFalse(key().withValidPeriod(null, hourAgo).build().isOutsideValidPeriod());
        assertFalse(key().withValidPeriod(inHour, null).build().isOutsideValidPeriod());
        // A key with no period is never outside.
        assertFalse(key().build().isOutsideValidPeriod());
    }

    @Test
    public void scheduleByWeekdayAndHours() {
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_WEEK);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        Set<Integer> todayOnly = Collections.singleton(today);
        Set<Integer> otherDays = new HashSet<>();
        // Calendar numbers the days SUNDAY 1 to SATURDAY 7, so otherDays holds the six days other
        // than today.
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) if (d != today) otherDays.add(d);

        // A key with no schedule is usable at any time.
        assertTrue(key().build().isWithinSchedule());
        // The start hour counts, the end hour does not; an end of 0 means midnight.
        assertTrue(key().withSchedule(todayOnly, hour, hour + 1).build().isWithinSchedule());
        assertFalse(key().withSchedule(todayOnly, hour + 1, 0).build().isWithinSchedule());
        assertTrue(key().withSchedule(todayOnly, hour, 0).build().isWithinSchedule());
        // A window from 0 to the current hour excludes the current hour, so it holds only at hour
        // 0, where an end of 0 means midnight and the window covers the whole day.
        assertEquals(hour == 0, key().withSchedule(todayOnly, 0, hour).build().isWithinSchedule());
        // 0 to 0 covers every hour, so only the weekday keeps the key out.
        assertFalse(key().withSchedule(otherDays, 0, 0).build().isWithinSchedule());
    }

    @Test
    public void keyWithAShortCodeIsDescribed() {
        // A 4-character code still appears in the description.
        assertTrue(key().withCode("5F3E").build().toString().contains("Code = 5F3E,"));
    }

    @Test
    public void doorLockMatchIgnoresCase() {
        // The builder id ab12cd34 matches the upper-case serial; a key built with a null id is
        // expected to match 00000000.
        assertTrue(key().build().matchesDoorLock("AB12CD34"));
        assertFalse(key().build().matchesDoorLock("AB12CD35"));
        assertTrue(new MobileKey.Builder(null).build().matchesDoorLock("00000000"));
    }
}
