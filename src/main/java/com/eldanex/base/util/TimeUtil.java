/*
 * Formats dates and elapsed spans as display text and does day-based date arithmetic, all as
 * static helpers. The elapsed-time methods turn a millisecond span into either its largest whole
 * unit or a full day/hour/minute/second breakdown. The Date overload switches to an absolute date
 * once the span passes a week. Formatting goes through shared SimpleDateFormat instances guarded
 * by the class lock. The calendar helpers build fresh Calendar or java.time objects on each call
 * and work in the JVM's default time zone.
 */
package com.eldanex.base.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtil {
	/**
	 * Unit words and one-letter suffixes joined into elapsed-time text; the plural forms are used
	 * above one unit and the singular forms at exactly one.
	 */
	private static String daysLabel = "days", dayLabel = "day", hoursLabel = "hrs", hourLabel = "hr", minutesLabel = "min", secondsLabel = "sec", daySuffix = "d", hourSuffix = "h",
			minuteSuffix = "m", secondSuffix = "s", agoLabel = "ago", space = " ";
	/**
	 * These SimpleDateFormat instances are static and shared, and SimpleDateFormat keeps mutable
	 * state, so the format helpers that use them are synchronized.
	 */
	private static SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("dd MMM yy, h:mm a"), shortDateFormat = new SimpleDateFormat("ddMMMyy"),
			dateHourMinSecFormat = new SimpleDateFormat("dd-HH-mm-ss"), dayMonthFormat = new SimpleDateFormat("dd MMM"),

			dayMonthYearHourMinSecFormat = new SimpleDateFormat("dd-MMM-yy-HH-mm-ss"), hourFormat = new SimpleDateFormat("h:mma"), dayMonthYearFormat = new SimpleDateFormat(
					"dd MMM yy"),

			numbersTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss"), iso8601Format = new SimpleDateFormat("yyyyMMdd'T'HHmm00Z");

	/**
	 * Millisecond lengths of common spans, e.g. one day is 86,400,000 and one week 604,800,000;
	 * the week is built from hours, which gives the same value as seven days.
	 */
	public static long IN_MS_ONE_SEC = 1000L, IN_MS_ONE_MIN = 60L * IN_MS_ONE_SEC, IN_MS_ONE_HOUR = 60L * IN_MS_ONE_MIN, IN_MS_ONE_DAY = 24 * IN_MS_ONE_HOUR,
			IN_MS_ONE_WEEK = 24 * 7 * IN_MS_ONE_HOUR;

	/**
	 * Spans of eight or more whole days (toDays truncates) show the absolute date and time;
	 * shorter ones show relative text such as "3 hrs ago". A future time gives a negative span and
	 * takes the relative branch.
	 */
	public static synchronized String getElapsedTime(Date time) {
		long diff = System.currentTimeMillis() - time.getTime();
		long days = TimeUnit.MILLISECONDS.toDays(diff);
		if (days > 7)
			return simpleTimeFormat.format(time);
		else
			return getElapsedTime(diff) + space + agoLabel;
	}

	public static String getElapsedTime(long timeElapsedinMilliSecs) {
		long seconds = TimeUnit.MILLISECONDS.toSeconds(timeElapsedinMilliSecs);
		long days = TimeUnit.MILLISECONDS.toDays(timeElapsedinMilliSecs);
		long hours = TimeUnit.MILLISECONDS.toHours(timeElapsedinMilliSecs);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(timeElapsedinMilliSecs);
		// Only the largest nonzero unit is reported, truncated: 90 minutes gives "1 hr", 25 hours
		// gives "1 day" and 59,999 ms gives "59 sec". Any negative span falls through to a
		// negative seconds count.
		if (days > 1)
			return days + space + daysLabel;
		else if (days == 1)
			return days + space + dayLabel;
		else if (hours > 1)
			return hours + space + hoursLabel;
		else if (hours == 1)
			return hours + space + hourLabel;
		else if (minutes > 0)
			return minutes + space + minutesLabel;
		return seconds + space + secondsLabel;
	}

	public static String getElapsedTimeExact(long timeElapsedinMilliSecs) {
		long seconds, minutes, days, hours;
		StringBuilder buf = new StringBuilder();
		// Each unit is peeled off the remainder in turn and zero parts are skipped: 90,061,000 ms
		// gives "1d1h1m1s" and 3,600,000 ms gives "1h". Spans under one second, and negative
		// spans, produce an empty string.
		if ((days = TimeUnit.MILLISECONDS.toDays(timeElapsedinMilliSecs)) > 0) {
			buf.append(days).append(daySuffix);
			timeElapsedinMilliSecs -= TimeUnit.DAYS.toMillis(days);
		}

		if ((hours = TimeUnit.MILLISECONDS.toHours(timeElapsedinMilliSecs)) > 0) {
			buf.append(hours).append(hourSuffix);
			timeElapsedinMilliSecs -= TimeUnit.HOURS.toMillis(hours);
		}

		if ((minutes = TimeUnit.MILLISECONDS.toMinutes(timeElapsedinMilliSecs)) > 0) {
			buf.append(minutes).append(minuteSuffix);
			timeElapsedinMilliSecs -= TimeUnit.MINUTES.toMillis(minutes);
		}

		if ((seconds = TimeUnit.MILLISECONDS.toSeconds(timeElapsedinMilliSecs)) > 0) {
			buf.append(seconds).append(secondSuffix);
		}
		return buf.toString();
	}

	/**
	 * Counts exact 24-hour blocks, truncated toward zero, and is negative when date1 is earlier;
	 * 23:00 to 01:00 the next day gives 0, unlike daysBetween.
	 */
	public static long getDaysDiff(Date date1, Date date2) {
		long diffInMS = date1.getTime() - date2.getTime();
		return TimeUnit.MILLISECONDS.toDays(diffInMS);
	}

	public static synchronized String getSimpleTime(Date date) {
		return simpleTimeFormat.format(date);
	}

	public static synchronized String getShortDate(Date date) {
		return shortDateFormat.format(date);
	}

	public static synchronized String getDateHourMinSec() {
		return dateHourMinSecFormat.format(new Date());
	}

	public static synchronized String getDayMonthTime(Date date) {
		return dayMonthFormat.format(date);
	}

	public static synchronized String getDayMonthYearHourMinSec(Date date) {
		return dayMonthYearHourMinSecFormat.format(date);
	}

	public static synchronized String getHour(Date date) {
		return hourFormat.format(date);
	}

	public static synchronized String getDayMonthYearTime(Date date) {
		return dayMonthYearFormat.format(date);
	}

	public static synchronized String getNumbersTime(Date date) {
		return numbersTimeFormat.format(date);
	}

	/**
	 * The seconds are written as the literal 00, and the zone as a numeric offset such as +0000.
	 */
	public static synchronized String getISO8601Time(Date date) {
		return iso8601Format.format(date);
	}

	public static List<Date> getWeeks(int year) {
		List<Date> retVal = new LinkedList<Date>();
		// Starts from the current moment in the default zone, then sets the date and each time
		// field, giving midnight on 1 January of the year.
		Calendar week = GregorianCalendar.getInstance();
		week.set(Calendar.DAY_OF_MONTH, 1);
		week.set(Calendar.MONTH, Calendar.JANUARY);
		week.set(Calendar.YEAR, year);
		// HOUR_OF_DAY is the 24-hour field, so every run starts at midnight.
		week.set(Calendar.HOUR_OF_DAY, 0);
		week.set(Calendar.MINUTE, 0);
		week.set(Calendar.SECOND, 0);
		week.set(Calendar.MILLISECOND, 0);
		retVal.add(week.getTime());

		// Each further date is seven calendar days after the last, so the list begins on 1 January
		// whatever weekday that is. The bound is read from the calendar again on each pass, after
		// its date has moved.
		for (int i = 1; i < week.getActualMaximum(Calendar.WEEK_OF_YEAR); i++) {
			week.add(Calendar.DATE, 7);
			retVal.add(week.getTime());
		}
		return retVal;

	}

	public static boolean hasTimeElapsed(long time, long units, TimeUnit unit) {
		Calendar fcal = Calendar.getInstance();
		fcal.setTimeInMillis(time);
		// The span is added as a long count of milliseconds.
		fcal.setTimeInMillis(fcal.getTimeInMillis() + TimeUnit.MILLISECONDS.convert(units, unit));
		// True only when time plus the span lies strictly before now; e.g. a time two hours ago
		// with units 1 and HOURS gives true.
		return fcal.getTime().before(new Date());
	}

	public static int dayOfWeekToInt(String day) {
		try {
			// A fresh parser is built per call, so no lock is needed. "E" with an English locale
			// accepts names like "Mon" or "Monday", and the weekday comes out as a Calendar
			// constant from SUNDAY (1) to SATURDAY (7).
			Date date = new SimpleDateFormat("E", Locale.ENGLISH).parse(day);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			return c.get(Calendar.DAY_OF_WEEK);
		} catch (Exception ex) {
			// Any exception, including an unparseable name, is reported as -1.
			return -1;
		}
	}

	public static boolean isSameDay(Date date1, Date date2) {
		final Calendar c1 = Calendar.getInstance();
		final Calendar c2 = Calendar.getInstance();
		c1.setTime(date1);
		c2.setTime(date2);
		// Compares the year and the day of year in the default zone, so instants on the same
		// calendar date match even when hours apart.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	public static Date atStartOfDay(LocalDate time) {
		return Date.from(time.atTime(LocalTime.MIN).atZone(ZoneId.systemDefault()).toInstant());
	}

	public static Date atEndOfDay(LocalDate time) {
		// LocalTime.MAX carries nanoseconds, which Date drops, so the result is 23:59:59.999 local
		// time.
		return Date.from(time.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
	}

	public static long daysBetween(Date startDate, Date endDate) {
		// Counts calendar-date boundaries in the default zone rather than elapsed time, so 23:00
		// to 01:00 the next day gives 1.
		return ChronoUnit.DAYS.between(Instant.ofEpochMilli(startDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate(),
				Instant.ofEpochMilli(endDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate());
	}
}
