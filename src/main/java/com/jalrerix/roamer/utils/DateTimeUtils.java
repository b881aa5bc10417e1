package com.jalrerix.roamer.utils;

import com.jalrerix.roamer.user.User;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeUtils {
	/**
	 * Truncates the given millisecond timestamp to seconds, in steps of 100 seconds
	 * @param timestamp
	 * @return
	 */
	public static long unixMinuteRound( long timestamp ){
		// Example: 1234567890123 ms / 100000 = 12345678, times 100 = 1234567800 s. The last two
		// digits of the seconds are zeroed.
		return (timestamp / 100000) * 100;
	}	

	/**
	 * Stupid hack to ensure datetimes (especially calendar objects) always have a leading 0
	 * 
	 * @param number
	 *            number to add the leading 0 to
	 * @return string of number with proper leading 0
	 */
	public static String addLeadingZero(int number) {
		// 7 becomes "07" and 12 stays "12". Negative numbers are returned without padding.
		return ((number < 10) ? "0" + number : "" + number);
	}

	/**
	 * Returns the current unix timestamp in seconds
	 * 
	 * @return long
	 */
	public static long getTimeSeconds() {
		return getTimeSeconds(0);
	}

	/**
	 * Returns the current unix timestmap in seconds, with possible offset
	 * 
	 * @param offsetSeconds
	 * @return long
	 */
	public static long getTimeSeconds(long offsetSeconds) {
		return Calendar.getInstance().getTimeInMillis() / 1000 + offsetSeconds;
	}

	/**
	 * Converts Calendar date into a format that can be shown to reminders.
	 * <p>
	 * i.e.: July 28, 2014 09:30 becomes 28 Jul 2014 09:30
	 * 
	 * @param calendar
	 *            date to convert
	 * @return string format of calendar
	 */
	public static String getFormattedReminderDateFromCalendar(Calendar calendar) {
		String day = addLeadingZero(calendar.get(Calendar.DAY_OF_MONTH));
		String month = User
				.getInstance()
				.getApplicationContext()
				.getString(
						ResourceUtils.getResource("string",
								"month_" + (calendar.get(Calendar.MONTH) + 1) + "_short"));
		// Padding only changes years below 10.
		String year = addLeadingZero(calendar.get(Calendar.YEAR));
		String hour = addLeadingZero(calendar.get(Calendar.HOUR_OF_DAY));
		String min = addLeadingZero(calendar.get(Calendar.MINUTE));
		return day + " " + month + " " + year + " " + hour + ":" + min;
	}

	/**
	 * Returns the current W3C date format. (yyyy-MM-dd'T'HH:mm:ssZ).
     * 
     * The stored time offset is added to the client's current time.
	 * 
	 * @return
	 */
	public static String getW3CDate() {
		// TIME_OFFSET is in seconds, hence the factor of 1000. The GMT calendar makes the fields
		// UTC, matching the literal "Z".
		long timeOffset = User.getInstance().Preferences.TIME_OFFSET.get() * 1000L;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(c.getTimeInMillis() + timeOffset);

		String yyyy = "" + c.get(Calendar.YEAR);
		String mm = addLeadingZero(c.get(Calendar.MONTH) + 1);
		String dd = addLeadingZero(c.get(Calendar.DATE));
		String hh = addLeadingZero(c.get(Calendar.HOUR_OF_DAY));
		String mn = addLeadingZero(c.get(Calendar.MINUTE));
		String ss = addLeadingZero(c.get(Calendar.SECOND));
		return yyyy + "-" + mm + "-" + dd + "T" + hh + ":" + mn + ":" + ss + "Z";
	}

    /*
    Method to split an elapsed time in seconds into
    hours minutes and seconds
     */
    public static String splitToComponentTimes(long longVal)
    {
        // Example: 3725 gives 1 h, then 125 gives 2 min and 5 s, so "01:02:05". Hours are not
        // capped at 24: 90000 gives "25:00:00".
        int hours = (int) longVal / 3600;
        int remainder = (int) longVal - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        return String.format("%02d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
    }
}
