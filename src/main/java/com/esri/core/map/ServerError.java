/*
 * Carries an error's code and text, built either from a local exception or from a JSON error
 * object. fromJson joins description, message and each details entry into one comma-separated text
 * in reading order. getThrowable returns the wrapped exception or a Throwable built from that
 * text.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Error Thrown by the Server.
 *
 */
public class ServerError {
	private long code;

	private String description = "";

	private Throwable cause;

	public ServerError(Exception e) {
		this.description = e.getMessage();
		cause = e;
	}

	private ServerError() {

	}

	public ServerError(String description) {
		this(new Exception(description));
	}

	public long getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public static ServerError fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isObjectStart(jp)) {
			return null;
		}
		ServerError error = new ServerError();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();
			if (fieldName.equals("code")) {
				error.code = jp.getLongValue();
			} else if (fieldName.equals("description") || fieldName.equals("message")) {
				// Starting from the empty string, the first piece goes in with no separator; for
				// example, description "Bad" then details ["x"] gives "Bad, x".
				if (!error.description.isEmpty())
					error.description += ", ";
				error.description += jp.getText();
			} else if (fieldName.equals("details")) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						if (!error.description.isEmpty())
							error.description += ", ";
						error.description += jp.getText();
					}
				}
			} else {
				jp.skipChildren();
			}
		}
		return error;
	}

	/**
	 * Gets Throwable generated on the server.
	 * @return Throwable generated on the server.
	 */
	public Throwable getThrowable() {
		// Only the JSON-built error has no cause, so a new Throwable is made on each call.
		if (null == cause) {
			return new Throwable(description);
		}
		return cause;
	}
}
