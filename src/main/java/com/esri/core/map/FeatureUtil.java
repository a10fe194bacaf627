package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Feature helpers for the layers: graphics with an id that the layer gives them, and a feature
 * set's graphics by object id.
 */
public final class FeatureUtil {

	private FeatureUtil() {
	}

	/** A graphic that keeps the id the graphics layer knows it by. */
	public static Graphic newGraphic(int uid, Geometry geometry, Symbol symbol, Map<String, Object> attributes,
			int drawOrder) {
		return new Graphic(uid, geometry, symbol, attributes, drawOrder);
	}

	/**
	 * The set's graphics by the integer value of their object id attribute. Graphics without a
	 * numeric object id are left out.
	 */
	public static Map<Integer, Graphic> getGraphicMap(FeatureSet featureSet, String objectIdField) {
		Map<Integer, Graphic> map = new LinkedHashMap<Integer, Graphic>();
		if (featureSet.getGraphics() != null) {
			for (Graphic graphic : featureSet.getGraphics()) {
				Object id = graphic.getAttributeValue(objectIdField);
				if (id instanceof Number)
					map.put(Integer.valueOf(((Number) id).intValue()), graphic);
			}
		}
		return map;
	}
}
