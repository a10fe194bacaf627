package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;

import java.util.Map;

/**
 * A feature: a geometry with attributes, and the symbol that draws it if it has its own.
 */
public interface Feature {

	long getId();

	Geometry getGeometry();

	SpatialReference getSpatialReference();

	Symbol getSymbol();

	Map<String, Object> getAttributes();

	Object getAttributeValue(String attributeName);
}
