package com.esri.core.symbol;

import org.codehaus.jackson.JsonParser;

/**
 * Makes a symbol from its JSON.
 */
public interface SymbolFactory {

	/** The symbol at the parser, or null if it can't be read. */
	Symbol getSymbol(JsonParser json);
}
