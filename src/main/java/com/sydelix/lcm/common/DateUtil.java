package com.sydelix.lcm.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for log output.
 */
public class DateUtil {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * @param time milliseconds since the epoch
     */
    public static Date parseDate(long time) {
        return new Date(time);
    }

    public static String date2StringDefault(Date date) {
        return new SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault()).format(date);
    }
}
