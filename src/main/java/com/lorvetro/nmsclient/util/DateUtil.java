package com.lorvetro.nmsclient.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 *
 *
 * @Title: DateUtil.java
 */
public class DateUtil {
	static Logger logger = Logger.getLogger(DateUtil.class);

	/**
	 * These shared formats are static instances of SimpleDateFormat, which is not thread-safe, so
	 * concurrent callers share one parser state.
	 */
	public static final SimpleDateFormat YYYY_MM_DD_HH24_MM_SS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat YYYYMMDDHH24MMSS = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final SimpleDateFormat YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");

	/**
	 *
	 * @Title: getCurrentDate
	 * @Description: 获取当前时间
	 */
	public static String getCurrentDate(SimpleDateFormat sf) {
		if (sf == null) {
			sf = YYYY_MM_DD;
		}
		return sf.format(new Date());
	}

	/**
	 *
	 * @Title: getStingDate
	 * @Description: 按照指定格式转化时间
	 * @param sf
	 * @param date
	 */
	public static String getStingDate(SimpleDateFormat sf, Date date) {
		// A null date means now, and a null format means yyyy-MM-dd.
		if (date == null) {
			date = new Date();
		}
		if (sf == null) {
			sf = YYYY_MM_DD;
		}
		return sf.format(date);
	}

	/**
	 *
	 * @Title: getDaysFromBeginToEnd
	 * @Description: 获取起始时间到结束时间的天数差
	 * @param begin
	 *            起始时间
	 * @param end
	 *            结束时间
	 */
	public static long getDaysFromBeginToEnd(SimpleDateFormat dateFormat, String begin, String end) {
		Date beginD = null;
		Date endD = null;
		long days = 0;
		try {
			// A null or empty string means now. A parse failure is logged and gives 0, the same
			// result as equal times.
			if (begin != null && !"".equals(begin)) {
				beginD = dateFormat.parse(begin);
			} else {
				beginD = new Date();
			}
			if (end != null && !"".equals(end)) {
				endD = dateFormat.parse(end);
			} else {
				endD = new Date();
			}
			days = getDaysFromBeginToEnd(beginD, endD);
		} catch (ParseException e) {
			logger.error(Utils.printExceptionStack(e));
		}
		return days;
	}

	/**
	 *
	 * @Title: getDaysFromBeginToEnd
	 * @Description: 获取起始时间到结束时间的天数差
	 * @param begin
	 *            起始时间
	 * @param end
	 *            结束时间
	 */
	public static long getDaysFromBeginToEnd(Date begin, Date end) {
		long days = 0;
		// If either date is null the result is 0, the same as equal dates.
		if (begin != null && end != null) {
			days = getDaysFromBeginToEnd(begin.getTime(), end.getTime());
		}
		return days;
	}

	/**
	 *
	 * @Title: getDaysFromBeginToEnd
	 * @Description: 获取起始时间到截至时间的天数差
	 * @param begin
	 *            起始时间
	 * @param end
	 *            结束时间
	 */
	public static long getDaysFromBeginToEnd(long begin, long end) {
		// Integer division truncates toward zero. For example, 47 hours (169200000 ms) gives 1
		// day, and a negative span of -47 hours gives -1.
		return (end - begin) / 86400000L;
	}

	/**
	 *
	 * @Title: getMinutesFromBeginToEnd
	 * @Description: 获取起始时间到结束时间的分钟差
	 * @param begin
	 *            起始时间
	 * @param end
	 *            结束时间
	 */
	public static long getMinutesFromBeginToEnd(SimpleDateFormat dateFormat, String begin, String end) {
		Date beginD = null;
		Date endD = null;
		long days = 0;
		try {
			if (begin != null && !"".equals(begin)) {
				beginD = dateFormat.parse(begin);
			} else {
				beginD = new Date();
			}
			if (end != null && !"".equals(end)) {
				endD = dateFormat.parse(end);
			} else {
				endD = new Date();
			}
			days = getMinutesFromBeginToEnd(beginD, endD);
		} catch (ParseException e) {
			logger.error(Utils.printExceptionStack(e));
		}
		return days;
	}

	/**
	 *
	 * @Title: getMinutesFromBeginToEnd
	 * @Description: 获取起始时间到结束时间的分钟差
	 * @param begin
	 *            起始时间
	 * @param end
	 *            结束时间
	 */
	public static long getMinutesFromBeginToEnd(Date begin, Date end) {
		long days = 0;
		if (begin != null && end != null) {
			days = getMinutesFromBeginToEnd(begin.getTime(), end.getTime());
		}
		return days;
	}

	/**
	 *
	 * @Title: getMinutesFromBeginToEnd
	 * @Description: 获取起始时间到截至时间的分钟差
	 * @param begin
	 *            起始时间
	 * @param end
	 *            结束时间
	 */
	public static long getMinutesFromBeginToEnd(long begin, long end) {
		// Partial minutes are dropped. For example, 119999 ms gives 1.
		return (end - begin) / 60000L;
	}
}
