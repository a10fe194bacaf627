/*
 * Holds network facts parsed from a JSON network description: the network name, cost and
 * restriction attributes, directions languages and styles, and the default impedance, accumulate
 * and directions time attributes. fromJson walks the parser token by token and fills a new
 * instance. Attribute parameter values are gathered into a lookup that gives default values to
 * attribute parameters as those are read, so the order of keys in the stream matters. The
 * package-private fields are also written and read by the route tasks: the local task replaces the
 * language and style lists, and the online task reads the defaults to build its attribute helper.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Used to access some readonly properties of a Network such as list of cost,
 * restriction, default parameters…etc.
 */
public class NetworkDescription {

    private String mNetworkName;

    /**
     * The getters return these lists directly, so callers see and can change the same list
     * objects.
     */
    private List<CostAttribute> mCostAttributes = new ArrayList<CostAttribute>();
    private List<RestrictionAttribute> mRestrictionAttributes = new ArrayList<RestrictionAttribute>();
    /**
     * Package-private so a route task can replace these lists after parsing.
     */
    List<String> mSupportedDirectionsLanguages = new ArrayList<String>();
    List<String> mSupportedDirectionsStyles = new ArrayList<String>();
    private String mDefaultLanguage = null;
    /**
     * Defaults taken from top-level JSON keys; the online route task reads these when it builds
     * its attribute helper.
     */
    String mDefaultDirectionsTimeAttribute = null;
    String mDefaultImpedance = null;
    List<String> mDefaultAccumulates = new ArrayList<String>();

    /**
     * Private, so outside code cannot create instances; fromJson is the Java path that builds one.
     */
    private NetworkDescription() {
    }

    /**
     * The name of the network used for analysis
     */
    public String getName() {
        return mNetworkName;
    }

    /**
     * The list of cost attributes can be used to solve the request.
     *
     * @return list of cost attributes
     */
    public List<CostAttribute> getCostAttributes() {
        return mCostAttributes;
    }

    /**
     * The list of restriction attributes can be used to solve the request.
     *
     * @return list of restriction attributes
     */
    public List<RestrictionAttribute> getRestrictionAttributes() {
        return mRestrictionAttributes;
    }

    /**
     * The list of languages can be used in the {@link RouteParameters#setDirectionsLanguage(String)} property of the route request.
     */
    public List<String> getSupportedDirectionsLanguages() {
        // With no parsed languages this falls back to a one-element list holding the default
        // language, and that element is null if no directionsLanguage value was read.
        return mSupportedDirectionsLanguages.isEmpty() ? Arrays
                .asList(new String[]{mDefaultLanguage}) : mSupportedDirectionsLanguages;

    }

    /**
     * The list of directions styles can be used in the {@link RouteParameters#setDirectionsStyleName(String)} property of the route request.
     */
    public List<String> getSupportedDirectionsStyles() {
        return mSupportedDirectionsStyles;
    }

    /**
     * The list of restriction usage parameters values can be used in the ParameterValues of
     * the {@link RestrictionAttribute} object of the route request.
     */
    public static List<String> getRestrictionUsageParameterValues() {
        // Builds a new fixed-size list on each call.
        return Arrays.asList("Prohibited", "Avoid_High", "Avoid_Medium",
                "Avoid_Low", "Prefer_Low", "Prefer_Medium", "Prefer_High");
    }

    public static NetworkDescription fromJson(JsonParser jp) throws Exception {
        // The parser must sit on the opening brace of the description; anything else gives null.
        if (!JsonUtils.isObjectStart(jp)) {
            return null;
        }

        // Maps attribute name to parameter name to value; it is filled from
        // attributeParameterValues and read while networkAttributes are parsed, so defaults attach
        // only if that key comes before networkDataset in the stream.
        Map<String, Map<String, String>> parserValues = new HashMap<String, Map<String, String>>();
        NetworkDescription result = new NetworkDescription();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String currentName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if ("networkDataset".equals(currentName)) {
                // A networkDataset value that is not an object ends the whole parse, and the
                // fields read so far are returned.
                if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                    break;
                }

                String networkAttributeName;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    networkAttributeName = jp.getCurrentName();
                    jp.nextToken();
                    if ("name".equals(networkAttributeName)) {
                        result.mNetworkName = jp.getText();
                        continue;
                    }
                    if ("networkAttributes".equals(networkAttributeName) && jp
                            .getCurrentToken() == JsonToken.START_ARRAY) {

                        // Each array element is read as one attribute object; its fields are
                        // gathered first and the attribute is built when its closing brace is
                        // reached.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            String attrName = null;
                            String usageType = null;
                            AttributeUnits units = null;
                            String restrictionUsageParameterName = null;
                            List<AttributeParameter> resAttrParameters = new ArrayList<AttributeParameter>();
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String NAObjectAttributeName = jp.getCurrentName();
                                jp.nextToken();
                                if ("name".equals(NAObjectAttributeName)) {
                                    attrName = jp.getText();
                                } else if ("usageType".equals(NAObjectAttributeName)) {
                                    usageType = jp.getText();
                                } else if ("units".equals(NAObjectAttributeName)) {
                                    units = AttributeUnits.fromString(jp.getText());
                                } else if ("restrictionUsageParameterName".equals(NAObjectAttributeName)) {
                                    restrictionUsageParameterName = jp.getText();
                                } else if ("parameterNames".equals(NAObjectAttributeName) && jp
                                        .getCurrentToken() == JsonToken.START_ARRAY) {
                                    String parameterName = null;

                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        parameterName = jp.getText();
                                        // The default is looked up under the name read so far in
                                        // this object, so it is found only if name comes before
                                        // parameterNames; otherwise the parameter gets a null
                                        // value.
                                        if (parameterName != null) {
                                            Map<String, String> map = parserValues
                                                    .get(attrName);
                                            resAttrParameters
                                                    .add(new AttributeParameter(
                                                            parameterName,
                                                            map == null ? null
                                                                    : map.get(parameterName)));
                                        }
                                    }
                                } else {
                                    //ignore any other property
                                    jp.skipChildren();
                                }
                            }

                            // Attributes with any other usageType, or none, are read and dropped;
                            // a cost attribute must have a non-empty name, while a restriction
                            // attribute may keep a null one.
                            if ("esriNAUTCost".equals(usageType)) {
                                if (attrName == null || attrName.isEmpty()) {
                                    throw new NetworkAnalystException("Service not supported");
                                }
                                result.mCostAttributes.add(new CostAttribute(attrName, units,
                                        resAttrParameters));

                            } else if ("esriNAUTRestriction".equals(usageType)) {
                                result.mRestrictionAttributes
                                        .add(new RestrictionAttribute(attrName, restrictionUsageParameterName,
                                                resAttrParameters));
                            }

                        }
                        continue;
                    }
                    // Other dataset keys are passed over; skipChildren jumps past a nested object
                    // or array and does nothing on a scalar.
                    jp.skipChildren();
                }
                continue;
            }

            if ("attributeParameterValues".equals(currentName) && jp
                    .getCurrentToken() == JsonToken.START_ARRAY) {

                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    AttributeParameterValue parameterValue = AttributeParameterValue
                            .fromJson(jp);
                    // Values are grouped per attribute; if two entries share an attribute and
                    // parameter, the later value overwrites the earlier one.
                    if (!parserValues.containsKey(parameterValue
                            .getAttributeName())) {
                        parserValues.put(parameterValue.getAttributeName(),
                                new HashMap<String, String>());
                    }
                    parserValues.get(parameterValue.getAttributeName()).put(
                            parameterValue.getParameterName(),
                            parameterValue.getValue());
                }

                continue;
            }

            if ("directionsSupportedLanguages".equals(currentName) && jp
                    .getCurrentToken() == JsonToken.START_ARRAY) {
                // Null texts are skipped, and entries are appended after any already in the list.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    String directionsLanguage = jp.getText();
                    if (directionsLanguage != null) {
                        result.mSupportedDirectionsLanguages.add(directionsLanguage);
                    }
                }
                continue;
            }

            if ("directionsStyleNames".equals(currentName) && jp
                    .getCurrentToken() == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    String directionsStyleName = jp.getText();
                    if (directionsStyleName != null) {
                        result.mSupportedDirectionsStyles.add(directionsStyleName);
                    }
                }
                continue;

            }
            if ("accumulateAttributeNames".equals(currentName) && jp
                    .getCurrentToken() == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    String accumulateAttribute = jp.getText();
                    if (accumulateAttribute != null) {
                        result.mDefaultAccumulates.add(accumulateAttribute);
                    }
                }
                continue;
            }

            // A JSON null leaves the default null; the key then falls through to skipChildren
            // below, which does nothing on a scalar.
            if ("impedance".equals(currentName) && jp
                    .getCurrentToken() != JsonToken.VALUE_NULL) {
                result.mDefaultImpedance = jp.getText();
                continue;
            }

            if ("directionsTimeAttribute".equals(currentName) && jp
                    .getCurrentToken() != JsonToken.VALUE_NULL) {
                result.mDefaultDirectionsTimeAttribute = jp.getText();
                continue;
            }

            if ("directionsLanguage".equals(currentName) && jp
                    .getCurrentToken() != JsonToken.VALUE_NULL) {
                result.mDefaultLanguage = jp.getText();
                continue;
            }

            // Unknown keys, and known keys whose value has the wrong shape, are skipped whole.
            jp.skipChildren();
        }

        return result;
    }

}
