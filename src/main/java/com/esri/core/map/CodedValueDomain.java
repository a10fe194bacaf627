package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A domain that allows only listed codes, each with the name that is shown for it. Codes are kept
 * as text, in the order of the service's "codedValues" array.
 */
public class CodedValueDomain extends Domain {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> codedValues;

	public CodedValueDomain(String name, Map<String, String> codedValues) {
		this.domainName = name;
		this.codedValues = codedValues;
	}

	/** The names by their codes. */
	public Map<String, String> getCodedValues() {
		return codedValues;
	}

	/**
	 * Reads the "codedValues" array, [{"name": ..., "code": ...}, ...], with the parser on its
	 * START_ARRAY; a JSON null gives null.
	 */
	public static CodedValueDomain fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
			parser.skipChildren();
			return null;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			String code = null;
			String name = null;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				parser.nextToken();
				if ("code".equals(field))
					code = parser.getText();
				else if ("name".equals(field))
					name = parser.getText();
				else
					parser.skipChildren();
			}
			values.put(code, name);
		}
		return new CodedValueDomain(null, values);
	}

	@Override
	public String toString() {
		return "CodedValueDomain [domainName=" + domainName + ", codedValues=" + codedValues + "]";
	}
}
