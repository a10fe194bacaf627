/*
 * Base for named value domains, converted to and from JSON. fromJson picks the concrete subclass
 * from the keys it meets and only afterwards assigns the name. toJson writes the name plus a type
 * and a value block for RangeDomain and CodedValueDomain, and any other subclass gets only its
 * name.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Base clas for different domain types.
 */
public abstract class Domain implements Serializable {

	/**
	 * Default serialVersionUID .
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The name of this domain.
	 */
	protected String domainName = null;

	/**
	 * Gets the name of the domain.
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 * Sets the name of the domain.
	 * 
	 * @param name
	 *            to set.
	 */
	public void setDomainName(String name) {
		this.domainName = name;
	}

	/**
	 * Creates Domain from JsonParser.
	 * 
	 * @param parser
	 *            JsonParser.
	 * @return the domain, or null if none could be read.
	 * @throws Exception
	 *             if parsing fails.
	 */
	public static Domain fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser)) {
			return null;
		}
		// Stays null unless a "type" of "inherited", a "codedValues" key or a "range" key appears.
		// When several of these appear, the last one read replaces the earlier ones.
		Domain domain = null;
		String name = null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = parser.getCurrentName();
			parser.nextToken();
			if (currentName.equals("name")) {
				name = parser.getText();
			} else if (currentName.equals("type")) {
				String type = parser.getText();
				// Any type other than "inherited" is ignored here, because range and coded domains
				// are chosen by their value keys instead.
				if (type != null && "inherited".equals(type)) {
					domain = new InheritedDomain();
				}
			} else if (currentName.equals("codedValues")) {
				domain = CodedValueDomain.fromJson(parser);
			} else if (currentName.equals("range")) {
				domain = RangeDomain.fromJson(parser);
			} else {
				parser.skipChildren();
			}
		}

		if (domain != null) {
			// The name is set after the loop because "name" may come before the key that creates
			// the domain. An object holding only a name yields null, and that name is dropped.
			domain.domainName = name;
		}

		return domain;
	}

	public static String toJson(Domain value) throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		g.writeStringField("name", value.domainName);
		if (value instanceof RangeDomain) {
			g.writeStringField("type", "range");
			g.writeFieldName("range");
			g.writeStartObject();
			g.writeNumberField("minValue", ((RangeDomain) value).getMinValue());
			g.writeNumberField("maxValue", ((RangeDomain) value).getMaxValue());
			g.writeEndObject();
		} else if (value instanceof CodedValueDomain) {
			g.writeStringField("type", "codedValues");
			g.writeFieldName("codedValues");
			g.writeStartArray();
			// Writes one object with "code" and "name" for each map entry, in the map's iteration
			// order.
			for (Map.Entry<String, String> e : ((CodedValueDomain) value).getCodedValues().entrySet()) {
				g.writeStartObject();
				g.writeStringField("code", e.getKey());
				g.writeStringField("name", e.getValue());
				g.writeEndObject();
			}
			g.writeEndArray();
		}
		g.writeEndObject();
		// Closing flushes the generator into the StringWriter before its contents are read.
		g.close();
		return writer.toString();
	}

	@Override
	public String toString() {
		return "Domain [domainName=" + domainName + "]";
	}

}
