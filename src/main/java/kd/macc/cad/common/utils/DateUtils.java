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
        calendar.clear();
        calendar.set(1900, Calendar.JANUARY, 1);
        return calendar.getTime();
    }
}
