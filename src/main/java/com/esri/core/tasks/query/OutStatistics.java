package com.esri.core.tasks.query;

import com.esri.core.internal.util.StringUtils;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

/**
 * Class to represent an OutStatistics parameter for a query
 * 
 * OutStatistics define the statistical operation that should be performed on a
 * field.
 * 
 */
public class OutStatistics {

	/**
	 * Each constant is sent lowercased as the statisticType value, e.g. STDDEV becomes "stddev",
	 * so renaming a constant changes what the server receives.
	 */
	public static enum Type {
		COUNT, SUM, MIN, MAX, AVG, STDDEV, VAR
	}

	Type type;
	String onStatisticField;
	String outStatisticFieldName;

	/**
	 * Create an OutStatistics instance.
	 * 
	 * @param type
	 *            The type of OutStatistics represented by this instance.
	 * @param onStatisticField
	 *            The field which the the OutStatistic instance is performed on
	 * @param outStatisticFieldName
	 *            The name which the results of the statistic operation are
	 *            assigned in the returned results.
	 */
	public OutStatistics(Type type, String onStatisticField,
			String outStatisticFieldName) {
		this.type = type;
		this.onStatisticField = onStatisticField;
		this.outStatisticFieldName = outStatisticFieldName;
	}

	/**
	 * Returns the type of the instance.
	 * 
	 * @return The operation to be performed.
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Sets the type of the instance.
	 * 
	 * @param type
	 *            The operation to be performed.
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Gets the field on which the operation will be performed.
	 * 
	 * @return String representation of the fieldname on which the operation
	 *         will be performed.
	 */
	public String getOnStatisticField() {
		return onStatisticField;
	}

	/**
	 * Sets the field on which the operation will be performed.
	 * 
	 * @param onStatisticField
	 *            String representation of the fieldname on which the operation
	 *            will be performed.
	 */
	public void setOnStatisticField(String onStatisticField) {
		this.onStatisticField = onStatisticField;
	}

	/**
	 * Gets the String representation of the fieldname used to return the output
	 * of the OutStatistic instance.
	 * 
	 * @return The field name in which the output from the OutStatistic job will
	 *         be stored.
	 */
	public String getOutStatisticFieldName() {
		return outStatisticFieldName;
	}

	/**
	 * Sets the String representation of the fieldname used to return the output
	 * of the OutStatistic instance.
	 * 
	 * @param outStatisticFieldName
	 *            The field name in which the output from the OutStatistic job
	 *            will be stored.
	 */
	public void setOutStatisticFieldName(String outStatisticFieldName) {
		this.outStatisticFieldName = outStatisticFieldName;
	}

	/**
	 * True only when all three parts are unset: type null and both field names null or empty. Any
	 * single non-empty part makes the instance non-empty.
	 */
	public boolean isEmpty() {
		if (type == null && StringUtils.isEmpty(onStatisticField)
				&& StringUtils.isEmpty(outStatisticFieldName))
			return true;
		return false;
	}

	public String toJson() {
		// An all-empty instance has no JSON form, so callers get null rather than "{}".
		if (isEmpty()) {
			return null;
		}

		StringWriter res = new StringWriter();
		JsonGenerator generator = null;
		try {
			generator = JsonUtils.createGenerator(res);
			generator.writeStartObject();

			// Unset parts are left out of the object, so a partial instance still writes an
			// object, just with fewer keys.
			if (type != null)
				generator.writeStringField("statisticType", type.toString()
						.toLowerCase());
			if (!StringUtils.isEmpty(onStatisticField))
				generator.writeStringField("onStatisticField", onStatisticField);
			if (!StringUtils.isEmpty(outStatisticFieldName))
				generator.writeStringField("outStatisticFieldName",
						outStatisticFieldName);
			generator.writeEndObject();

			generator.close();
		} catch (JsonGenerationException e) {
			// Generation errors are printed and not rethrown; the returned text is whatever was
			// written before the failure.
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return res.toString();

	}

	/**
	 * Uses the same three fields as equals, so equal instances hash alike; a null field counts as
	 * 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((onStatisticField == null) ? 0 : onStatisticField.hashCode());
		result = prime
				* result
				+ ((outStatisticFieldName == null) ? 0 : outStatisticFieldName
						.hashCode());

		result = prime * result + ((type == null) ? 0 : type.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OutStatistics other = (OutStatistics) obj;
		if (onStatisticField == null) {
			if (other.onStatisticField != null)
				return false;
		} else if (!onStatisticField.equals(other.onStatisticField))
			return false;
		if (outStatisticFieldName == null) {
			if (other.outStatisticFieldName != null)
				return false;
		} else if (!outStatisticFieldName.equals(other.outStatisticFieldName))
			return false;
		// Enum constants are singletons, so an identity comparison is enough here, including when
		// both are null.
		if (type != other.type)
			return false;

		return true;
	}

}
