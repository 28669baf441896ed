/*
 * Converts timestamps given in whole seconds into German day labels. A date close to the current
 * day gets relative wording, and any other date gets a weekday name plus day and month. The
 * weekday name comes from string array resources indexed Monday first, through a lookup table
 * built once in the static block. daysDiff supplies the relative day count that the relative
 * formatters switch on, using the time zone and locale of Calendar.getInstance.
 */
package de.evlator.util;

import android.content.Context;

import de.evlator.gong.base.R;
import de.evlator.gong.model.Time;

import java.util.Calendar;
import java.util.Locale;

public class CalendarUtil {
    /**
     * Maps a Calendar.DAY_OF_WEEK constant to a Monday-based index from 0 to 6; slots that match
     * no weekday stay -1.
     */
    private final static int[] DAY_OF_WEEK;

    static {
        // Sized one past the value Helper.max reports for the weekday constants, so each constant
        // can be used directly as an index.
        DAY_OF_WEEK = new int[Helper.max(Calendar.MONDAY, new int[] { Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY }) + 1];

        for (int i = 0; i < DAY_OF_WEEK.length; i++)
            DAY_OF_WEEK[i] = -1;

        DAY_OF_WEEK[Calendar.MONDAY] = 0;
        DAY_OF_WEEK[Calendar.TUESDAY] = 1;
        DAY_OF_WEEK[Calendar.WEDNESDAY] = 2;
        DAY_OF_WEEK[Calendar.THURSDAY] = 3;
        DAY_OF_WEEK[Calendar.FRIDAY] = 4;
        DAY_OF_WEEK[Calendar.SATURDAY] = 5;
        DAY_OF_WEEK[Calendar.SUNDAY] = 6;
    }

    private CalendarUtil() {
    }

    public static int getDayOfWeekStartingMonday(long zTime) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(zTime);

        // A Sunday comes back from Calendar as SUNDAY, which the table turns into 6; a Monday
        // gives 0.
        return DAY_OF_WEEK[calendar.get(Calendar.DAY_OF_WEEK)];
    }

    /**
     * Returns calendar days from zNow to zDate, negative for past dates, ignoring time of day.
     * Within one year it subtracts day-of-year values. Across a year boundary it adds the days
     * left in the earlier year to the day of the later year. Example: now on day 365 of a 365-day
     * year and the date on day 2 of the next year gives 365 - 365 + 2 = 2.
     */
    public static int daysDiff(Calendar zNow, Calendar zDate) {
        if (zNow.get(Calendar.YEAR) != zDate.get(Calendar.YEAR)) {
            if (zDate.get(Calendar.YEAR) < zNow.get(Calendar.YEAR))
                return -(zDate.getActualMaximum(Calendar.DAY_OF_YEAR) - zDate.get(Calendar.DAY_OF_YEAR)
                        + zNow.get(Calendar.DAY_OF_YEAR));
            return zNow.getActualMaximum(Calendar.DAY_OF_YEAR) - zNow.get(Calendar.DAY_OF_YEAR)
                    + zDate.get(Calendar.DAY_OF_YEAR);
        }
        else
            return zDate.get(Calendar.DAY_OF_YEAR) - zNow.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatDayTimeSelection(Context context, int time, Time z) {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        // Multiplying by 1000L widens to long first, so times beyond about 24 days' worth of
        // milliseconds do not overflow int arithmetic.
        cal.setTimeInMillis(time * 1000L);

        switch (daysDiff(now, cal)) {
            case -1:
                return String.format(Locale.GERMAN, "Gestern %02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            case 0:
                // Only today's label depends on z: Now and Soon replace the clock time with a
                // word.
                if (z == Time.Now)
                    return "Jetzt";
                else if (z == Time.Soon)
                    return "Gleich";
                else
                    return String.format(Locale.GERMAN, "Heute %02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            case 1:
                return String.format(Locale.GERMAN, "Morgen %02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            case 2:
                return String.format(Locale.GERMAN, "Übermorgen %02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            // Outside the window from -1 to 2, the label becomes the short weekday name, day,
            // month and time. For example, a date on 5 March at 9:07 ends with 05.03. 09:07.
            default:
                return String.format(Locale.GERMAN, "%s %02d.%02d. %02d:%02d",
                        context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[cal.get(Calendar.DAY_OF_WEEK)]],
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE));
        }
    }

    public static String formatDaySelection(Context context, int time, Time z) {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(time * 1000L);

        switch (daysDiff(now, cal)) {
            case -1:
                return String.format(Locale.GERMAN, "Gestern");
            case 0:
                return "Heute";
            case 1:
                return "Morgen";
            case 2:
                return "Übermorgen";
            default:
                return String.format(Locale.GERMAN, "%s %02d.%02d.",
                        context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[cal.get(Calendar.DAY_OF_WEEK)]],
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1);
        }
    }

    public static String formatDaySelectionNoDayAfterTomorrow(Context context, int time, Time z) {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(time * 1000L);

        // Same as formatDaySelection, except that a date two days ahead falls through to the
        // weekday form.
        switch (daysDiff(now, cal)) {
            case -1:
                return String.format(Locale.GERMAN, "Gestern");
            case 0:
                return "Heute";
            case 1:
                return "Morgen";
            default:
                return String.format(Locale.GERMAN, "%s %02d.%02d.",
                        context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[cal.get(Calendar.DAY_OF_WEEK)]],
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1);
        }
    }

    public static String formatLongDaySelection(Context context, int time) {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(time * 1000L);

        switch (daysDiff(now, cal)) {
            case -1:
                return String.format(Locale.GERMAN, "Gestern");
            case 0:
                return "Heute";
            case 1:
                return "Morgen";
            case 2:
                return "Übermorgen";
            default:
                return String.format(Locale.GERMAN, "%s, %02d.%02d.",
                        context.getResources().getStringArray(R.array.dateDay)[DAY_OF_WEEK[cal.get(Calendar.DAY_OF_WEEK)]],
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1);
        }
    }

    public static String formatLongDay(Context context, int time) {
        return formatLongDay(context, time, true);
    }

    /**
     * Always prints the full weekday name with day and month and no relative wording; comma
     * controls whether a comma follows the name.
     */
    public static String formatLongDay(Context context, int time, boolean comma) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(time * 1000L);

        return String.format(Locale.GERMAN, "%s%s %02d.%02d.",
                context.getResources().getStringArray(R.array.dateDay)[DAY_OF_WEEK[cal.get(Calendar.DAY_OF_WEEK)]],
                (comma) ? "," : "", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1);
    }

    /**
     * Moves the time back to local midnight of the given day. Milliseconds need no reset because
     * the input is whole seconds, so they are already zero.
     */
    public static int getStartOfDay(int zTime) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(zTime * 1000L);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        return (int) (cal.getTimeInMillis() / 1000L);
    }
}
