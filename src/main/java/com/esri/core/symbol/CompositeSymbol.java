/*
 * Holds an ordered list of symbols parsed from a JSON node's "symbols" array, and writes it back
 * as an "esriCS" object with each symbol's own JSON in the array. copy rebuilds the list from each
 * symbol's copy, and equality and hash code come from the list, so two composites are equal when
 * their symbols are equal in the same order.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Draws a geometry with several symbols, one on top of the other, in the order of its "symbols"
 * array.
 */
public class CompositeSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriCS";

	private final List<Symbol> symbols = new ArrayList<Symbol>();

	public CompositeSymbol(JsonNode node) throws Exception {
		JsonNode array = node.get("symbols");
		// A missing or non-array "symbols" leaves the list empty.
		if (array != null && array.isArray()) {
			for (JsonNode element : array) {
				Symbol symbol = SymbolHelper.parseSymbol(element);
				// Elements for which parseSymbol returns null are dropped, so the list can be
				// shorter than the JSON array.
				if (symbol != null)
					symbols.add(symbol);
			}
		}
	}

	/**
	 * Lets copy start from an empty list instead of a JSON node.
	 */
	private CompositeSymbol() {
	}

	public List<Symbol> getSymbols() {
		return symbols;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		g.writeStringField("type", TYPE);
		g.writeArrayFieldStart("symbols");
		for (Symbol symbol : symbols)
			g.writeRawValue(symbol.toJson());
		g.writeEndArray();
		g.writeEndObject();
		g.close();
		return writer.toString();
	}

	@Override
	public Symbol copy() throws Exception {
		CompositeSymbol copy = new CompositeSymbol();
		for (Symbol symbol : symbols)
			copy.symbols.add(symbol.copy());
		return copy;
	}

	@Override
	public int hashCode() {
		return symbols.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CompositeSymbol && symbols.equals(((CompositeSymbol) obj).symbols);
	}
}
