/*
 * Checks the text helpers (plurals, unique names, collation, e-mail checks, URL-safe names,
 * durations) against the English strings bundle, and checks that a date truncated by week falls on
 * the locale's first day of the week.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Text and date helpers the views format with, against the English strings bundle.
 */
class TextUtilsTest {

    @Test
    void textHelpers() {
        ResourceBundle bundle = ResourceBundle.getBundle("strings.strings", Locale.ENGLISH);
        // Lookups now go to the English bundle, and ResourceBundle.getString throws
        // MissingResourceException for a key it lacks.
        CommonStrings.GET.init(bundle::getString);
        assertEquals("no entries", TextUtils.plural("entries.count", 0));
        assertEquals("1 entry", TextUtils.plural("entries.count", 1));
        assertEquals("25 entries", TextUtils.plural("entries.count", 25));
        assertEquals("Build 12 (2024)", String.format(CommonStrings.getString("build"), "12", "2024"));

        // "Form" and "Form 2" are taken, so the first free number is 3.
        assertEquals("Form 3", TextUtils.generateUniqueName("Form", Set.of("Form", "Form 2")));
        // A plain String.compareTo would put "Banana" first, because 'B' (66) is below 'a' (97);
        // the collator ignores that case difference.
        assertTrue(TextUtils.compareWithCollator("apple", "Banana") < 0);
        assertTrue(TextUtils.validateEmail("ann@example.com"));
        assertTrue(!TextUtils.validateEmail("ann@"));
        assertEquals("My-page-1", URIUtils.toUrlSafe(" My page #1 "));
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds.
        assertEquals("1:02:05", CommonUtils.getDurationString(3725));
    }

    @Test
    void weekTruncationGivesTheFirstDayOfTheWeek() {
        Date wednesdayEvening = new GregorianCalendar(2024, Calendar.MAY, 15, 19, 30).getTime();
        Calendar start = DateUtils.toCalendar(DateUtils.truncateByWeekOfYear(wednesdayEvening));
        // The expected day comes from the default Calendar, so the test holds for whatever first
        // weekday the locale uses.
        assertEquals(Calendar.getInstance().getFirstDayOfWeek(), start.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        // Integer division by 86,400,000 ms per day gives whole days, which must be 0 to 6.
        long days = (wednesdayEvening.getTime() - start.getTimeInMillis()) / 86_400_000L;
        assertTrue(days >= 0 && days < 7);
    }
}
