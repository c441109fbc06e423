package com.ixvara.mementofx.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * The commons-lang date helpers plus truncation to the start of the week.
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

    /**
     * The first day (00:00) of the date's week, by the default locale's first day of week.
     */
    public static Date truncateByWeekOfYear(Date date) {
        Calendar cal = truncate(toCalendar(date), Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        if (cal.getTime().after(date))
            cal.add(Calendar.WEEK_OF_YEAR, -1);
        return cal.getTime();
    }
}
