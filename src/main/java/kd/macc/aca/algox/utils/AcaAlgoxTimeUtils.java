/*
 * Formats a date with a `SimpleDateFormat` pattern, building a new formatter each call, and
 * returns null for a null date.
 */
package kd.macc.aca.algox.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间
 **/
public class AcaAlgoxTimeUtils {

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
