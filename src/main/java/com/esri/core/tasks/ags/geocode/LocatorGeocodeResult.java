/*
 * Holds one candidate from a geocode response: matched address, score, extent and string
 * attributes, plus the location and spatial reference inherited from LocatorResult. fromJson
 * accepts several JSON layouts for the same data. The address may come under address or name, the
 * location directly or as the geometry inside a feature object, and the score as its own key or
 * parsed from the attributes. Equality and hashing use only address, attributes, location and
 * score, so results differing just in extent or spatial reference compare equal.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Envelope;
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
 * A result item from a geocode operation.
 */
@Deprecated
public class LocatorGeocodeResult extends LocatorResult {


    private String address;
    private int score;
    private Envelope extent;
    /**
     * Created eagerly, so getAttributes never returns null and both attribute branches of fromJson
     * can put into it directly; each value is kept as the text of its JSON token.
     */
    HashMap<String, String> attributes = new HashMap<String, String>();
	
	/**
	 * Returns the matched address for this result.

	 * @return address for this result
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Returns the match score. 

	 * @return score for this result
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Returns the extent for this result.


	 * @return extent for this result
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Returns the map of name value pairs of attributes for this geocode result.
	

	 * @return attributes for this result
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the same four fields that equals compares with the usual multiplier of 31,
		// keeping hashCode consistent with equals.
		result = prime * result
				+ ((address == null) ? 0 : address.hashCode());
		result = prime * result
				+ ((attributes == null) ? 0 : attributes.hashCode());
		result = prime * result
				+ ((location == null) ? 0 : location.hashCode());
		result = prime * result + score;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires exactly the same runtime class, so an instance of a subclass never equals a
		// LocatorGeocodeResult.
		if (getClass() != obj.getClass())
			return false;
		LocatorGeocodeResult other = (LocatorGeocodeResult) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (score != other.score)
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GeocodeResult [address=");
		sb.append(address);
		sb.append(", location=[");
		if( location!=null ){
			sb.append(location.getX()  + ", " +location.getY());				
		}
		sb.append("], score=");
		sb.append(score);
		sb.append(", attributes=");
		sb.append(attributes);		
		sb.append(", spatialReference=");
		sb.append("[");
		// spatialreference is inherited from LocatorResult; when it is null the brackets print
		// empty, as spatialReference=[].
		if( spatialreference!=null ){
			sb.append(spatialreference.getID());
			sb.append(",");
			sb.append(spatialreference.getText());						
		}
		sb.append("]");		
		sb.append("]");
		return sb.toString();
	}

	/**
	 * The parser must be on the object's start or EsriServiceException is thrown. The address and
	 * name keys write the same field, so whichever comes later in the JSON wins. The same
	 * later-wins rule settles score and location between their top-level keys and the feature
	 * branch.
	 */
	public static LocatorGeocodeResult fromJson(JsonParser jp) throws Exception {
		if(!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException("This response cannot be parsed.");
		LocatorGeocodeResult value = new LocatorGeocodeResult();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jp.getCurrentName();
			jp.nextToken(); // value, or START_OBJECT, START_ARRAY
			if ("address".equals(currentName)) {
				value.address = jp.getText();
			} else if ("name".equals(currentName)) {
				value.address = jp.getText();		
			} else if ("extent".equals(currentName)) {
				// The extent is read as a map geometry and cast to Envelope, so the JSON must
				// describe an envelope; a null parse result leaves extent null.
				MapGeometry geometry = JsonUtils.parseMapGeometry(jp);
				
				if(geometry!=null)
					value.extent = (Envelope) geometry.getGeometry();
			}else if ("feature".equals(currentName)) {
					// Walks the keys of the feature object itself; only its geometry and
					// attributes keys are acted on.
					while (jp.nextToken() != JsonToken.END_OBJECT) {
					 currentName = jp.getCurrentName();					
					 jp.nextToken(); // value, or START_OBJECT, START_ARRAY
					 if ("geometry".equals(currentName)) {
						MapGeometry mg = GeometryEngine.jsonToGeometry(jp);
						value.location = (mg!=null)? (Point) mg.getGeometry():null;
					 }
					 else if ("attributes".equals(currentName)) {
					    // Each attribute value is stored as its token text, so a numeric score of
					    // 87 becomes the string "87".
					    while(jp.nextToken() != JsonToken.END_OBJECT){
						 currentName = jp.getCurrentName();					
						 jp.nextToken(); // value, or START_OBJECT, START_ARRAY
						 value.attributes.put(currentName, jp.getText());						 					 
					}
					// Recovers the score from the string attribute: " 87 " trims to 87. A value
					// that is not an integer, such as "87.5", makes parseInt throw, and the empty
					// catch keeps score at its earlier value, 0 by default.
					String scoreStr = value.attributes.get("score");
					if(scoreStr!=null){
						 try {
						  value.score = Integer.parseInt(scoreStr.trim());
						 } catch (Exception ex) {						 
						 }
					}
					}						
				}
			}
				else if ("location".equals(currentName)) {
					MapGeometry gg =  GeometryEngine.jsonToGeometry(jp);
					Geometry geo = (gg!=null)? gg.getGeometry():null;
					value.location = (Point)geo;
			} else if ("score".equals(currentName)) {
				// Reads score straight as an int token; whether this or a score from the feature
				// attributes survives depends on which key comes later.
				value.score = jp.getIntValue();
			}
			else if ("attributes".equals(currentName)) {
			    // Top-level attributes go into the same map as feature attributes, so a key
			    // present in both keeps the value read last.
			    while(jp.nextToken() != JsonToken.END_OBJECT){
				 currentName = jp.getCurrentName();					
				 jp.nextToken(); // value, or START_OBJECT, START_ARRAY
				 value.attributes.put(currentName, jp.getText());	             					 
			}
				
			} 
				
			else {
				jp.skipChildren();
			}
		}
		return value ;
	}

}
