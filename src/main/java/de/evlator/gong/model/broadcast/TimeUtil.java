/*
 * Converts between second-based timestamps and calendar days for the broadcast schedule, measured
 * against either the server clock from HttpClient.getServerTime or a local clock. Remote checks
 * mostly use calendars from BroadcastFactoryNG, local ones use two static scratch calendars, and
 * toString and toStringDay use a fixed UTC calendar. Several helpers align a time to a broadcast
 * day that starts at 05:30, so times before 05:30 count toward the previous day. Date strings are
 * parsed with a round-trip check, so a string is accepted only when it exactly matches one of the
 * three patterns.
 */
package de.evlator.gong.model.broadcast;

import android.text.TextUtils;

import de.evlator.httpx.HttpClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class TimeUtil {

	/**
	 * Patterns tried by convertTimeFormatStringToTimeStamp; the third is the German day.month.year
	 * style with a comma before the time.
	 */
	static final String TIME_FORMAT_DAY = "yyyy-MM-dd";
	static final String TIME_FORMAT_DAY_TIME = "yyyy-MM-dd'T'HH:mm:ss";
	static final String TIME_FORMAT_DAY_TIME_2 = "dd.MM.yyyy, HH:mm";

	/**
	 * Together these give a validity window from 00:00 three days before now up to 00:00 fourteen
	 * days ahead.
	 */
	static final int PAST_DAYS = 3;
	static final int PAST_HOUR = 0;
	static final int PAST_MINUTE = 0;
	static final int FUTURE_DAYS = 14;
	static final int FUTURE_HOUR = 0;
	static final int FUTURE_MINUTE = 0;

	private static final SimpleDateFormat[] sDateFormats = {
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH),
			new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
	};

	/**
	 * Scratch calendars in the default time zone; several methods reuse them and overwrite their
	 * time on each call.
	 */
	private static Calendar tmpCalendar1 = Calendar.getInstance();
	private static Calendar tmpCalendar2 = Calendar.getInstance();
	/**
	 * Fixed to UTC, so toString and toStringDay give UTC fields whatever the device time zone is.
	 */
	private static final Calendar sCalendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("utc"));

	private TimeUtil() {
	}

	/**
	 * Calendar.getInstance reads the current default time zone and locale, so calling this
	 * refreshes the scratch calendars after either one changes.
	 */
	public static void update() {
		tmpCalendar1 = Calendar.getInstance();
		tmpCalendar2 = Calendar.getInstance();
	}

	/**
	 * The multiplication uses 1000L so large second values are computed as a long and do not
	 * overflow int; the flag picks the server-based check or the local one.
	 */
	public static boolean isValidDateInSeconds(int time, boolean isRemote) {
		if(isRemote) {
			return isValidRemoteDate(time * 1000L);
		}
		else {
			return isValidLocalDate(time * 1000L);
		}
	}

	public static boolean isValidDate(int time, boolean isRemote) {
		if(isRemote) {
			return isValidRemoteDate(time * 1000L);
		}
		else {
			return isValidLocalDate(time * 1000L);
		}
	}

	public static boolean isValidRemoteDateInSeconds(int time) {
		return isValidRemoteDate(time * 1000L);
	}

	public static boolean isValidRemoteDate(long time) {
		// A server time of 0 means none is known yet, and every date is then rejected.
		final long remoteTime = HttpClient.getServerTime();

		if(remoteTime == 0) {
			return false;
		}

		final Calendar c = BroadcastFactoryNG.getRemoteCalendar();
		c.setTimeInMillis(remoteTime);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Inclusive lower bound: a server time of 14:23 on day D gives D-3 00:00, and a time
		// exactly equal to it passes.
		c.add(Calendar.DAY_OF_YEAR, -PAST_DAYS);
		c.set(Calendar.HOUR_OF_DAY, PAST_HOUR);
		c.set(Calendar.MINUTE, PAST_MINUTE);

		if(c.getTimeInMillis() > time)
			return false;

		// Adding 17 days to D-3 gives D+14 00:00 as the exclusive upper bound, the same instant
		// getRemoteMaxDate returns.
		c.add(Calendar.DAY_OF_YEAR, FUTURE_DAYS + PAST_DAYS);
		c.set(Calendar.HOUR_OF_DAY, FUTURE_HOUR);
		c.set(Calendar.MINUTE, FUTURE_MINUTE);

		return c.getTimeInMillis() > time;
	}

	public static int getRemoteDayAligned(int time) {
		final Calendar c = BroadcastFactoryNG.getRemoteCalendar();
		c.setTimeInMillis(time * 1000L);

		// Times before 05:30 belong to the previous broadcast day: 04:10 on day D aligns to D-1
		// 05:30, while 05:30 on D stays D 05:30. Milliseconds are already zero because the input
		// is whole seconds.
		if((c.get(Calendar.HOUR_OF_DAY) < 5) || ((c.get(Calendar.HOUR_OF_DAY) == 5) && (c.get(Calendar.MINUTE) < 30))) {
			c.add(Calendar.DAY_OF_YEAR, -1);
		}
		c.set(Calendar.HOUR_OF_DAY, 5);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);

		return (int) (c.getTimeInMillis() / 1000L);
	}

	public static int addRemoteDayAligned(int time, int numberOfDays) {
		final Calendar c = BroadcastFactoryNG.getRemoteCalendar();
		c.setTimeInMillis(time * 1000L);

		if((c.get(Calendar.HOUR_OF_DAY) < 5) || ((c.get(Calendar.HOUR_OF_DAY) == 5) && (c.get(Calendar.MINUTE) < 30))) {
			// Taking one day off the count has the same effect as aligning first: 03:00 on day D
			// plus 2 days gives D 05:30 plus 1 day, which is D+1 05:30.
			--numberOfDays;
		}
		c.set(Calendar.HOUR_OF_DAY, 5);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, numberOfDays);

		return (int) (c.getTimeInMillis() / 1000L);
	}

	/**
	 * Calls daysDiff with (now, time), so the result is positive when time falls on a later
	 * calendar day than the server's now.
	 */
	public static int getRemoteDayDiff(int time) {
		final Calendar c1 = BroadcastFactoryNG.getRemoteCalendar();
		final Calendar c2 = tmpCalendar1;

		c1.setTimeInMillis(time * 1000L);
		c2.setTimeInMillis(HttpClient.getServerTime());

		return daysDiff(c2, c1);
	}

	public static int getRemoteDayDiff(int begin, int end) {
		final Calendar c1 = BroadcastFactoryNG.getRemoteCalendar();
		final Calendar c2 = BroadcastFactoryNG.getRemoteCalendar2();

		c1.setTimeInMillis(end * 1000L);
		c2.setTimeInMillis(begin * 1000L);

		return daysDiff(c2, c1);
	}

	public static int getRemoteDayDiffAligned(int time) {
		// get aligned time of param time
		final Calendar c1 = BroadcastFactoryNG.getRemoteCalendar();
		c1.setTimeInMillis(time * 1000L);
		// Both times are aligned before counting, so the difference is in broadcast days: now at
		// 04:00 on D counts as D-1, and a time at 06:00 on D counts as D, which gives 1.
		if((c1.get(Calendar.HOUR_OF_DAY) < 5) || ((c1.get(Calendar.HOUR_OF_DAY) == 5) && (c1.get(Calendar.MINUTE) < 30))) {
			c1.add(Calendar.DAY_OF_YEAR, -1);
		}
		c1.set(Calendar.HOUR_OF_DAY, 5);
		c1.set(Calendar.MINUTE, 30);
		c1.set(Calendar.SECOND, 0);

		// get aligned time of current time
		final Calendar c2 = tmpCalendar1;
		c2.setTimeInMillis(HttpClient.getServerTime());
		if((c2.get(Calendar.HOUR_OF_DAY) < 5) || ((c2.get(Calendar.HOUR_OF_DAY) == 5) && (c2.get(Calendar.MINUTE) < 30))) {
			c2.add(Calendar.DAY_OF_YEAR, -1);
		}
		c2.set(Calendar.HOUR_OF_DAY, 5);
		c2.set(Calendar.MINUTE, 30);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);

		return daysDiff(c2, c1);
	}

	public static int getRemoteDayDiffAligned(int begin, int end) {
		// get aligned time of end
		final Calendar c1 = BroadcastFactoryNG.getRemoteCalendar();
		c1.setTimeInMillis(end * 1000L);
		if((c1.get(Calendar.HOUR_OF_DAY) < 5) || ((c1.get(Calendar.HOUR_OF_DAY) == 5) && (c1.get(Calendar.MINUTE) < 30))) {
			c1.add(Calendar.DAY_OF_YEAR, -1);
		}
		c1.set(Calendar.HOUR_OF_DAY, 5);
		c1.set(Calendar.MINUTE, 30);
		c1.set(Calendar.SECOND, 0);

		// get aligned time of begin
		final Calendar c2 = tmpCalendar1;
		c2.setTimeInMillis(begin * 1000L);
		if((c2.get(Calendar.HOUR_OF_DAY) < 5) || ((c2.get(Calendar.HOUR_OF_DAY) == 5) && (c2.get(Calendar.MINUTE) < 30))) {
			c2.add(Calendar.DAY_OF_YEAR, -1);
		}
		c2.set(Calendar.HOUR_OF_DAY, 5);
		c2.set(Calendar.MINUTE, 30);
		c2.set(Calendar.SECOND, 0);

		return daysDiff(c2, c1);
	}

	/**
	 * Returns -1 when no server time is known; otherwise it returns the same lower bound as
	 * isValidRemoteDate, in milliseconds.
	 */
	public static long getRemoteMinDate() {
		final long remoteTime = HttpClient.getServerTime();

		if(remoteTime == 0) {
			return -1;
		}

		final Calendar c = BroadcastFactoryNG.getRemoteCalendar();
		c.setTimeInMillis(remoteTime);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, -PAST_DAYS);
		c.set(Calendar.HOUR_OF_DAY, PAST_HOUR);
		c.set(Calendar.MINUTE, PAST_MINUTE);

		return c.getTimeInMillis();
	}

	/**
	 * Returns D+14 00:00 for server day D, or -1 when no server time is known.
	 */
	public static long getRemoteMaxDate() {
		final long remoteTime = HttpClient.getServerTime();

		if(remoteTime == 0) {
			return -1;
		}

		final Calendar c = BroadcastFactoryNG.getRemoteCalendar();
		c.setTimeInMillis(remoteTime);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, FUTURE_DAYS);
		c.set(Calendar.HOUR_OF_DAY, FUTURE_HOUR);
		c.set(Calendar.MINUTE, FUTURE_MINUTE);

		return c.getTimeInMillis();
	}

	public static boolean isValidLocalDateInSeconds(int time) {
		return isValidLocalDate(time * 1000L);
	}

	public static boolean isValidLocalDate(long time) {
		final long localTime = getLocalTime();

		if(localTime == 0) {
			return false;
		}

		final Calendar c = BroadcastFactoryNG.getLocalCalendar();
		c.setTimeInMillis(localTime);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, -PAST_DAYS);
		c.set(Calendar.HOUR_OF_DAY, PAST_HOUR);
		c.set(Calendar.MINUTE, PAST_MINUTE);

		if(c.getTimeInMillis() > time)
			return false;

		// The local window is one day wider than the remote one: D-3 00:00 plus 18 days puts the
		// upper bound at D+15 00:00.
		c.add(Calendar.DAY_OF_YEAR, FUTURE_DAYS + PAST_DAYS + 1);
		c.set(Calendar.HOUR_OF_DAY, FUTURE_HOUR);
		c.set(Calendar.MINUTE, FUTURE_MINUTE);

		return c.getTimeInMillis() > time;
	}

	/**
	 * Arguments go in as (time, now), so the result is positive when time falls on an earlier day
	 * than now, the opposite sign of getRemoteDayDiff.
	 */
	public static int getLocalDayDiff(int time) {
		final Calendar c1 = tmpCalendar1;
		final Calendar c2 = tmpCalendar2;

		c1.setTimeInMillis(time * 1000L);
		c2.setTimeInMillis(getLocalTime());

		return daysDiff(c1, c2);
	}

	public static int getLocalDayDiff(int begin, int end) {
		final Calendar c1 = tmpCalendar1;
		final Calendar c2 = tmpCalendar2;

		c1.setTimeInMillis(end * 1000L);
		c2.setTimeInMillis(begin * 1000L);

		return daysDiff(c1, c2);
	}

	/**
	 * Counts calendar days by day-of-year. Across a year boundary it adds the days left in start's
	 * year to end's day-of-year, treating end as falling in the following year. For example, Dec
	 * 30 (day 364 of 365) to Jan 2 gives 365 - 364 + 2 = 3.
	 */
	private static int daysDiff(final Calendar start, final Calendar end) {
		if(start.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
			return start.getActualMaximum(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR) + end.get(Calendar.DAY_OF_YEAR);
		}

		return end.get(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR);
	}

	public static String toString(int time) {
		final Calendar c = sCalendar;
		c.setTimeInMillis(time * 1000L);
		// Calendar.MONTH is zero-based, hence the +1.
		return String.format(Locale.ENGLISH, "%04d-%02d-%02dT%02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	public static String toStringDay(int time) {
		final Calendar c = sCalendar;
		c.setTimeInMillis(time * 1000L);
		return String.format(Locale.ENGLISH, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Adding DAY_OF_YEAR keeps the wall-clock time in the default zone, so across a
	 * daylight-saving change the result is not exactly 86400 seconds per day.
	 */
	public static int addDay(int time, int numberOfDays) {
		Calendar c = tmpCalendar1;
		c.setTimeInMillis(time * 1000L);
		c.add(Calendar.DAY_OF_YEAR, numberOfDays);
		return (int) (c.getTimeInMillis() / 1000L);
	}

	/**
	 * @return timestamp in seconds of a string in one of the known formats, -1 otherwise
	 */
	public static int convertTimeFormatStringToTimeStamp(String timeFormatString) {
		// Patterns are tried in order: date-time, date only, then the German style; the first that
		// round-trips wins. Parsing uses the default time zone, and any failure leaves -1.
		int ret = -1;
		Date date = null;
		if (!TextUtils.isEmpty(timeFormatString)) {
			if (isStringOfFormat(timeFormatString, TIME_FORMAT_DAY_TIME)) {
				date = getDateFormatted(timeFormatString, TIME_FORMAT_DAY_TIME);
			} else if (isStringOfFormat(timeFormatString, TIME_FORMAT_DAY)) {
				date = getDateFormatted(timeFormatString, TIME_FORMAT_DAY);
			} else if (isStringOfFormat(timeFormatString, TIME_FORMAT_DAY_TIME_2)) {
				date = getDateFormatted(timeFormatString, TIME_FORMAT_DAY_TIME_2);
			}
		}
		if (date != null) {
			ret = (int) (date.getTime() / 1000);
		}
		return ret;
	}
	public static boolean isStringOfFormat(String origin, String format) {
		if (!TextUtils.isEmpty(origin) && !TextUtils.isEmpty(format)) {
			SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.GERMAN);
			try {
				Date date = formatter.parse(origin);
				// Formatting the parsed date again and comparing it to the input rejects lenient
				// parses: "2020-1-5" parses as yyyy-MM-dd but formats back as "2020-01-05", and
				// input with trailing text fails the same way.
				return origin.equals(formatter.format(date));
			} catch (Throwable e) {
				return false;
			}
		}
		return false;
	}

	public static Date getDateFormatted(String origin, String format) {
		Date ret = null;
		if (!TextUtils.isEmpty(origin) && !TextUtils.isEmpty(format)) {
			SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.GERMAN);
			try {
				ret = formatter.parse(origin);
			} catch (Throwable e) {
				return null;
			}
			// Uses the same round-trip comparison as isStringOfFormat, so a lenient or partial
			// parse yields null.
			if (!origin.equals(formatter.format(ret))) {
				return null;
			}
		}
		return ret;
	}

	/**
	 * @return local time in ms
	 */
	static long getLocalTime() {
		// Returns 0 without a positive server time, and isValidLocalDate then rejects every date.
		// Otherwise the device clock is shifted by its own offset from the server: a device time
		// of 1000 ms and a server time of 900 ms give 1000 + 100 = 1100.
		if (HttpClient.getServerTime() > 0) {
			final long localTime = System.currentTimeMillis();
			final long diff = localTime - HttpClient.getServerTime();
			return localTime + diff;
		}
		return 0;
	}

	/**
	 * @return remote time in ms
	 */
	public static long getTime() {
		// Falls back to the device clock when no server time is known.
		if (HttpClient.getServerTime() > 0) {
			return HttpClient.getServerTime();
		}
		return System.currentTimeMillis();
	}

	/**
	 * @return remote time in seconds
	 */
	public static int getTimeInt() {
		// Whole seconds, truncated and cast to int.
		return (int) (getTime() / 1000L);
	}
}
