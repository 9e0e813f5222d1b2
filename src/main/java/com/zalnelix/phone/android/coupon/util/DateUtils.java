/*
 * Formats a Date, epoch milliseconds, or a decimal string of epoch milliseconds with a
 * SimpleDateFormat pattern, building a new formatter on each call.
 */
package com.zalnelix.phone.android.coupon.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String format(String format, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }
    
    public static String format(String format, long l) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(l));
    }
    
    public static String format(String format, String l) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Long.parseLong throws NumberFormatException on a null or non-numeric string.
        return sdf.format(new Date(Long.parseLong(l)));
    }

}
