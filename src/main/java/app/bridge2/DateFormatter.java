/*
 * Static helpers that parse and format dates, byte sizes and percentages, and build an expiry
 * phrase from a date. The ISO date-time helpers work in GMT with a literal Z suffix, while the
 * plain date helpers use the device's default time zone.
 */
package app.bridge2;

import android.text.format.DateUtils;

import app.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateFormatter {
    public static float roundToHundredths(float value) {
        // Adds half a hundredth and truncates. For 2.346: adding gives 2.351, times 100 is 235.1,
        // the cast gives 235, and dividing gives 2.35.
        return (int) ((value + 0.005f) * 100) / 100f;
    }

    public static Date parseIsoDateTime(String text) {
        if (text != null && text.length() > 0) {
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Null, empty or unparsable text all give null. A fresh formatter per call avoids
                // sharing a SimpleDateFormat, which is not thread-safe.
                return dateFormat.parse(text);
            } catch (final Throwable ex) {
                return null;
            }
        }

        return null;
    }

    public static Date parseDate(String text) {
        if (text != null && text.length() > 0) {
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                return dateFormat.parse(text);
            } catch (final Throwable ex) {
                return null;
            }
        }

        return null;
    }

    public static String formatDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Month is zero-based as in Calendar, so month 0 prints as 01. The time fields keep the
        // current time but are not printed.
        cal.set(year, month, day);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormat.format(cal.getTime());
    }

    public static String formatIsoDateTime(Date date) {
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat.format(date);
        }

        return null;
    }

    public static String formatFileSize(long sizeInBytes) {
        // Zero and negative sizes give "0" with no unit.
        if (sizeInBytes <= 0) {
            return "0";
        }
        final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
        // This is the integer part of log base 1024. For 1536 bytes it is 1, so 1536 / 1024 = 1.5
        // prints as "1.5 KB"; 500 bytes stays at group 0 and prints "500 B".
        int digitGroups = (int) (Math.log10(sizeInBytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(sizeInBytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String formatPercent(long part, long whole) {
        // The pattern "#0" rounds to a whole number, so 1 of 3 gives 33.33 and prints "33%".
        return String.format("%s%%", new DecimalFormat("#0").format((part / (float) whole) * 100));
    }

    public static Integer daysUntil(Date date) {
        // A null date yields -1.
        Integer days = -1;
        if (date != null) {
            long diff = date.getTime() - System.currentTimeMillis();
            // The millisecond difference is divided by one day and rounded, so 36 hours ahead
            // gives 2 and past dates give negative values.
            days = Math.round(diff / (1000f * 60 * 60 * 24));
        }

        return days;
    }

    public static String formatRelativeDays(Date date) {
        if (date != null) {
            Integer days = daysUntil(date);
            String dateStr = null;
            // More than six days uses the day-count string; closer dates use the platform's
            // relative span text at minute granularity.
            if (days > 6) {
                dateStr = String.format(NautilusApp.getInstance().getString(R.string.expires_x_days), days);
            } else {
                dateStr = (String)DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
            }
    
            // The chosen phrase is lower-cased in the default locale and inserted into the
            // expires_date string.
            return String.format(
                NautilusApp.getInstance().getString(R.string.expires_date),
                dateStr.toLowerCase(Locale.getDefault()));
        }
    
        // A null date yields an empty string.
        return "";
    }
}
