/* Stand-in for the it.tnx.commons utility library (not the real code): DateUtils, date formatting and building. */
package it.tnx.commons;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {

    public static String formatDateIta(Date d) {
        return d == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(d);
    }

    public static String formatDateTime(Date d) {
        return d == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(d);
    }

    /** Midnight (local time) of that day; month is 1-based. */
    public static Date getDate(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    public static Date getOnlyDate(int year, int month, int day) {
        return getDate(year, month, day);
    }
}
