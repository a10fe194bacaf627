package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.GeocodeParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters for forward geocoding using a <code>Locator</code> object.
 * 
 */
public class LocatorGeocodeParameters {
	/**
	 * Every setter writes into this object, and OnlineLocator hands it to GeocodeTask as it is.
	 * The reference is final, but its fields change.
	 */
	final GeocodeParams internalParams = new GeocodeParams();

	/**
	 * Specifies the address that you want to geocode. The address fields must
	 * match the configuration of the geocode service.
	 * 
	 * @param addressFields
	 *            A Map of fields and their values.
	 */
	public void setAddressFields(Map<String, String> addressFields) {
		// Copied into a LinkedHashMap, so later changes to the caller's map do not reach the
		// request, and the caller's iteration order is kept. A null map throws
		// NullPointerException.
		internalParams.fields = new LinkedHashMap<String, String>(addressFields);
	}

	public Map<String, String> getAddressFields() {
		// Returns the internal map itself, so changes made through it alter the request.
		return internalParams.fields;
	}

	/**
	 * Specifies the fields to use in the geocode result. The field names must
	 * match the configuration of the geocode service used.
	 * 
	 * @param outputFields
	 *            A list of String indicating the names of the output fields to
	 *            use.
	 */
	public void setOutFields(List<String> outputFields) {
		// Copied, so later changes to the caller's list are not seen. A null list throws
		// NullPointerException.
		internalParams.outFields = new ArrayList<String>(outputFields);
	}

	public List<String> getOutFields() {
		return internalParams.outFields;
	}

	/**
	 * Specifies the extent in which all query results must occur. Only
	 * addresses within the specified region will be found. The spatial
	 * reference of the extent is specified by the second parameter.
	 * 
	 * @param searchExtent
	 *            An Envelope specifying the geometry for the area to limit the
	 *            search.
	 * 
	 * @param inputSpatialReference
	 *            A SpatialReference object that specifies the spatial reference
	 *            of the address extent(bbox).
	 */
	public void setSearchExtent(Envelope searchExtent,
			SpatialReference inputSpatialReference) {
		// The extent and its spatial reference are always set together and are only meaningful as
		// a pair.
		internalParams.searchExtent = searchExtent;
		internalParams.inSR = inputSpatialReference;
	}

	public Envelope getSearchExtent() {
		return internalParams.searchExtent;
	}

	public SpatialReference getInSR() {
		return internalParams.inSR;
	}

	/**
	 * Specifies the output spatial reference to use to return the coordinates
	 * and extent for each address.
	 * 
	 * @param outputSpatialReference
	 *            A SpatialReference object that specifies the spatial reference
	 *            of the results.
	 */
	public void setOutSR(SpatialReference outputSpatialReference) {
		internalParams.outSR = outputSpatialReference;
	}

	public SpatialReference getOutSR() {
		return internalParams.outSR;
	}
}
