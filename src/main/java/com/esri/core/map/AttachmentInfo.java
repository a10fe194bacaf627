package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This is the helper class that holds information for attachments.
 */
public class AttachmentInfo implements Serializable {

	/**
	 * Attachment info: id.
	 */
	long id;
	/**
	 * Attachment info: content type.
	 */
	String contentType;
	/**
	 * Attachment info: size.
	 */
	long size;
	/**
	 * Attachment info: name.
	 */
	String name;

	private static final long serialVersionUID = 1L;

	/**
	 * Gets the Attachment id.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Gets the Attachment content type.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Gets the Attachment size.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Gets the Attachment name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns null without consuming anything unless the parser sits on START_OBJECT. The loop
	 * reads up to the matching END_OBJECT and leaves the parser there. Absent keys leave id and
	 * size at 0 and the strings null.
	 */
	public static AttachmentInfo fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}
		AttachmentInfo ret = new AttachmentInfo();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves from the field name to its value before reading it.
			parser.nextToken();
			if ("id".equals(name)) {
				ret.id = parser.getLongValue();
			} else if ("contentType".equals(name)) {
				ret.contentType = parser.getText();
			} else if ("size".equals(name)) {
				ret.size = parser.getLongValue();
			} else if ("name".equals(name)) {
				ret.name = parser.getText();
			} else {
				// Skips the whole value of an unknown key, nested objects and arrays included, so
				// the loop stays aligned on field names.
				parser.skipChildren();
			}
		}

		return ret;
	}

	@Override
	public String toString() {
		return "AttachmentInfo [id=" + id + ", contentType=" + contentType + ", size=" + size + ", name=" + name + "]";
	}
}
