package ee.or.is;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time texts: dates as dd.MM.yyyy, times as HH:mm (the "S" variants with seconds).
 */
public class GlobalDate {

	static String format(String sPattern, Date aDate) {
		return aDate != null ? new SimpleDateFormat(sPattern).format(aDate) : null;
	}

	public static java.sql.Date getCurrentDate() {
		return new java.sql.Date(System.currentTimeMillis());
	}

	public static java.sql.Date getDateTime(long lTime) {
		return new java.sql.Date(lTime);
	}

	public static String getDateTimeString(Date aDate) {
		return format("dd.MM.yyyy HH:mm", aDate);
	}

	public static String getDateTimeString(long lTime) {
		return getDateTimeString(new Date(lTime));
	}

	public static String getDateTimeStringS(Date aDate) {
		return format("dd.MM.yyyy HH:mm:ss", aDate);
	}

	public static String getDateTimeStringS(long lTime) {
		return getDateTimeStringS(new Date(lTime));
	}

	public static String getCurrentDateTimeString() {
		return getDateTimeStringS(new Date());
	}

	public static String getDateString(Date aDate) {
		return format("dd.MM.yyyy", aDate);
	}

	/**
	 * The day the moment just before aDate belongs to, at 24:00: midnight gives the previous day,
	 * any other time its own day.
	 */
	public static String DateToString24(Date aDate) {
		return getDateString(new Date(aDate.getTime() - 1)) + " 24:00";
	}

	/**
	 * Log line prefix.
	 */
	public static String getTime() {
		return format("yyyy-MM-dd HH:mm:ss", new Date());
	}

	/**
	 * Seconds as h:mm.
	 */
	public static String getTimeHM(long lSeconds) {
		long lMin = (lSeconds + 30) / 60;
		return (lMin / 60) + ":" + (lMin % 60 < 10 ? "0" : "") + (lMin % 60);
	}

	public static String getTimeStamp() {
		return format("yyyy-MM-dd'T'HH:mm:ss", new Date());
	}

	public static boolean isNewDay(long lLastTime) {
		return !getDateString(new Date(lLastTime)).equals(getDateString(new Date()));
	}
}
