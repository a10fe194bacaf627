/*
 * Holds a layer's time zone and daylight-saving flag, read from JSON by fromJson and compared by
 * value. fromJson expects the parser on the object's START_OBJECT. It walks the fields to the
 * matching END_OBJECT and skips any other field together with its nested content.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The time zone of a layer's time values, and whether they follow daylight saving.
 */
public class TimeReference {

	private String timeZone;
	private boolean respectsDaylightSaving;

	public String getTimeZone() {
		return timeZone;
	}

	public boolean isRespectsDaylightSaving() {
		return respectsDaylightSaving;
	}

	/** Reads {"timeZone", "respectsDaylightSaving"} at the parser; null for anything else. */
	public static TimeReference fromJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		TimeReference reference = new TimeReference();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			// A JSON null leaves timeZone null and respectsDaylightSaving false, which is the same
			// as a missing field.
			if ("timeZone".equals(name))
				reference.timeZone = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
			else if ("respectsDaylightSaving".equals(name))
				reference.respectsDaylightSaving = parser.getCurrentToken() != JsonToken.VALUE_NULL && parser.getBooleanValue();
			else
				parser.skipChildren();
		}
		return reference;
	}

	@Override
	public int hashCode() {
		// Both fields that equals compares feed the hash, so equal objects give equal hashes; for
		// example, a null zone with daylight saving gives 0 * 2 + 1 = 1.
		return (timeZone == null ? 0 : timeZone.hashCode()) * 2 + (respectsDaylightSaving ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeReference))
			return false;
		TimeReference other = (TimeReference) obj;
		return respectsDaylightSaving == other.respectsDaylightSaving
				&& (timeZone == null ? other.timeZone == null : timeZone.equals(other.timeZone));
	}

	@Override
	public String toString() {
		return "TimeReference [timeZone=" + timeZone + ", respectsDaylightSaving=" + respectsDaylightSaving + "]";
	}
}
