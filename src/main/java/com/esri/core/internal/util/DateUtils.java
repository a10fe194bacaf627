package com.esri.core.internal.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * The epoch milliseconds of a date attribute (a Calendar, a Date or a number of milliseconds);
	 * Long.MIN_VALUE when the value holds no date.
	 */
	public static long toMillis(Object value) {
		if (value instanceof Calendar)
			return ((Calendar) value).getTimeInMillis();
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof Number)
			return ((Number) value).longValue();
		return Long.MIN_VALUE;
	}
}
