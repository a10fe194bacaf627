package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
 * 
 * Information for client task operation.
 * 
 */
public class GeodatabaseTaskResult {

	private String _code = null;
	private String _message = null;
	private String _details = null;
	private boolean _succeeded = false;

	/**
	 * @param jp
	 *            JSON parser
	 * @return GeodatabaseTaskResult
	 */
	public static GeodatabaseTaskResult fromJson(JsonParser jp) throws Exception{
		// Stays null when the parser is null or not at an object.
		GeodatabaseTaskResult result = null;

		if ((jp !=null) && (JsonUtils.isObjectStart(jp))){
			result = new GeodatabaseTaskResult();

			for (; jp.nextToken() != JsonToken.END_OBJECT;) {
				String member = jp.getCurrentName();
				jp.nextToken();
	
				// The value of "error" must be an object: the inner loop reads members until that
				// object's END_OBJECT. Values are taken with getText, so a numeric code is kept as
				// text.
				if ("error".equals(member)){
					for (; jp.nextToken() != JsonToken.END_OBJECT;) {
						String errorMember = jp.getCurrentName();
						jp.nextToken();

						if ("message".equals(errorMember)){
							result._message = jp.getText();
						} else if ("details".equals(errorMember)){
							result._details = jp.getText();
						} else if ("code".equals(errorMember)){
							result._code = jp.getText();
						} else {
							jp.skipChildren();
						}
					}
				} else if ("success".equals(member)){
					// A JSON true gives true. If "success" is absent, the field keeps its default
					// of false.
					result._succeeded = jp.getValueAsBoolean();
				} else {
					jp.skipChildren();
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns the "error code" of operation result
	 * 
	 * @return "error code" of operation result
	 */
	public String getCode() {
		return _code;
	}

	/**
	 * Returns the message of the operation result
	 * 
	 * @return Message of the operation result
	 */
	public String getMessage() {
		return _message;
	}

	/**
	 * Returns the details of the operation result
	 * 
	 * @return Details of the operation result
	 */
	public String getDetails() {
		return _details;
	}

	/**
	 * Indicates if the operation succeeded or not
	 * 
	 * @return "true" if the operation succeeded AND "false" if the operation
	 *         failed
	 */
	public boolean succeeded() {
		return _succeeded;
	}

}
