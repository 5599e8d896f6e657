package app.crawler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {
	/**
	 * These two formatters are shared across threads, and SimpleDateFormat keeps mutable state
	 * while parsing. Touch them only from methods that are synchronized on the class, as the two
	 * parse methods below are.
	 */
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	public static void printCurrentDate(String[] args) {
		System.out.println(new Date());
	}

	/**
	 * Synchronized because DATE_TIME_FORMAT is shared. Parses in the default time zone and throws
	 * ParseException when the text does not match.
	 */
	public static synchronized Date parseDateTime(String datetime) throws ParseException {
		return DATE_TIME_FORMAT.parse(datetime);
	}

	public static synchronized Date parseDate(String date) throws ParseException {
		return DATE_FORMAT.parse(date);
	}
	
	/**
	 * 得到传入日期的下N月第一天
	 * 
	 * @param date
	 * @return
	 * @throws ParseException 
	 */
	public static Date addMonthsToFirstDay(Date date,Integer months) throws ParseException {
		 // Adding months clamps the day first, so 2024-01-31 plus 1 gives 2024-02-29. The day is
		 // then replaced by 01, so the result is 2024-02-01 00:00:00 in the default time zone.
		 GregorianCalendar now = new GregorianCalendar();
		 now.setTime(date);
		 now.add(GregorianCalendar.MONTH, months);
		 Calendar curr = Calendar.getInstance();
		 curr.setTime(now.getTime());
		 int year = curr.get(Calendar.YEAR);
		 // Calendar.MONTH is zero-based. The month is also not zero-padded, as in "2024-2-01",
		 // which the numeric MM field still parses.
		 int month =	curr.get(Calendar.MONTH) + 1;
		 
		 return parseWithPattern(year+"-"+month+"-01 00:00:00",
					"yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * 得到当前日期所在月份的最大天数
	 * 
	 * @param date
	 * @return
	 */
	public static Integer getMaxDayOfMonth(Date date){
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		return now.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * 得到当前日期所在月份的 当月剩于天数
	 * 
	 * @param date
	 * @return
	 */
	public static Integer getRemainingDaysInMonth(Date date){
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		// The count includes the given day. The 28th of a 30-day month gives 30 + 1 - 28 = 3.
		return now.getActualMaximum(Calendar.DAY_OF_MONTH) + 1 - now.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * 得到日期所在星期数
	 * 
	 * @param date
	 * @return
	 */
	public static String getWeekdayName(Date date){
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is only padding.
		String[] weekNames = { "", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五","星期六" };
		return weekNames[now.get(Calendar.DAY_OF_WEEK)];
	}
	
	/**
	 * 得到日期的月份名称
	 * 
	 * @param date
	 * @return
	 */
	public static String getMonthName(Date date){
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		String[] monthNames = { "一月", "二月", "三月", "四月", "五月", "六月", "七月","八月","九月","十月","十一月","十二月" };
		// Calendar.MONTH runs from 0 to 11 and indexes this array directly.
		return monthNames[now.get(Calendar.MONTH)];
	}

	/**
	 * reformat Date to a different date format
	 * 
	 * @param date
	 * @param pattern
	 * @return
	 * @throws ParseException
	 */
	public static Date reformatDate(Date date, String pattern)
			throws ParseException {
		// The round trip drops every field the pattern lacks. With "yyyy-MM-dd" the time is cut to
		// midnight in the default zone.
		String datetime = formatDate(date, pattern);
		return parseWithPattern(datetime, pattern);
	}

	/**
	 * format date as year-month-day hour:minute:second:millisecond, using the
	 * 12-hour clock field
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDateTime(Date date) {
		// Calendar.HOUR is the 12-hour field (0 to 11) and no AM/PM marker is written. Fields are
		// not padded, so 15:05:09.007 becomes "3:5:9:7".
		StringBuffer datetime = new StringBuffer();

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		datetime.append(cal.get(Calendar.YEAR));
		datetime.append("-");
		datetime.append(cal.get(Calendar.MONTH) + 1);
		datetime.append("-");
		datetime.append(cal.get(Calendar.DAY_OF_MONTH));
		datetime.append(" ");
		datetime.append(cal.get(Calendar.HOUR));
		datetime.append(":");
		datetime.append(cal.get(Calendar.MINUTE));
		datetime.append(":");
		datetime.append(cal.get(Calendar.SECOND));
		datetime.append(":");
		datetime.append(cal.get(Calendar.MILLISECOND));

		return datetime.toString();
	}

	/**
	 * format date by a specified pattern
	 * 
	 * @param date
	 * @param pattern
	 * @return
	 */
	public static String formatDate(Date date, String pattern) {
		// A new formatter on each call needs no locking. It uses the default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.format(date);
	}

	/**
	 * format date by a specified pattern in the given time zone
	 * 
	 * @param date
	 * @param pattern
	 * @param timeZone
	 * @return
	 */
	public static String formatDateInZone(Date date, String pattern,
			TimeZone timeZone) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		formatter.setTimeZone(timeZone);
		return formatter.format(date);
	}

	/**
	 * parse date string to Date object by a specified pattern
	 * 
	 * @param datetime
	 * @param pattern
	 * @return
	 * @throws ParseException
	 */
	public static Date parseWithPattern(String datetime, String pattern)
			throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.parse(datetime);
	}

	/**
	 * format date by a specified pattern and parse it back to a Date object
	 * 
	 * @param date
	 * @param pattern
	 * @return
	 * @throws ParseException
	 */
	public static Date reparseWithPattern(Date date, String pattern)
			throws ParseException {
		String datetime = formatDate(date, pattern);
		return parseWithPattern(datetime, pattern);
	}

	public static boolean isInFuture(Date date) {
		Date now = new Date();
		// Strictly after now; a date equal to now gives false.
		if (now.before(date)) {
			return true;
		}
		return false;
	}

	/**
	 * add days to date
	 * 
	 * @param date
	 * @param days
	 * @return
	 */
	public static Date addDays(Date date, int days) {
		GregorianCalendar now = new GregorianCalendar();
		now.setTime(date);
		now.add(GregorianCalendar.DATE, days);
		return now.getTime();
	}

	/**
	 * Counts from the current instant and keeps its time of day.
	 */
	public static Date daysFromNow(int days) {
		GregorianCalendar now = new GregorianCalendar();
		now.add(GregorianCalendar.DATE, days);
		return now.getTime();
	}

	/**
	 * add months to date
	 */
	public static Date addMonths(Date date, int months) {
		GregorianCalendar now = new GregorianCalendar();
		now.setTime(date);
		// A day that does not exist in the target month is clamped, so Jan 31 plus one month gives
		// Feb 28 or 29.
		now.add(GregorianCalendar.MONTH, months);
		return now.getTime();
	}

	/**
	 * True only when date is strictly earlier than now minus the amount. A negative amount moves
	 * the threshold into the future. The methods below follow the same rule.
	 */
	public static boolean isBeforeSecondsAgo(Date date, int seconds) {
		// get the present date
		GregorianCalendar now = new GregorianCalendar();
		now.setTime(new Date());

		// subtrack the specified seconds
		now.add(GregorianCalendar.SECOND, -seconds);

		if (date.before(now.getTime())) {
			return true;
		}
		return false;
	}

	public static boolean isBeforeMinutesAgo(Date date, int minutes) {
		// get the present date
		GregorianCalendar now = new GregorianCalendar();
		now.setTime(new Date());

		// subtrack the specified minutes
		now.add(GregorianCalendar.MINUTE, -minutes);

		if (date.before(now.getTime())) {
			return true;
		}
		return false;
	}

	public static boolean isBeforeHoursAgo(Date date, int hours) {
		// get the present date
		GregorianCalendar now = new GregorianCalendar();
		now.setTime(new Date());

		// subtrack the specified hours
		now.add(GregorianCalendar.HOUR, -hours);

		if (date.before(now.getTime())) {
			return true;
		}
		return false;
	}

	public static boolean isBeforeDaysAgo(Date date, int days) {
		// get the present date
		GregorianCalendar now = new GregorianCalendar();
		now.setTime(new Date());

		// subtrack the specified days
		now.add(GregorianCalendar.DATE, -days);

		if (date.before(now.getTime())) {
			return true;
		}
		return false;
	}

	public static boolean isBeforeMonthsAgo(Date date, int months) {
		// get the present date
		GregorianCalendar now = new GregorianCalendar();
		now.setTime(new Date());

		// subtrack the specified months
		now.add(GregorianCalendar.MONTH, -months);

		if (date.before(now.getTime())) {
			return true;
		}
		return false;
	}

	public static boolean isBeforeYearsAgo(Date date, int years) {
		// get the present date
		GregorianCalendar now = new GregorianCalendar();
		now.setTime(new Date());

		// subtrack the specified years
		now.add(GregorianCalendar.YEAR, -years);

		if (date.before(now.getTime())) {
			return true;
		}
		return false;
	}

	private DateUtil() {

	}
}
