/*
 * Abstract base for geoprocessing parameters. It holds a name and a data-type string and builds
 * the form fields for a request. generateRequestParams puts paramName, dataType and then the
 * subclass's generateValueParams output into an insertion-ordered map. createFromJson reads a
 * parameter object whose fields may come in any order: dataType picks the subclass, and value is
 * parsed at once or cached until the type is known.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * GPParameter is the base class for the REST API GP Parameters.
 * 
 */
public abstract class GPParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Subclass constructors store one of these in dataType, and createFromJson matches them to
	 * choose a subclass.
	 */
	protected static final String DATATYPE_GPBOOLEAN = "GPBoolean";
	protected static final String DATATYPE_GPDOUBLE = "GPDouble";
	protected static final String DATATYPE_GPLONG = "GPLong";
	protected static final String DATATYPE_GPSTRING = "GPString";
	protected static final String DATATYPE_GPDATE = "GPDate";
	protected static final String DATATYPE_GPLINEARUNIT = "GPLinearUnit";
	protected static final String DATATYPE_GPDATAFILE = "GPDataFile";
	protected static final String DATATYPE_GPRASTERDATA = "GPRasterData";
	protected static final String DATATYPE_GPRECORDSET = "GPRecordSet";
	protected static final String DATATYPE_GPRASTERDATALAYER = "GPRasterDataLayer";
	protected static final String DATATYPE_GPFEATURERECORDSETLAYER = "GPFeatureRecordSetLayer";
	protected static final String DATATYPE_GPMULTIVALUE = "GPMultiValue";

	// JSON
	private static final String PARAM_NAME = "paramName";
	private static final String DATA_TYPE = "dataType";

	private static final String VALUE = "value";

	private String paramName;
	protected String dataType;

	@JsonIgnore
	public String getDataType() {
		return dataType;
	}

	@JsonIgnore
	public String getParamName() {
		return paramName;
	}

	@JsonIgnore
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public abstract void fromJson(JsonParser jsonParser) throws Exception;

	public abstract String generateValueParams() throws Exception;

	public Map<String, String> generateRequestParams() {
		// LinkedHashMap keeps the paramName, dataType, value order. Declaring it as HashMap lets
		// subclasses cast the returned map.
		HashMap<String, String> postParameters = new LinkedHashMap<String, String>(); // keep
		// order
		postParameters.put(PARAM_NAME, this.paramName);
		postParameters.put(DATA_TYPE, this.dataType);
		try {
			// If generateValueParams throws, the trace is printed and the map is returned without
			// a value entry.
			postParameters.put(VALUE, generateValueParams());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return postParameters;
	}

	/**
	 * Static method to generate a particular GPParameter object. The use of
	 * this method is mainly encountered when dealing with a list of GPParameter
	 * objects.
	 * 
	 * @param jsonParser
	 *            The JsonParser to read data from to
	 *            create a new {@link GPParameter} object.
	 * @return GPParameter
	 * @throws Exception
	 */
	public static GPParameter createFromJson(JsonParser jsonParser)
			throws Exception {
		GPParameter param = null;
		JsonNode memValue = null;
		// Placeholder used when dataType comes before paramName; a later paramName field renames
		// the instance. For example, {"dataType":"GPLong","paramName":"x"} creates
		// GPLong("#temp#"), which is then renamed to x.
		String paramName = "#temp#";

		if (!JsonUtils.isObjectStart(jsonParser) ) {
			throw new EsriServiceException(
					"Unable to parse the Response for this GPParameter.");
		}

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();

			// move from field name to field value
			jsonParser.nextToken();

			if (PARAM_NAME.equals(fieldName)) {
				if (param == null)
					paramName = jsonParser.getText();
				else
					param.paramName = jsonParser.getText();
			} else if (DATA_TYPE.equals(fieldName)) {
				// A type with no branch here, such as GPMultiValue, leaves param as it was.
				if (DATATYPE_GPLONG.equals(jsonParser.getText()))
					param = new GPLong(paramName);
				else if (DATATYPE_GPBOOLEAN.equals(jsonParser.getText()))
					param = new GPBoolean(paramName);
				else if (DATATYPE_GPDOUBLE.equals(jsonParser.getText()))
					param = new GPDouble(paramName);
				else if (DATATYPE_GPSTRING.equals(jsonParser.getText()))
					param = new GPString(paramName);
				else if (DATATYPE_GPDATAFILE.equals(jsonParser.getText()))
					param = new GPDataFile(paramName);
				else if (DATATYPE_GPDATE.equals(jsonParser.getText()))
					param = new GPDate(paramName);
				else if (DATATYPE_GPFEATURERECORDSETLAYER.equals(jsonParser
						.getText()))
					param = new GPFeatureRecordSetLayer(paramName);
				else if (DATATYPE_GPLINEARUNIT.equals(jsonParser.getText()))
					param = new GPLinearUnit(paramName);
				else if (DATATYPE_GPRASTERDATA.equals(jsonParser.getText()))
					param = new GPRasterData(paramName);
				else if (DATATYPE_GPRASTERDATALAYER.equals(jsonParser.getText()))
					param = new GPRasterDataLayer(paramName);
				else if (DATATYPE_GPRECORDSET.equals(jsonParser.getText()))
					param = new GPRecordSet(paramName);

				// check if a previous value was cached
				if (memValue != null) {
					// A cached null value, or a type that built no parameter, makes the result
					// null.
					if (memValue.isNull() || param == null)
						param = null;
					else
						param.fromJson(memValue.traverse());
					memValue = null;
				}

			} else if (VALUE.equals(fieldName)) {
				if (param == null) {
					// A value that arrives before dataType is kept as a tree and replayed through
					// traverse once a subclass exists.
					memValue = JsonUtils.readTree(jsonParser);
				} else {
					// Use the current GPParameter
					if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
						// A JSON null value drops the parameter, even though its name and type
						// were already read.
						param = null;
					} else {
						param.fromJson(jsonParser);
					}
				}

			} else {
				jsonParser.skipChildren();
			}
		}

		// Null if no recognized dataType appeared or the value was null. If no value field
		// appeared, the subclass keeps its default fields.
		return param;
	}

}
