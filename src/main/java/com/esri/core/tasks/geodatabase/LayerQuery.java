package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
 * Used to define layer query within {@link LayerQueries} for layers
 * 
 * 
 * <code>
 * LayerQuery result = LayerQuery.createReturnAll(0);
 * </code>
 */
public class LayerQuery {

	/*
	 * Description of how query is used
	 */
	private enum QueryOption {
		USE_FILTER("useFilter"), NONE("none"), ALL("all");

		private String _value;

		private QueryOption(String s) {
			_value = s;
		}

		public String getValue() {
			return _value;
		}

		@Override
		public String toString() {
			return _value;
		}

		/**
		 * Returns null for unrecognized text, which leaves the query option unset.
		 */
		public static QueryOption fromString(String value) {

			QueryOption qo = null;

			if ("useFilter".equals(value)) {
				qo = QueryOption.USE_FILTER;
			} else if ("none".equals(value)) {
				qo = QueryOption.NONE;
			} else if ("all".equals(value)) {
				qo = QueryOption.ALL;
			}

			return qo;
		}

	};

	private int _layerId;
	private String _where = "";
	private boolean _useGeometry;
	private boolean _includeRelated;
	private QueryOption _queryOption;

	private LayerQuery(int layerId, QueryOption queryOption, String where,
			boolean includeRelated, boolean useGeometry) {
		super();

		_layerId = layerId;
		_queryOption = queryOption;
		_where = where;
		_includeRelated = includeRelated;
		_useGeometry = useGeometry;
		_queryOption = queryOption;
	}

	/**
	 * Used only by fromJson. The query option stays null until a "queryOption" field is read, and
	 * _where keeps "" if no "where" field is present.
	 */
	private LayerQuery(int layerId) {
		super();

		_layerId = layerId;
	}

	/**
	 * Creates query for layer designed to select features by attribute and
	 * optional geometry
	 * 
	 * @param layerId
	 *            unique id of layer to be queried.
	 * @param where
	 *            attribute clause to select features
	 * @param useGeometry
	 *            "true" if additional geometry is used to select features
	 *            within the specified geometry
	 * @return layer query object
	 */
	public static LayerQuery createUsingFilter(int layerId, String where,
			boolean useGeometry) {
		// Filter queries never include related features.
		return new LayerQuery(layerId, QueryOption.USE_FILTER, where, false,
				useGeometry);
	}

	/**
	 * Creates query for layer designed to select related features of this layer
	 * 
	 * @param layerId
	 *            unique id of layer to query for related features
	 * @return layer query object
	 */
	public static LayerQuery createRelatedFeatures(int layerId) {

		// Shares NONE with createReturnNone and differs only in includeRelated being true.
		return new LayerQuery(layerId, QueryOption.NONE, "", true, false);
	}

	/**
	 * Creates query for layer designed to select all features
	 * 
	 * @param layerId
	 *            unique id of layer to be queried.
	 * @return layer query object
	 */
	public static LayerQuery createReturnAll(int layerId) {

		return new LayerQuery(layerId, QueryOption.ALL, "", false, false);
	}

	/**
	 * Creates query for layer designed to select NO features
	 * 
	 * @param layerId
	 *            unique id of layer to be queried.
	 * @return layer query object
	 */
	public static LayerQuery createReturnNone(int layerId) {

		return new LayerQuery(layerId, QueryOption.NONE, "", false, false);
	}

	/*
	 * Writes layer query in JSON
	 * 
	 * @param jsonGen JSON generator
	 */
	void toJson(JsonGenerator jsonGen) throws JsonGenerationException,
			IOException {

		// The key is the decimal layer id, for example "21" for layer 21, which is the form
		// LayerQueries.fromJson parses back with Integer.valueOf.
		jsonGen.writeFieldName(new Integer(_layerId).toString());
		jsonGen.writeStartObject();
		jsonGen.writeStringField("queryOption", _queryOption.getValue());

		// Only the fields that matter for the option are written. On a round trip, ALL keeps no
		// other field, NONE keeps only includeRelated, and USE_FILTER keeps useGeometry and where.
		switch (_queryOption) {
		case NONE:
			jsonGen.writeBooleanField("includeRelated",
					_includeRelated);
			break;
		case USE_FILTER:
			jsonGen.writeBooleanField("useGeometry", _useGeometry);
			jsonGen.writeStringField("where", _where);

			break;
		// ALL writes nothing beyond queryOption and falls through to the empty default.
		case ALL:
			// Nothing to do...
		default:
		}

		jsonGen.writeEndObject();
	}

	/*
	 * Fills in layer query from JSON elements.
	 * 
	 * @param layerId unique id of layer to be queried.
	 * 
	 * @param jp JSON parser
	 * 
	 * @return LayerQuery layer query
	 */
	public static LayerQuery fromJson(int layerId, JsonParser jp) throws Exception {

		if (!JsonUtils.isObjectStart(jp)) {
			return null;
		}

		LayerQuery layerQuery = new LayerQuery(layerId);

		for (; jp.nextToken() != JsonToken.END_OBJECT;) {

			String fieldName = jp.getCurrentName();
			jp.nextToken();

			if (fieldName.equals("queryOption")) {
				layerQuery._queryOption = QueryOption.fromString(jp.getText());
			} else if (fieldName.equals("includeRelated")) {
				layerQuery._includeRelated = jp.getBooleanValue();
			} else if (fieldName.equals("useGeometry")) {
				layerQuery._useGeometry = jp.getBooleanValue();
			} else if (fieldName.equals("where")) {
				layerQuery._where = jp.getText();
			} else {
				jp.skipChildren();
			}
		}

		return layerQuery;
	}

	/**
	 * @return hash code
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields that equals compares, which keeps equal queries at equal hash
		// codes. 1231 and 1237 are the Boolean.hashCode values for true and false.
		result = prime * result + (_includeRelated ? 1231 : 1237);
		result = prime * result + _layerId;
		result = prime * result + (_queryOption == null ? 0 : _queryOption.hashCode());
		result = prime * result + (_useGeometry ? 1231 : 1237);
		result = prime * result + (_where == null ? 0 : _where.hashCode());
		return result;
	}

	/**
	 * @param obj
	 *            object to compare with
	 * @return true if equals
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LayerQuery other = (LayerQuery) obj;
		if (_includeRelated != other._includeRelated) {
			return false;
		}
		if (_layerId != other._layerId) {
			return false;
		}
		// Enum constants are singletons, so comparing references is enough.
		if (_queryOption != other._queryOption) {
			return false;
		}
		if (_useGeometry != other._useGeometry) {
			return false;
		}
		if (_where == null) {
			if (other._where != null) {
				return false;
			}
		} else if (!_where.equals(other._where)) {
			return false;
		}
		return true;
	}
}
