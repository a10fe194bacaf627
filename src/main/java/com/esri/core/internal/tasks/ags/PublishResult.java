/*
 * Holds the outcome of a publish call as read from its JSON reply. parse reads the top-level
 * success flag and the fields of the nested item object, and skips everything else. The getters
 * expose the parsed values.
 */
package com.esri.core.internal.tasks.ags;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PublishResult {

	/**
	 * Fields absent from the reply keep these defaults: false for the flags, null for the strings
	 * and 0 for the date.
	 */
	private boolean success = false;
	private String itemId;
	private String itemName;
	private String description;
	private long date;
	private boolean committed = false;
	private String serviceName;

	public static PublishResult parse(JsonParser jp) throws JsonParseException, IOException {
		// The parser must already sit on the object's opening token; otherwise null is returned
		// and nothing is read.
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		PublishResult ret = new PublishResult();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			jp.nextToken();
			if ("success".equals(key)) {
				ret.success = jp.getBooleanValue();
			} else if ("item".equals(key)) {
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						key = jp.getCurrentName();
						jp.nextToken();
						if ("itemID".equals(key)) {
							ret.itemId = jp.getText();
						} else if ("itemName".equals(key)) {
							// Checking for JSON null keeps the name, description and service name
							// at null, instead of storing the text null that getText returns for a
							// null token.
							if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
								ret.itemName = jp.getText();
						} else if ("description".equals(key)) {
							if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
								ret.description = jp.getText();
						} else if ("date".equals(key)) {
							ret.date = jp.getLongValue();
						} else if ("committed".equals(key)) {
							ret.committed = jp.getBooleanValue();
						} else if ("serviceName".equals(key)) {
							if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
								ret.serviceName = jp.getText();
						} else {
							jp.skipChildren();
						}
					}
				}
			} else {
				jp.skipChildren();
			}
		}
		return  ret;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public String getDescription() {
		return description;
	}

	public long getDate() {
		return date;
	}

	public boolean isCommitted() {
		return committed;
	}

	public String getServiceName() {
		return serviceName;
	}
}
