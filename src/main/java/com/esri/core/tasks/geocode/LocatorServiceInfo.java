package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the information about a <code>Locator</code> object.
 */
public class LocatorServiceInfo {

	private String serviceDescription;

	private List<LocatorFieldInfo> addressFields;

	private LocatorFieldInfo singleLineAddressField;

	private List<LocatorFieldInfo> candidateFields;

	private List<LocatorFieldInfo> intersectionCandidateFields;

	private SpatialReference spatialReference;

	private Map<String, String> locatorProperties;

	/**
	 * Constructs a new instance of <code>LocatorServiceInfo</code> object.
	 */
	public LocatorServiceInfo() {
		super();

		// The lists and map start empty so fromJson can append to them. singleLineAddressField and
		// spatialReference stay null when the JSON lacks them.
		this.addressFields = new ArrayList<LocatorFieldInfo>();
		this.candidateFields = new ArrayList<LocatorFieldInfo>();
		this.intersectionCandidateFields = new ArrayList<LocatorFieldInfo>();
		this.singleLineAddressField = null;
		this.spatialReference = null;
		this.locatorProperties = new HashMap<String, String>();
	}

	/**
	 * Returns the description of a <code>Locator</code> object.
	 * 
	 * @return <code>Locator</code> object description.
	 */
	public String getServiceDescription() {
		return this.serviceDescription;
	}

	/**
	 * Returns a List of the input fields for an address as
	 * {@link LocatorFieldInfo} objects.
	 * 
	 * @return A list of <code>LocatorFieldInfo</code> fields used for address.
	 */
	public List<LocatorFieldInfo> getAddressFields() {
		// Returns the stored list itself, so callers' changes to it are visible here.
		return this.addressFields;
	}

	public LocatorFieldInfo getSingleLineAddressField() {
		return this.singleLineAddressField;
	}

	/**
	 * Returns a List of the fields as <code>LocatorFieldInfo</code> objects
	 * that are searched to locate a location (for example, the city
	 * name, state name and ZIP Code).
	 * 
	 * @return A list of <code>LocatorFieldInfo</code> for the fields used for
	 *         address matching.
	 */
	public List<LocatorFieldInfo> getCandidateFields() {
		return this.candidateFields;
	}

	/**
	 * Returns a List of the intersection fields as
	 * <code>LocatorFieldInfo</code> objects that are searched to locate a
	 * location.
	 * 
	 * @return A list of <code>LocatorFieldInfo</code> for the intersection
	 *         fields used for address matching.
	 */
	public List<LocatorFieldInfo> getIntersectionCandidateFields() {
		return this.intersectionCandidateFields;
	}

	/**
	 * Returns the spatial reference for the output data, specified as a
	 * <code>SpatialReference</code> object.
	 * 
	 * @return A <code>SpatialReference</code> for the output data.
	 */
	public SpatialReference getSpatialReference() {
		return this.spatialReference;
	}

	/**
	 * Returns a Map of geocoding service properties as key-value pairs.
	 * 
	 * @return An Map of service locator properties as String name-value pairs.
	 */
	public Map<String, String> getLocatorProperties() {
		return this.locatorProperties;
	}

	public static LocatorServiceInfo fromJson(JsonParser parser)
			throws Exception {
		// The parser must sit on START_OBJECT. Reading ends on the matching END_OBJECT.
		if (!JsonUtils.isObjectStart(parser))
			throw new EsriServiceException("This response cannot be parsed.");

		LocatorServiceInfo result = new LocatorServiceInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			// Moves from the field name to its value token. For the array fields below this is
			// START_ARRAY.
			parser.nextToken();

			if ("addressFields".equals(fieldName)) {
				// Each nextToken lands on the start of one element, which
				// LocatorFieldInfo.fromJson then reads. An empty array adds nothing.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					LocatorFieldInfo addressField = LocatorFieldInfo
							.fromJson(parser);
					result.addressFields.add(addressField);
				}
			} else if ("singleLineAddressField".equals(fieldName)) {
				// A single object, not an array, so it is parsed once without a loop.
				result.singleLineAddressField = LocatorFieldInfo
						.fromJson(parser);
			} else if ("candidateFields".equals(fieldName)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					LocatorFieldInfo candidateField = LocatorFieldInfo
							.fromJson(parser);
					result.candidateFields.add(candidateField);
				}
			} else if ("intersectionCandidateFields".equals(fieldName)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					LocatorFieldInfo candidateField = LocatorFieldInfo
							.fromJson(parser);
					result.intersectionCandidateFields.add(candidateField);
				}
			} else if ("serviceDescription".equals(fieldName)) {
				result.serviceDescription = parser.getText();
			} else if ("spatialReference".equals(fieldName)) {
				result.spatialReference = SpatialReference.fromJson(parser);
			} else if ("locatorProperties".equals(fieldName)) {
				// Every property is flattened to a String through getText, whatever its JSON type.
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					fieldName = parser.getCurrentName();
					parser.nextToken();
					result.locatorProperties.put(fieldName, parser.getText());
				}
			} else {
				// Skips a nested object or array entirely so the loop stays on this object's
				// fields.
				parser.skipChildren();
			}
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GeocodeServiceInfo [");

		sb.append("addressFields=");
		sb.append(this.addressFields);
		sb.append(", ");

		sb.append("candidateFields=");
		sb.append(this.candidateFields);
		sb.append(", ");

		sb.append("intersectionCandidateFields=");
		sb.append(this.intersectionCandidateFields);
		sb.append(", ");

		sb.append("locatorProperties=");
		sb.append(this.locatorProperties);
		sb.append(", ");

		sb.append("serviceDescription=");
		sb.append(this.serviceDescription);
		sb.append(", ");

		sb.append("spatialReference=");
		sb.append(this.spatialReference);

		sb.append("]");

		return sb.toString();
	}

	// =========== package-private setters for the field values
	// ===============================

	void setServiceDescription(String description) {
		this.serviceDescription = description;
	}

	void setAddressFields(List<LocatorFieldInfo> addrfields) {
		// Stores the caller's list by reference, replacing the one from the constructor. The same
		// applies to the other list setters.
		this.addressFields = addrfields;
	}

	void setSingleLineAddressField(LocatorFieldInfo singleline) {
		this.singleLineAddressField = singleline;
	}

	void setCandidateFields(List<LocatorFieldInfo> candfields) {
		this.candidateFields = candfields;
	}

	void setIntersectionCandidateFields(List<LocatorFieldInfo> intcandfields) {
		this.intersectionCandidateFields = intcandfields;
	}

	void setSpatialReference(SpatialReference sr) {
		this.spatialReference = sr;
	}
}
