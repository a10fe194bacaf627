package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines popup content of an attribute panel.
 */
public class PopupInfo {

	protected String title;

	protected String description;

	protected LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();

	protected double minScale;

	boolean showAttachments;

	private PopupMediaInfo[] mediaInfos;

    AttachmentInfo[] attachmentInfos;


    double maxScale;




    /**
     * Copies into a new field map, so adding fields to one instance leaves the other unchanged.
     * The PopupFieldInfo values and the media and attachment arrays are the same objects as in the
     * source.
     */
    public PopupInfo(PopupInfo popupInfo) {
        super();
        this.title = popupInfo.title;
        this.description = popupInfo.description;
        this.fieldInfos.putAll(popupInfo.getFieldInfos());
        this.minScale = popupInfo.minScale;
        this.maxScale = popupInfo.maxScale;
        this.showAttachments = popupInfo.showAttachments;
        this.mediaInfos = popupInfo.mediaInfos;
        this.attachmentInfos = popupInfo.attachmentInfos;
    }

    /**
     * Builds one field per attribute name, labelled with the name itself. A null graphic leaves
     * the field map empty.
     */
    public PopupInfo(Graphic graphic) {
        if(graphic != null) {
            LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
            for(String fieldName : graphic.getAttributeNames()) {
                PopupFieldInfo pfi = new PopupFieldInfo();
                pfi.setFieldName(fieldName);
                pfi.setLabel(fieldName);
                fieldInfos.put(fieldName, pfi);
            }
            setFieldInfos(fieldInfos);
        }
    }

    public boolean isShowAttachments() {
		return showAttachments;
	}

	public void setShowAttachments(boolean showAttachments) {
		this.showAttachments = showAttachments;
	}

	public double getMinScale() {
		return minScale;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	public PopupInfo() {
	}

	/**
	 * Returns the title of the popup.
	 * 
	 * @return a string to use as a title of the popup.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title of the popup.
	 * 
	 * @param title
	 *            a string to use as a title of the popup.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the description of the popup.
	 * 
	 * @return a string to use as popup description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of the popup.
	 * 
	 * @param description
	 *            a string to use as popup description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns a copy of the fields to display in attribute panel, keyed by
	 * field name.
	 * 
	 * @return a map of <code>PopupFieldInfo</code> objects.
	 */
	public Map<String, PopupFieldInfo> getFieldInfos() {
		return new LinkedHashMap<String, PopupFieldInfo>(this.fieldInfos);
	}

	/**
	 * Returns a field info by field name.
	 * 
	 * @param fieldName
	 *            a name of the field
	 * 
	 * @return a <code>PopupFieldInfo</code> object.
	 */

	public PopupFieldInfo getFieldInfo(String fieldName) {
		return this.fieldInfos.get(fieldName);
	}

	/**
	 * Adds fields to display in attribute panel.
	 * 
	 * @param fieldInfos
	 *            a map of <code>PopupFieldInfo</code> objects keyed by field name.
	 */
	public void setFieldInfos(Map<String, PopupFieldInfo> fieldInfos) {
		// Merges rather than replaces. Entries already present stay, and an entry with the same
		// name is overwritten in place, keeping its original position.
		this.fieldInfos.putAll(fieldInfos);
	}

	/**
	 * Returns a list of media info to display in attribute panel.
	 * 
	 * @return an array of <code>PopupMediaInfo</code> objects.
	 */
	public PopupMediaInfo[] getMediaInfos() {
		return mediaInfos;
	}

	/**
	 * Sets a list of media info to display in attribute panel.
	 * 
	 * @param mediaInfos
	 *            an array of <code>PopupMediaInfo</code> objects.
	 */
	public void setMediaInfos(PopupMediaInfo[] mediaInfos) {
		this.mediaInfos = mediaInfos;
	}

	@Override
	public String toString() {
		// Only the first three field infos, media infos and attachment infos are printed. With
		// five media infos, the output lists elements 0 to 2.
		return "PopupInfo [title=" + title + ", description=" + description
				+ ", fieldInfos=" + (fieldInfos != null ? formatLimited(fieldInfos.entrySet(), 3) : null)
				+ ", minScale=" + minScale + ", showAttachments="
				+ showAttachments + ", mediaInfos="
				+ (mediaInfos != null ? Arrays.asList(mediaInfos).subList(0, Math.min(mediaInfos.length, 3)) : null)
				+ ", attachmentInfos="
				+ (attachmentInfos != null ? Arrays.asList(attachmentInfos).subList(0, Math.min(attachmentInfos.length, 3))  : null)
				+ ", maxScale=" + maxScale + "]";
	}

	/**
	 * Reads one popup object. Each pass reads a field name and then advances to its value. Scale
	 * values and attachment infos are not read.
	 */
	public static PopupInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		PopupInfo popupInfo = new PopupInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			JsonToken currToken = parser.nextToken();
			if ("title".equals(name)) {
				popupInfo.setTitle(parser.getText());
			} else if ("description".equals(name)) {
				popupInfo.setDescription(parser.getText());
			} else if ("fieldInfos".equals(name)
					&& !currToken.equals(JsonToken.VALUE_NULL)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					PopupFieldInfo fldInfo = PopupFieldInfo
							.fromJson(parser);
					// Keyed by field name, so a repeated name replaces the earlier entry but keeps
					// its first position.
					popupInfo.fieldInfos.put(fldInfo.getFieldName(), fldInfo);
				}
			} else if ("showAttachments".equals(name)) {
				popupInfo.showAttachments = parser.getBooleanValue();
			} else if ("mediaInfos".equals(name)
					&& !currToken.equals(JsonToken.VALUE_NULL)) {
				// Handle Media Info section
				ArrayList<PopupMediaInfo> mediaTemp = new ArrayList<PopupMediaInfo>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					PopupMediaInfo mediaInfo = PopupMediaInfo.fromJson(parser);
					mediaTemp.add(mediaInfo);
				}
				popupInfo.setMediaInfos(mediaTemp.toArray(new PopupMediaInfo[0]));
			} else {
				// Unlisted keys, nested objects and arrays included, are skipped whole so the loop
				// stays on this object's level and ends on its END_OBJECT.
				parser.skipChildren();
			}
		}

		return popupInfo;
	}

	/**
	 * Writes title, description, fieldInfos, showAttachments and mediaInfos. Scales and attachment
	 * infos are left out. Null title and description are omitted rather than written as null.
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);

		jsonGen.writeStartObject();

		if (title != null) {
			jsonGen.writeStringField("title", title);
		}

		if (description != null) {
			jsonGen.writeStringField("description", description);
		}

		// An empty map still writes an empty fieldInfos array.
		if (this.fieldInfos != null) {
			jsonGen.writeArrayFieldStart("fieldInfos");
			// Each element is already serialized JSON and is inserted as is.
			for (PopupFieldInfo pfi : this.fieldInfos.values())
				jsonGen.writeRawValue(pfi.toJson());
			jsonGen.writeEndArray();
		}

		// Written even when false, unlike the nullable fields above.
		jsonGen.writeBooleanField("showAttachments", showAttachments);

		if (this.mediaInfos != null) {
			jsonGen.writeArrayFieldStart("mediaInfos");
			for (PopupMediaInfo mediaInfo : this.mediaInfos)
				jsonGen.writeRawValue(mediaInfo.toJson());
			jsonGen.writeEndArray();
		}
		jsonGen.writeEndObject();
		// Closing flushes the generator. Reading the writer before this could return partial
		// output.
		jsonGen.close();
		return writer.toString();
	}

	// Formats at most "limit" elements of the collection as a list.
	private String formatLimited(Collection<?> source, int limit) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int counter = 0;
		// The limit is checked before next(), so at most limit elements are consumed. Limit 3 over
		// five entries gives "[a, b, c]", and an empty collection gives "[]".
		for (Iterator<?> it = source.iterator(); it.hasNext(); counter++) {
			if (counter >= limit) {
				break;
			}
			if (counter > 0) {
				builder.append(", ");
			}
			Object val = it.next();
			builder.append(val);
		}
		builder.append("]");
		return builder.toString();
	}

}
