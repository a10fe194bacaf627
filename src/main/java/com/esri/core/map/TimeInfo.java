/*
 * Holds the time settings read from one JSON object: the names of the start, end and track-id
 * fields, a time extent, a time reference, an interval with its units, and export options. There
 * are no setters, so fromJson is the only place these fields are filled; it walks the object's
 * keys and hands nested values to TimeReference, TimeOptions and JsonUtils. equals and hashCode
 * cover every field, so two instances parsed from the same content compare equal.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TimeInfo {
	private String startTimeField;
	private String endTimeField;
	private String trackIdField;
	private TimeExtent timeExtent;
	private TimeReference timeReference;
	/**
	 * Stays 0 when the key is absent or its value is null.
	 */
	private int timeInterval;
	/**
	 * Starts as Unknown rather than null, and keeps that value when the JSON has no
	 * timeIntervalUnits key or gives it as null.
	 */
	private TimeOptions.Units timeIntervalUnits = TimeOptions.Units.Unknown;
	private TimeOptions exportOptions;

	public TimeInfo() {}

	public String getStartTimeField() {
		return startTimeField;
	}

	public String getEndTimeField() {
		return endTimeField;
	}

	public String getTrackIdField() {
		return trackIdField;
	}

	public TimeExtent getTimeExtent() {
		return timeExtent;
	}

	public TimeReference getTimeReference() {
		return timeReference;
	}

	public int getTimeInterval() {
		return timeInterval;
	}

	public TimeOptions.Units getTimeIntervalUnits() {
		return timeIntervalUnits;
	}

	public TimeOptions getExportOptions() {
		return exportOptions;
	}

	/**
	 * The parser must sit on the object's START_OBJECT token; otherwise null is returned and no
	 * token is consumed. After a normal return the parser sits on the matching END_OBJECT.
	 */
	public static TimeInfo fromJson(JsonParser parser) throws JsonParseException, IOException {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		TimeInfo info = new TimeInfo();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();

			// Moves from the key to its value, which every branch below reads from the current
			// token.
			parser.nextToken();
			if ("startTimeField".equals(name)) {
				// A JSON null leaves the field null instead of storing the text of the null token.
				if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
					continue;
				info.startTimeField = parser.getText();
			} else if ("endTimeField".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
					continue;
				info.endTimeField = parser.getText();
			} else if ("trackIdField".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
					continue;
				info.trackIdField = parser.getText();
			}
			else if ("timeExtent".equals(name)) {
				// Expects an array of two epoch millisecond values, for example [1000, 5000],
				// which gives an extent from 1000 ms to 5000 ms. If readLongArray returns null or
				// an array whose length is not 2, timeExtent stays null.
				long[] times = JsonUtils.readLongArray(parser);
				if ((times != null) && (times.length == 2)) {
					// New calendars use the default time zone, but setTimeInMillis fixes the
					// instant, so the zone affects only field values such as the hour.
					java.util.Calendar startTime = new GregorianCalendar();
					java.util.Calendar endTime = new GregorianCalendar();
					startTime.setTimeInMillis(times[0]);
					endTime.setTimeInMillis(times[1]);
					info.timeExtent = new TimeExtent(startTime, endTime);
				}
			} else if ("timeReference".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
					continue;
				info.timeReference = TimeReference.fromJson(parser);
			} else if ("timeInterval".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
					continue;
				info.timeInterval = parser.getIntValue();
			} else if ("timeIntervalUnits".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
					continue;
				info.timeIntervalUnits = TimeOptions.Units.fromString(parser.getText());
			} else if ("exportOptions".equals(name)) {
				info.exportOptions = TimeOptions.fromJson(parser);
			} else {
				// For an unknown key whose value is an object or array, skipChildren moves past
				// all of it, so the loop resumes at the next key. A scalar value is already
				// consumed.
				parser.skipChildren();
			}
		}

		return info;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeInfo other = (TimeInfo) obj;
		if (startTimeField == null) {
			if (other.startTimeField != null)
				return false;
		} else if (!startTimeField.equals(other.startTimeField))
			return false;
		if (endTimeField == null) {
			if (other.endTimeField != null)
				return false;
		} else if (!endTimeField.equals(other.endTimeField))
			return false;
		if (trackIdField == null) {
			if (other.trackIdField != null)
				return false;
		} else if (!trackIdField.equals(other.trackIdField))
			return false;
		if (timeExtent == null) {
			if (other.timeExtent != null)
				return false;
		} else if (!timeExtent.equals(other.timeExtent))
			return false;
		if (timeReference == null) {
			if (other.timeReference != null)
				return false;
		} else if (!timeReference.equals(other.timeReference))
			return false;
		if (timeInterval != other.timeInterval)
			return false;
		if (!timeIntervalUnits.equals(other.timeIntervalUnits))
			return false;
		if (exportOptions == null) {
			if (other.exportOptions != null)
				return false;
		} else if (!exportOptions.equals(other.exportOptions))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((startTimeField == null) ? 0 : startTimeField.hashCode());
		result = prime * result + ((endTimeField == null) ? 0 : endTimeField.hashCode());
		result = prime * result + ((trackIdField == null) ? 0 : trackIdField.hashCode());
		result = prime * result + ((timeExtent == null) ? 0 : timeExtent.hashCode());
		result = prime * result + ((timeReference == null) ? 0 : timeReference.hashCode());
		// The int is added directly, so an interval of 0 and an absent interval hash alike.
		result = prime * result + timeInterval;
		result = prime * result + ((timeIntervalUnits == null) ? 0 : timeIntervalUnits.hashCode());
		result = prime * result + ((exportOptions == null) ? 0 : exportOptions.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "TimeInfo [startTimeField=" + startTimeField + ", endTimeField=" + endTimeField + ", trackIdField="
				+ trackIdField + ", timeExtent=" + timeExtent + ", timeReference=" + timeReference + ", timeInterval="
				+ timeInterval + ", timeIntervalUnits=" + timeIntervalUnits + ", exportOptions=" + exportOptions + "]";
	}
}
