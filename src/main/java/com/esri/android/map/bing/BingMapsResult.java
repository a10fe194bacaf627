package com.esri.android.map.bing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.bing.Result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class describes a Bing Maps Result received from the Bing Maps REST
 * API response.
 * <p>
 * A Bing Maps Result holds imagery information in form of:
 * <p>
 * <ol>
 * <li> vintageEnd -- A String representing the date and time of the most recent
 * image in a coverage area formatted as YYYY-MM-DD.
 * <li> vintageStart -- A String representing the date and time of the oldest
 * image in a coverage area formatted as YYYY-MM-DD.
 * <li> imageUrl -- A String representing an address pattern for retrieving
 * tiles.
 * <li> imageUrlSubdomains -- Collection of Strings representing a collection of
 * subdomains used to load balance requests.
 * <li> imageWidth -- Maximum width of the image tile in a coverage area.
 * <li> imageHeight -- Maximum height of the image tile in a coverage area.
 * <li> zoomMin -- Number representing the lowest zoom level with imagery in a
 * coverage area.
 * <li> zoomMax -- Number representing the highest zoom level with imagery in a
 * coverage area.
 * </ol>
 * 
 * @see Response
 */
public class BingMapsResult implements com.esri.core.map.bing.Result, Serializable {
	private static final long serialVersionUID = 1L;
	
	private String imageUrl;
	/**
	 * Starts empty, not null, so a response without subdomains yields a zero-length array.
	 */
	private String[] imageUrlSubdomains = new String[0];
	private int imageWidth;
	private int imageHeight;
	private String vintageEnd;
	private String vintageStart;
	/**
	 * Zoom and size fields stay 0 when the response omits them.
	 */
	private int zoomMin;
	private int zoomMax;
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String[] getImageUrlSubdomains() {
		return imageUrlSubdomains;
	}
	
	public int getImageWidth() {
		return imageWidth;
	}
	
	public int getImageHeight() {
		return imageHeight;
	}
	
	public String getVintageEnd() {
		return vintageEnd;
	}
	
	public String getVintageStart() {
		return vintageStart;
	}
	
	public int getZoomMin() {
		return zoomMin;
	}
	
	public int getZoomMax() {
		return zoomMax;
	}

	@Override
	public void fromJson(JsonParser parser, int vsersion)
			throws Exception {
		String key = null;
		// Input that is not positioned at a JSON object is rejected before any field is read.
		if (!JsonUtils.isObjectStart(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}	
			
		// Each pass reads a field name, then steps to its value. Unknown fields are skipped whole,
		// nested objects and arrays included, so the loop stays at this object's level.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			// first of all get the key name
			key = parser.getCurrentName();
			// get next token in order to get its text data
			parser.nextToken();
			if ("imageUrl".equals(key)) {
				imageUrl = parser.getText(); 
			}
			else if ("imageUrlSubdomains".equals(key)) {
				ArrayList<String> tmpList = new ArrayList<String>();
				// This expects an array value and collects every element's text until the array
				// closes.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					tmpList.add(parser.getText());
				}
				imageUrlSubdomains = tmpList.toArray(new String[0]);
			}
			else if ("imageWidth".equals(key)) {
				imageWidth = parser.getIntValue();
			}
			else if ("imageHeight".equals(key)) {
				imageHeight = parser.getIntValue();
			}
			else if ("vintageStart".equals(key)) {
				vintageStart = parser.getText();
			}
			else if ("vintageEnd".equals(key)) {
				vintageEnd = parser.getText();
			}
			else if ("zoomMin".equals(key)) {
				zoomMin = parser.getIntValue();
			}
			else if ("zoomMax".equals(key)) {
				zoomMax = parser.getIntValue();
			}
			else {
				parser.skipChildren();
			}
		}
	}

	@Override
	public String toString() {
		return "BingMapsResult [imageUrl=" + imageUrl
				+ ", imageUrlSubdomains="
				+ Arrays.toString(imageUrlSubdomains) + ", imageWidth="
				+ imageWidth + ", imageHeight=" + imageHeight + ", vintageEnd="
				+ vintageEnd + ", vintageStart=" + vintageStart + ", zoomMin="
				+ zoomMin + ", zoomMax=" + zoomMax + "]";
	}
}
