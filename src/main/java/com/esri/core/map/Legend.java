package com.esri.core.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * {@link Legend} is an entry in the map legend.
 */
public class Legend {

	String label;

	String contentType;

	Bitmap image;

	/**
	 * Never null and starts empty. fromJson appends to it, and getValues hands out this same list.
	 */
	ArrayList<String> values = new ArrayList<String>();

	String url;

	String description;

	/**
	 * Creates the {@link Legend}.
	 */
	public Legend() {
		super();

	}

	public Legend(Bitmap image, String label) {
		super();
		this.image = image;
		this.label = label;
	}

	/**
	 * Gets the image for the legend item.
	 *
	 * @return The legend image.
	 */
	public Bitmap getImage() {
		return image;
	}

	/**
	 * Gets the label for the legend item.
	 *
	 * @return The legend label.
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Gets the content-type for the legend image.
	 *
	 * @return Legend image content.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Gets the list of entries represented in the symbol
	 *
	 * @return List of entries
	 */
	public List<String> getValues() {
		return values;
	}

	/**
	 * Load Legends from Json
	 */
	public static Legend fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isObjectStart(jp)) {
			return null;
		}

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// Lets Android reclaim the decoded pixel memory of legend images under memory pressure.
		decodeOptions.inPurgeable = true;

		Legend entry = new Legend();

		while (jp.nextToken() != JsonToken.END_OBJECT) {

			String field = jp.getCurrentName();
			jp.nextToken();
			if ("label".equals(field)) {
				entry.label = jp.getText();
			} else if ("url".equals(field)) {
				entry.url = jp.getText();
			} else if ("imageData".equals(field)) {
				// getBinaryValue decodes the base64 text. If the bytes are not a decodable image,
				// decodeByteArray returns null and image stays null.
				byte[] bitmapData = jp.getBinaryValue();
				if (bitmapData != null) {
					entry.image = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, decodeOptions);
				}

			} else if ("contentType".equals(field)) {
				entry.contentType = jp.getText();
			} else if ("values".equals(field)) {
				// Only an array value is read, and each element's text is appended in order.
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						entry.values.add(jp.getText());
					}
				}
			} else {
				jp.skipChildren();
			}
		}

		return entry;
	}

}
