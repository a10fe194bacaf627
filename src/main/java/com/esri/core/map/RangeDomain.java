package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A domain that allows the values from a minimum to a maximum, both included.
 */
public class RangeDomain extends Domain {

	private static final long serialVersionUID = 1L;

	private final double minValue;
	private final double maxValue;

	public RangeDomain(String name, double minValue, double maxValue) {
		this.domainName = name;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	/** Reads the "range" array, [min, max], with the parser on its START_ARRAY. */
	public static RangeDomain fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
			parser.skipChildren();
			return null;
		}
		double[] bounds = new double[2];
		int i = 0;
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			if (i < 2)
				bounds[i] = parser.getDoubleValue();
			i++;
		}
		return new RangeDomain(null, bounds[0], bounds[1]);
	}

	@Override
	public String toString() {
		return "RangeDomain [domainName=" + domainName + ", minValue=" + minValue + ", maxValue=" + maxValue + "]";
	}
}
