/*
 * Date helpers built on millisecond arithmetic and java.text formatting. The one-argument format
 * and parse share one yyyy-MM-dd HH:mm:ss formatter, while custom patterns get a new formatter per
 * call. Other members build dates from calendar fields, shift dates by a gap, count calendar days
 * in the default time zone and test leap years.
 */
package cn.jallara.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
	/**
	 * SimpleDateFormat holds mutable state, so every use of this shared instance locks on it.
	 */
	private static DateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static final long SECOND		=		1000;			//1秒
	public static final long MINUTES	=		60 * SECOND;	//1分钟
	public static final long HOUR		=		60 * MINUTES;	//1小时
	public static final long DAY		=		24 * HOUR;		//1天
	
	public static String format(Date date) {
		synchronized(formatDateTime) {
			return formatDateTime.format(date);
		}
	}

    public static String format(Date date, String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        return f.format(date);
    }
	
	/**
	 * Any failure, null input included, returns null instead of throwing.
	 */
	public static Date parse(String datetime) {
		synchronized(formatDateTime) {
			try {
				return formatDateTime.parse(datetime);
			} catch (Exception e) {
				return null;
			}
		}
	}

    public static Date parse(String datetime,String parse) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(parse);
            return format.parse(datetime);
        } catch (Exception e) {
            return null;
        }
    }

	
	/**
	 * month is 1-based and converted to Calendar's 0-based field. Milliseconds are cleared because
	 * Calendar.getInstance starts from the current instant. Because the calendar is lenient, an
	 * out-of-range day such as 32 rolls into the next month.
	 */
	public static Date getDate(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
	
	public static Date getDate(int year, int month, int day) {
		return getDate(year, month, day, 0, 0, 0);
	}

	public static Date getNewDate(Date date,long gap) {
		return new Date(date.getTime()+gap);
	}
	
	public static Date getNextDate(Date now, long gap) {
		return getNewDate(now,gap);
	}
	
	public static Date getLastDate(Date now, long gap) {
		return getNewDate(now,gap*-1);
	}
	
	public static int getDayPeriod(Date start, Date end) {
		long startTime = start.getTime();
		long endTime = end.getTime();
		return getDayPeriod(startTime, endTime);
	}
	
	/**
	 * Adds the zone's raw offset, which leaves out daylight saving, so that dividing by DAY counts
	 * local midnights crossed. With an offset of +8 hours, local 23:00 and 01:00 the next day give
	 * 1. The result is negative when end precedes start.
	 */
	public static int getDayPeriod(long start, long end) {
		int offset = TimeZone.getDefault().getRawOffset();
		start += offset;
		end += offset;
		long period = end / DAY - start / DAY;
		return (int)period;
	}	
	
	public static boolean isLeapYear(int year) {
		if (year % 400 == 0) {
			return true;
		}
		if (year % 100 == 0) {
			return false;
		}
		if (year % 4 == 0) {
			return true;
		}
		return false;
	}
}
