package com.esri.core.internal.util;

import com.esri.core.symbol.SymbolFactory;

/**
 * Holds the factory that turns symbol JSON into symbols, so that code below the symbol package
 * (JsonUtils) can read symbols. SymbolHelper registers itself when its class is loaded.
 */
public final class SymbolFactoryRegistry {

	private static final String DEFAULT_FACTORY = "com.esri.core.symbol.SymbolHelper";

	private static volatile SymbolFactory symbolFactory;

	private SymbolFactoryRegistry() {
	}

	public static void setSymbolFactory(SymbolFactory factory) {
		symbolFactory = factory;
	}

	/** The registered factory; loads SymbolHelper, which registers itself, when none is set yet. */
	public static SymbolFactory getSymbolFactory() {
		if (symbolFactory == null) {
			try {
				Class.forName(DEFAULT_FACTORY);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return symbolFactory;
	}
}
