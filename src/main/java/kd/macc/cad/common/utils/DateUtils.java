package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期
 **/
public class DateUtils {

    /**
     * The effect date a new record gets: 1900-01-01, so that it is in effect for any date.
     */
    public static Date getDefaultEffectDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight of 1900-01-01 in the default
        // time zone.
        calendar.clear();
        calendar.set(1900, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * The first moment of the date's day.
     */
    public static Date getDayStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY, not HOUR, so afternoon times go back to midnight too.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The last moment of the date's day.
     */
    public static Date getDayEndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Start of the next day minus one millisecond, so 2026-12-31 gives 23:59:59.999.
        calendar.setTime(getDayStartTime(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }
}
