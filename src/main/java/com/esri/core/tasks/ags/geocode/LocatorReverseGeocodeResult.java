/*
 * Holds the result of a reverse geocode: a map from address part names to their text, plus the
 * location inherited from LocatorResult. fromJson fills the map from the response's address object
 * and the location from its geometry. Equality and hashing extend those of the superclass with the
 * address map.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.tasks.geocode.LocatorResult;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A result item from a reverse geocode operation.
 */
@Deprecated
public class LocatorReverseGeocodeResult extends LocatorResult {

    /**
     * Created eagerly, so getAddressFields returns an empty map rather than null when the response
     * has no address key.
     */
    HashMap<String, String> addressFields = new HashMap<String, String>();

    /**
     * Returns the map of name value pairs of addressFields for this geocode result.  
     * 

	 * @return addressFields for this result
     */
	public Map<String, String> getAddressFields() {
		return addressFields;
	}

	public static LocatorReverseGeocodeResult fromJson(JsonParser jp) throws Exception {
		LocatorReverseGeocodeResult result = new LocatorReverseGeocodeResult();
		// An already closed parser yields an empty result instead of an error; otherwise the
		// parser must be on an object start or EsriServiceException is thrown.
		if(jp.isClosed())
			return result;
		if(!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException("This response cannot be parsed.");
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jp.getCurrentName();
			jp.nextToken(); // value, or START_OBJECT, START_ARRAY
			if ("address".equals(currentName)) {
				// Copies every key of the address object with its token text, so numeric parts are
				// stored as strings and a repeated key keeps the later value.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					currentName = jp.getCurrentName();
					jp.nextToken(); // value, or START_OBJECT, START_ARRAY
					result.addressFields.put(currentName, jp.getText());	
				}				
			}
			else if ("location".equals(currentName)) {
				MapGeometry mg =  GeometryEngine.jsonToGeometry(jp);
				Geometry geo = (mg == null) ? null : mg.getGeometry();
				// A null geometry leaves location null; otherwise the geometry must be a point for
				// the cast to succeed.
				result.location = (Point)geo;
		}
			else {
				jp.skipChildren();
			}
		}
		return result;
	}

	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LocatorReverseGeocodeResult [addressFields=");
		sb.append(addressFields);
		sb.append(", location=[");
		if( location!=null ){
			sb.append(location.getX()  + ", " +location.getY());				
		}
		sb.append("]");
		sb.append("]");
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the superclass hash, so the fields that LocatorResult contributes also feed
		// this hash.
		int result = super.hashCode();
		result = prime * result
				+ ((addressFields == null) ? 0 : addressFields.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Leaves the inherited fields to LocatorResult's comparison before comparing the address
		// map here.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocatorReverseGeocodeResult other = (LocatorReverseGeocodeResult) obj;
		if (addressFields == null) {
			if (other.addressFields != null)
				return false;
		} else if (!addressFields.equals(other.addressFields))
			return false;
		return true;
	}
}
