/*
 * Converts between Date, unix time in seconds as a double, and ISO 8601 text in UTC, and also
 * gives a localized display string. Formatters are created per call.
 */
package com.zenvitec.cm;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日時のユーティリティ。
 * unixtime は 1970-01-01 UTC からの秒数 (小数部はミリ秒)。
 */
public class TimeUtils {
	private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	// isoStringToDate が受け付ける形式 (タイムゾーンなしは UTC とみなす)
	private static final String[] ISO_PARSE_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
	};

	public static double currentUnixTimestamp() {
		return date2unixtime(new Date());
	}

	public static double date2unixtime(Date date) {
		return date.getTime() / 1000.0;
	}

	public static Date unixtime2datetime(double unixtime) {
		// Rounds to the nearest millisecond, so 1.5 gives 1500 ms.
		return new Date(Math.round(unixtime * 1000.0));
	}

	/** UTC の ISO 8601 文字列 (例 2014-05-01T09:30:00Z) */
	public static String dateToISOString(Date date) {
		// A new SimpleDateFormat is created on each call because instances are not thread-safe;
		// milliseconds are dropped from the output.
		SimpleDateFormat sdf = new SimpleDateFormat(ISO_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	/** ISO 8601 文字列を日時にする。読めなければ null */
	public static Date isoStringToDate(String str) {
		if (str == null) {
			return null;
		}
		// The first format that parses wins. DateFormat.parse ignores trailing text, so the longer
		// and zoned patterns come first; otherwise "yyyy-MM-dd" would accept a full timestamp and
		// drop its time.
		for (String format : ISO_PARSE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Non-lenient parsing rejects out-of-range fields such as month 13.
			sdf.setLenient(false);
			try {
				return sdf.parse(str);
			} catch (ParseException e) {
				// 次の形式を試す
			}
		}
		CmLog.warn("TimeUtils.isoStringToDate: unknown format %s", str);
		return null;
	}

	/** 端末のロケールとタイムゾーンでの日時表示 */
	public static String getDateTimeText(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}
}
