/*
 * Describes a locator service as read from its JSON metadata. It holds a description, lists of
 * address, candidate and intersection-candidate field descriptions, an optional single-line
 * address field, the spatial reference and free-form locator properties. fromJson dispatches on
 * each key, delegating every field entry to LocatorFieldInfo.fromJson and the spatial reference to
 * SpatialReference.fromJson. The lists and the property map start empty, so absent keys give empty
 * collections, while missing scalar keys leave their fields null.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

@Deprecated
public class LocatorServiceInfo {
	private String serviceDescription;
	private List<LocatorFieldInfo> addressFields = new ArrayList<LocatorFieldInfo>();
	private List<LocatorFieldInfo> candidateFields = new ArrayList<LocatorFieldInfo>();
	private List<LocatorFieldInfo> intersectionCandidateFields = new ArrayList<LocatorFieldInfo>();
	/**
	 * Stays null when the metadata has no singleLineAddressField key.
	 */
	private LocatorFieldInfo singleLineAddressField = null;
	private SpatialReference spatialReference;
	private Map<String, String> locatorProperties = new HashMap<String, String>(); 
	
	
	
	public String getServiceDescription() {
		return serviceDescription;
	}

	public List<LocatorFieldInfo> getAddressFields() {
		return addressFields;
	}
	
	public LocatorFieldInfo getSingleLineAddressField() {
		return singleLineAddressField;
	}

	public List<LocatorFieldInfo> getCandidateFields() {
		return candidateFields;
	}

	public List<LocatorFieldInfo> getIntersectionCandidateFields() {
		return intersectionCandidateFields;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
	
	public Map<String, String> getLocatorProperties() {
		return locatorProperties;
	}

	/**
	 * Throws EsriServiceException when the parser is not on an object start; keys other than the
	 * seven handled ones are skipped whole with skipChildren.
	 */
	public static LocatorServiceInfo fromJson(JsonParser jp) throws Exception {
		if(!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException("This response cannot be parsed.");
		LocatorServiceInfo value = new LocatorServiceInfo();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jp.getCurrentName();
			jp.nextToken(); // value, or START_OBJECT, START_ARRAY
			if ("addressFields".equals(currentName)) {
				// After the value step the parser rests on the array start. Each nextToken lands
				// on an element's opening brace, and LocatorFieldInfo.fromJson consumes it through
				// its closing brace. An empty array ends the loop at once and adds nothing, and an
				// element that is not an object makes LocatorFieldInfo.fromJson throw.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					value.addressFields.add(LocatorFieldInfo.fromJson(jp));
				}
			} else if ("singleLineAddressField".equals(currentName)) {
				value.singleLineAddressField = LocatorFieldInfo.fromJson(jp);
			} else if ("candidateFields".equals(currentName)) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					value.candidateFields.add(LocatorFieldInfo.fromJson(jp));
				}
			} else if ("intersectionCandidateFields".equals(currentName)) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					value.intersectionCandidateFields.add(LocatorFieldInfo.fromJson(jp));
				}
			} else if ("serviceDescription".equals(currentName)) {
				value.serviceDescription = jp.getText();
			} else if ("spatialReference".equals(currentName)) {
				value.spatialReference = SpatialReference.fromJson(jp);
			} else if ("locatorProperties".equals(currentName)) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					currentName = jp.getCurrentName();
					jp.nextToken(); // value, or START_OBJECT, START_ARRAY
					// Property values are kept as token text, so numbers and booleans become
					// strings, and a repeated key keeps the later value.
					value.locatorProperties.put(currentName, jp.getText());
				}
			} else {
				jp.skipChildren();
			}
		}
		return value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GeocodeServiceInfo [addressFields=");
		sb.append(addressFields);
		sb.append(", candidateFields=");
		sb.append(candidateFields);
		sb.append(", intersectionCandidateFields=");
		sb.append(intersectionCandidateFields);
		sb.append(", locatorProperties=");
		sb.append(locatorProperties);
		sb.append(", serviceDescription=");
		sb.append(serviceDescription);
		sb.append(", spatialReference=");
		sb.append(spatialReference);
		sb.append("]");
		return sb.toString();
	}

}
