/*
 * Static helpers that test strings for null or empty and copy an Integer collection into an int
 * array.
 */
package com.esri.core.internal.util;

import java.util.Collection;

public final class StringUtils {

	private StringUtils() {
	}

	/** True for null and for "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static int[] toIntArray(Collection<Integer> values) {
		int[] result = new int[values.size()];
		int i = 0;
		// Fills the array in the collection's iteration order; a null element throws on unboxing.
		for (Integer value : values)
			result[i++] = value.intValue();
		return result;
	}
}
