package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The input of a reverse geocode request: the location, in inSR, the distance
 * to search within, and the spatial reference of the address location.
 */
public class ReverseGeocodeParams extends TaskParams {
	private static final long serialVersionUID = 1L;

	public Point location;

	public double distance;

	public SpatialReference inSR;

	public SpatialReference outSR;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("location", GeometryEngine.geometryToJson(inSR, location));
		params.put("distance", String.valueOf(distance));
		if (outSR != null)
			params.put("outSR", outSR.toJson());
		return params;
	}
}
