package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * How a layer of a map service uses time when it is drawn: whether it does, whether data is
 * cumulative from the start, and an offset applied to the time extent.
 */
public class TimeOptions {

	/** Time units; the JSON names are "esriTimeUnits" followed by the constant's name. */
	public enum Units {
		Unknown, Milliseconds, Seconds, Minutes, Hours, Days, Weeks, Months, Years, Decades, Centuries;

		private static final String PREFIX = "esriTimeUnits";

		/** The unit of a JSON name such as "esriTimeUnitsDays"; Unknown for anything else. */
		public static Units fromString(String value) {
			for (Units unit : values()) {
				if ((PREFIX + unit.name()).equals(value))
					return unit;
			}
			return Unknown;
		}

		public String getValue() {
			return PREFIX + name();
		}
	}

	private boolean useTime = true;
	private boolean timeDataCumulative;
	private int timeOffset;
	private Units timeOffsetUnits = Units.Unknown;

	public void setUseTime(boolean useTime) {
		this.useTime = useTime;
	}

	public void setTimeDataCumulative(boolean timeDataCumulative) {
		this.timeDataCumulative = timeDataCumulative;
	}

	public void setTimeOffset(int timeOffset, Units units) {
		this.timeOffset = timeOffset;
		this.timeOffsetUnits = units;
	}

	/** Reads the options with the parser on their START_OBJECT; null for anything else. */
	public static TimeOptions fromJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		TimeOptions options = new TimeOptions();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
				continue;
			if ("useTime".equals(name))
				options.useTime = parser.getBooleanValue();
			else if ("timeDataCumulative".equals(name))
				options.timeDataCumulative = parser.getBooleanValue();
			else if ("timeOffset".equals(name))
				options.timeOffset = parser.getIntValue();
			else if ("timeOffsetUnits".equals(name))
				options.timeOffsetUnits = Units.fromString(parser.getText());
			else
				parser.skipChildren();
		}
		return options;
	}

	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		g.writeBooleanField("useTime", useTime);
		g.writeBooleanField("timeDataCumulative", timeDataCumulative);
		if (timeOffsetUnits != Units.Unknown) {
			g.writeNumberField("timeOffset", timeOffset);
			g.writeStringField("timeOffsetUnits", timeOffsetUnits.getValue());
		}
		g.writeEndObject();
		g.close();
		return writer.toString();
	}

	@Override
	public int hashCode() {
		return ((useTime ? 1 : 0) * 2 + (timeDataCumulative ? 1 : 0)) * 31 * 31 + timeOffset * 31
				+ timeOffsetUnits.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeOptions))
			return false;
		TimeOptions other = (TimeOptions) obj;
		return useTime == other.useTime && timeDataCumulative == other.timeDataCumulative
				&& timeOffset == other.timeOffset && timeOffsetUnits == other.timeOffsetUnits;
	}
}
