/*
 * Holds one match returned by a find operation and builds it from a streaming Jackson parser.
 * fromJson walks the keys of a single JSON object and copies scalar values into the private
 * fields. It hands the attributes and geometry values to JsonUtils helpers. Once built, the object
 * is only read through its getters.
 */
package com.esri.core.tasks.ags.find;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FindResult {

    private int _layerId;
    private String _layerName;
    private String _displayFieldName;
    private String _foundFieldName;
    private String _value;
    /**
     * Stays null when the response has no attributes key; a fresh HashMap is created only when
     * that key is seen.
     */
    private Map<String, Object> _attributes;
    private Geometry.Type _geometryType;
    private Geometry _geometry;

    public int getLayerId() {
        return _layerId;
    }

    public String getLayerName() {
        return _layerName;
    }

    public String getDisplayFieldName() {
        return _displayFieldName;
    }

    public String getFoundFieldName() {
        return _foundFieldName;
    }

    public String getValue() {
        return _value;
    }

    public Map<String, Object> getAttributes() {
        return _attributes;
    }

    public Geometry.Type getGeometryType() {
        return _geometryType;
    }

    public Geometry getGeometry() {
        return _geometry;
    }

    /**
     * Expects the parser to be on the object's opening brace and returns null otherwise rather
     * than throwing. Each loop pass advances first to a field name and then to its value, so after
     * every branch the parser must rest on the last token of that value; the next nextToken call
     * then reaches the following key or the closing brace. Unrecognised keys are skipped whole
     * with skipChildren.
     */
    public static FindResult fromJson(JsonParser parser) throws Exception {
        if (!JsonUtils.isObjectStart(parser))
            return null;

        FindResult result = new FindResult();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken(); // value, or START_OBJECT, START_ARRAY

            if ("layerId".equals(fieldName)) {
                // A response without layerId leaves the int default of 0.
                result._layerId = parser.getIntValue();
            } else if ("layerName".equals(fieldName)) {
                result._layerName = parser.getText();
            } else if ("displayFieldName".equals(fieldName)) {
                result._displayFieldName = parser.getText();
            } else if ("foundFieldName".equals(fieldName)) {
                result._foundFieldName = parser.getText();
            } else if ("value".equals(fieldName)) {
                result._value = parser.getText();
            } else if ("attributes".equals(fieldName)) {
                result._attributes = new HashMap<String, Object>();
                JsonUtils.readAttributes(parser, result._attributes);
            } else if ("geometryType".equals(fieldName)) {
                result._geometryType = JsonUtils.geometryTypeFromString(parser.getText());
            } else if ("geometry".equals(fieldName)) {
                result._geometry = JsonUtils.parseGeometry(parser);
            } else
                parser.skipChildren();
        }
        return result;
    }

    @Override
    public String toString() {
        return "FindResult [_layerId=" + _layerId + ", _layerName=" + _layerName + ", _displayFieldName=" + _displayFieldName + ", _foundFieldName=" + _foundFieldName
            + ", _value=" + _value + ", _attributes=" + _attributes + ", _geometryType=" + _geometryType
            + ", _geometry=" + _geometry + "]";
    }
    
}
