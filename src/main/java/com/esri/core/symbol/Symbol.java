package com.esri.core.symbol;

import java.io.Serializable;

/**
 * A symbol draws a geometry. Each symbol writes itself in the JSON format of the map services.
 */
public interface Symbol extends Serializable {

	String toJson() throws Exception;

	Symbol copy() throws Exception;
}
