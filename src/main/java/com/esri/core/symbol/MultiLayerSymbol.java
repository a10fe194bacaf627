package com.esri.core.symbol;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;

/**
 * A symbol of several layers, as the symbol dictionary and the dictionary renderer make them.
 * Its JSON is handed to the native renderer as it is, so the symbol keeps the JSON it was read
 * from.
 */
public class MultiLayerSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	/** The "type" of every multi-layer symbol starts with this. */
	public static final String TYPE_PREFIX = "CIM";

	private final String json;

	public MultiLayerSymbol() {
		this(JsonNodeFactory.instance.objectNode());
	}

	public MultiLayerSymbol(JsonNode node) {
		this.json = node.toString();
	}

	private MultiLayerSymbol(String json) {
		this.json = json;
	}

	@Override
	public String toJson() {
		return json;
	}

	@Override
	public Symbol copy() {
		return new MultiLayerSymbol(json);
	}

	@Override
	public int hashCode() {
		return json.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MultiLayerSymbol && json.equals(((MultiLayerSymbol) obj).json);
	}
}
