/*
 * Holds the settings of an identify request behind getters and setters, and generateRequestParams
 * turns them into the service's parameters. f=json, geometry, geometryType, layers, tolerance,
 * imageDisplay and returnGeometry are always sent. sr, layerDefs, mapExtent and maxAllowableOffset
 * are sent only when set. Unset fields keep their defaults: 96 dpi, a tolerance of 2, geometry
 * returned and layer mode 0. equals and hashCode compare every field.
 */
package com.esri.core.internal.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The parameters of a map service's identify operation: the geometry to identify at, the map's
 * extent and image size with the tolerance in pixels around the geometry, and which layers to search.
 */
public class IdentifyParams extends TaskParams {

	private static final long serialVersionUID = 1L;

	/** The layers option by layer mode: all, visible or top-most layers. */
	private static final String[] LAYER_MODES = { "all", "visible", "top" };

	private Geometry geometry;
	private Envelope mapExtent;
	private SpatialReference spatialReference;
	/**
	 * Layer ids that narrow the search; null or empty leaves only the mode in the layers
	 * parameter.
	 */
	private int[] layers;
	/**
	 * Index into LAYER_MODES; any value outside 0 to 2 falls back to all.
	 */
	private int layerMode;
	private int mapWidth;
	private int mapHeight;
	private int dpi = 96;
	private int tolerance = 2;
	private boolean returnGeometry = true;
	private double maxAllowableOffset;
	private HashMap<String, String> layerDefs;

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public Envelope getMapExtent() {
		return mapExtent;
	}

	public void setMapExtent(Envelope mapExtent) {
		this.mapExtent = mapExtent;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public int[] getLayers() {
		return layers;
	}

	public void setLayers(int[] layers) {
		this.layers = layers;
	}

	public int getLayerMode() {
		return layerMode;
	}

	public void setLayerMode(int layerMode) {
		this.layerMode = layerMode;
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public int getDPI() {
		return dpi;
	}

	public void setDPI(int dpi) {
		this.dpi = dpi;
	}

	public int getTolerance() {
		return tolerance;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public boolean getReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public Map<String, String> getLayerDefs() {
		return layerDefs;
	}

	public void setLayerDefs(HashMap<String, String> layerDefs) {
		this.layerDefs = layerDefs;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		// geometry must be set, because the next line calls getType on it and throws on null.
		params.put("geometry", GeometryEngine.geometryToJson(spatialReference, geometry));
		params.put("geometryType", JsonUtils.geometryTypeToJson(geometry.getType()));
		if (spatialReference != null)
			params.put("sr", String.valueOf(spatialReference.getID()));
		String mode = LAYER_MODES[layerMode >= 0 && layerMode < LAYER_MODES.length ? layerMode : 0];
		// Examples: layer mode 1 with layers {0, 2} gives "visible:0,2", and mode 5 with no layers
		// gives "all".
		if (layers != null && layers.length > 0) {
			StringBuilder ids = new StringBuilder();
			for (int id : layers)
				ids.append(ids.length() > 0 ? "," : "").append(id);
			mode += ":" + ids;
		}
		params.put("layers", mode);
		if (layerDefs != null && !layerDefs.isEmpty())
			params.put("layerDefs", JsonUtils.mapToJson(layerDefs));
		params.put("tolerance", String.valueOf(tolerance));
		// Sent as xmin,ymin,xmax,ymax, for example "0.0,0.0,100.0,50.0"; with no extent the
		// parameter is left out.
		if (mapExtent != null)
			params.put("mapExtent", mapExtent.getXMin() + "," + mapExtent.getYMin() + "," + mapExtent.getXMax() + ","
					+ mapExtent.getYMax());
		// Always sent, so a width and height of 0 go out when never set; 800 by 600 at the default
		// dpi gives "800,600,96".
		params.put("imageDisplay", mapWidth + "," + mapHeight + "," + dpi);
		params.put("returnGeometry", String.valueOf(returnGeometry));
		// Zero, the default, and negative offsets leave the parameter out.
		if (maxAllowableOffset > 0)
			params.put("maxAllowableOffset", String.valueOf(maxAllowableOffset));
		return params;
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode hashes layers by content, which matches Arrays.equals in equals. A field
		// added to one of these two methods must also be added to the other.
		return Objects.hash(geometry, mapExtent, spatialReference, Arrays.hashCode(layers), layerMode, mapWidth,
				mapHeight, dpi, tolerance, returnGeometry, maxAllowableOffset, layerDefs);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Uses getClass rather than instanceof, so a subclass instance never equals an
		// IdentifyParams.
		if (obj == null || getClass() != obj.getClass())
			return false;
		IdentifyParams other = (IdentifyParams) obj;
		return Objects.equals(geometry, other.geometry) && Objects.equals(mapExtent, other.mapExtent)
				&& Objects.equals(spatialReference, other.spatialReference) && Arrays.equals(layers, other.layers)
				&& layerMode == other.layerMode && mapWidth == other.mapWidth && mapHeight == other.mapHeight
				&& dpi == other.dpi && tolerance == other.tolerance && returnGeometry == other.returnGeometry
				&& maxAllowableOffset == other.maxAllowableOffset && Objects.equals(layerDefs, other.layerDefs);
	}
}
