package com.esri.android.map.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Legend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the layer specific information of a map layer of an ArcGIS service. 
 * 
 */
public class ArcGISLayerInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	String name;
	int id;
	boolean visible;
	/**
	 * Stay 0 when the JSON has no minScale or maxScale key.
	 */
	double minScale = 0;
	double maxScale = 0;

	ArcGISLayerInfo parentLayer;
	/**
	 * Never reassigned and never null; fromJson does not fill it, so only addLayer adds sublayers.
	 */
	final ArrayList<ArcGISLayerInfo> layers = new ArrayList<ArcGISLayerInfo>();
	boolean showLegend = true;
	List<Legend> legend;
	String layerType;
	LayerServiceInfo layerServiceInfo;

	/**
	 * Returns the LayerServiceInfo of the layer.
	 * 
	 * @return the LayerServiceInfo of the layer
	 */
	public LayerServiceInfo getLayerServiceInfo() {
		return layerServiceInfo;
	}

	/**
	 * Default constructor. Initializes the ArcGISLayerInfo object.
	 */
	public ArcGISLayerInfo() {
		super();
	}

	/**
	 * Constructs a layer information for the specified name and id.
	 * 
	 * @param name the name of the layer
	 * @param id the id of the layer
	 */
	public ArcGISLayerInfo(String name, int id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * Constructs a layer information for the specified name, layer id and the
	 * parent layer.
	 * 
	 * @param name the name of the layer
	 * @param id the id of the layer
	 * @param parentLayer the parent layer in a hierarchical list of map layers
	 */
	public ArcGISLayerInfo(String name, int id, ArcGISLayerInfo parentLayer) {
		this.name = name;
		this.id = id;
		this.parentLayer = parentLayer;
	}

	/**
	 * Returns sublayers for a map layer.
	 * 
	 * @return sublayers for a map layer.
	 */
	public ArcGISLayerInfo[] getLayers() {
		// Returns a new array on each call; changing it does not change this layer's sublayers.
		return layers == null ? null : layers.toArray(new ArcGISLayerInfo[0]);
	}

	void addLayer(ArcGISLayerInfo layer) {
		layers.add(layer);
	}

	/**
	 * Returns whether a layer is visible.
	 *
	 * @return True if a layer is visible; false otherwise
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets the layer visibility.
	 * 
	 * @param visible the visibility of a layer
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns the name of the layer.
	 *
	 * @return the name of the layer
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the id of the layer.
	 * 
	 * @return the id of the layer
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the parent layer in the hierarchical list of map layers.
	 * 
	 * @return the parent layer in the hierarchical list of map layers
	 * 
	 * @see ArcGISLayerInfo#getLayers()
	 */
	public ArcGISLayerInfo getParentLayer() {
		return parentLayer;
	}

	/**
	 * Returns the minimum visibility scale of the layer.
	 * 
	 * @return the minimum visibility scale of the layer
	 */
	public double getMinScale() {
		return minScale;
	}

	void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	/**
	 * Returns the maximum visibility scale of the layer.
	 * 
	 * @return the maximum visibility scale of the layer
	 */
	public double getMaxScale() {
		return maxScale;
	}

	void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Returns the legend in a list of legend entries.
	 * 
	 * @return the legend in a list of legend entries
	 * 
	 * @see Legend
	 */
	public List<Legend> getLegend() {
		return legend;
	}

	/**
	 * Sets the legend for the layer.
	 * 
	 * @param legend the legend for the layer
	 */
	public void setLegend(List<Legend> legend) {
		this.legend = legend;
	}

	/**
	 * Returns whether to show the layer legend.
	 * 
	 * @return <code>true</code> to show this layer legend, otherwise 
	 *         <code>false</code>.
	 */
	public boolean isShowLegend() {
		// True only when this layer's flag and every ancestor's flag are true.
		// Example: root true, parent false, child true gives false for the child.
		if (getParentLayer() != null) {
			return isShowLegendInherited(getParentLayer()) & showLegend;
		} else {
			return showLegend;
		}
	}

	/**
	 * Walks parent links up to the root and returns true only if every flag on the way is true.
	 */
	private boolean isShowLegendInherited(ArcGISLayerInfo layerInfo) {
		if (layerInfo.getParentLayer() != null) {
			return isShowLegendInherited(layerInfo.getParentLayer()) & layerInfo.showLegend;
		} else {
			return layerInfo.showLegend;
		}
	}

	/**
	 * Returns a string representation of the ArcGISLayerInfo object.
	 *
	 * @return a string representation of the ArcGISLayerInfo object
	 */
	@Override
	public String toString() {
		// Prints this layer's own showLegend flag, not the inherited result of isShowLegend.
		return "ArcGISLayerInfo [name=" + name + ", id=" + id + ", visible="
				+ visible + ", minScale=" + minScale + ", maxScale=" + maxScale
				+ ",isShowLegend=" + showLegend + "]";
	}

	/**
	 * Returns the ArcGISLayerInfo from a given JSON representation.
	 *
	 * @param parser a JSON parser positioned at the start of the object.
	 *
	 * @return the ArcGISLayerInfo from a given JSON representation.
	 */
	public static ArcGISLayerInfo fromJson(JsonParser parser) throws Exception {
		// Returns null when the parser is not at the start of an object; callers must handle the
		// null.
		if (!JsonUtils.isObjectStart(parser))
			return null;
		ArcGISLayerInfo lyrInfo = new ArcGISLayerInfo();
		// Each pass reads the field name, then advances to its value before dispatching on the
		// key.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			parser.nextToken();
			if ("layerId".equals(key))
				lyrInfo.id = parser.getIntValue();
			else if ("layerName".equals(key))
				lyrInfo.name = parser.getText();
			else if ("layerType".equals(key))
				lyrInfo.layerType = parser.getText();
			else if ("minScale".equals(key))
				lyrInfo.minScale = parser.getDoubleValue();
			else if ("maxScale".equals(key))
				lyrInfo.maxScale = parser.getDoubleValue();
			else if ("legend".equals(key)) {
				List<Legend> legend = new ArrayList<Legend>();
				JsonToken token = parser.getCurrentToken();
				if (token == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						Legend lenord = Legend.fromJson(parser);
						legend.add(lenord);
					}
				}
				// A legend key always produces a non-null list, which is empty when the value is
				// not an array.
				lyrInfo.setLegend(legend);
			} else {
				// Unknown keys are skipped together with any nested objects or arrays they hold.
				parser.skipChildren();
			}
		}
		return lyrInfo;
	}

}
