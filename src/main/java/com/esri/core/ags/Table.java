package com.esri.core.ags;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A table of a map or feature service, as its "tables" array lists it: an id and a name.
 */
public class Table implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id = -1;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Reads {"id", "name"} with the parser on its START_OBJECT; null for anything else. */
	public static Table fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		Table table = new Table();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			parser.nextToken();
			if ("id".equals(field))
				table.id = parser.getIntValue();
			else if ("name".equals(field))
				table.name = parser.getText();
			else
				parser.skipChildren();
		}
		return table;
	}

	@Override
	public int hashCode() {
		return id * 31 + (name == null ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Table))
			return false;
		Table other = (Table) obj;
		return id == other.id && (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public String toString() {
		return "Table [id=" + id + ", name=" + name + "]";
	}
}
