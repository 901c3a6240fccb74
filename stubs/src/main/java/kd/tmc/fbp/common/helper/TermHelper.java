// Stand-in for the treasury framework's TermHelper: term arithmetic on dates ("1y2m3d" terms).
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TermHelper {

    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([yYmMdD])");

    // base + the term's years, months and days (the form DateUtils.getDiff_ymd writes); null without a base or a term
    public static Date getDateByBaseDate4ymd(String term, Date base) {
        if (base == null || term == null || term.trim().isEmpty()) {
            return null;
        }
        int months = 0;
        int days = 0;
        Matcher m = PART.matcher(term);
        boolean found = false;
        while (m.find()) {
            found = true;
            int n = Integer.parseInt(m.group(1));
            char unit = Character.toLowerCase(m.group(2).charAt(0));
            if (unit == 'y') {
                months += n * 12;
            } else if (unit == 'm') {
                months += n;
            } else {
                days += n;
            }
        }
        if (!found) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}
