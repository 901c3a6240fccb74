// Stand-in for the treasury framework's DateUtils: date parsing, formatting, day counts and "1y2m3d" terms.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    // today, at 00:00
    public static Date getCurrentDate() {
        return truncate(new Date());
    }

    public static Date stringToDate(String text, String format) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(format).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatString(Date date, String format) {
        return date == null ? null : new SimpleDateFormat(format).format(date);
    }

    // calendar days from start to end (0 when a date is missing)
    public static int getDiffDays(Date start, Date end) {
        if (start == null || end == null) {
            return 0;
        }
        // local midnights are whole days apart, give or take a daylight-saving hour
        long millis = truncate(end).getTime() - truncate(start).getTime();
        return (int) Math.round((double) millis / TimeUnit.DAYS.toMillis(1));
    }

    // the term from start to end as "<y>y<m>m<d>d" (zero parts left out, "0d" for the same day); null when end is before start
    public static String getDiff_ymd(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        Date s = truncate(start);
        Date e = truncate(end);
        if (e.before(s)) {
            return null;
        }
        int months = 0;
        while (!addMonths(s, months + 1).after(e)) {
            months++;
        }
        int days = getDiffDays(addMonths(s, months), e);
        StringBuilder term = new StringBuilder();
        if (months / 12 > 0) {
            term.append(months / 12).append('y');
        }
        if (months % 12 > 0) {
            term.append(months % 12).append('m');
        }
        if (days > 0 || term.length() == 0) {
            term.append(days).append('d');
        }
        return term.toString();
    }

    private static Date addMonths(Date date, int months) {
        Calendar c = calendar(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    private static Date truncate(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
