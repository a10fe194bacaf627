package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeOptions;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

/**
 * Holds the settings of one map export and turns them into request parameters. Only fields with a
 * usable value are sent; null, empty or non-positive values are left out.
 */
public class MapExportParams extends ExportInput {

	private static final long serialVersionUID = 1L;

	/**
	 * Extent of the exported map.
	 */
	Envelope extent;

	/**
	 * Width of the exported map.
	 */
	int width;

	/**
	 * Height of the exported map.
	 */
	int height;

	/**
	 * Format of the exported map.
	 */
	String format;

	/**
	 * Whether the map background is transparent.
	 */
	boolean transparent;

	/**
	 * The spatial reference of the output image.
	 */
	SpatialReference imageSR;

	/**
	 * The spatial reference of the bounding box.
	 */
	SpatialReference bboxSR;

	/**
	 * Flag to include result in JSON.
	 */
	boolean returnJson;

	/**
	 *
	 * Layers that are hidden from the exported map.
	 *
	 */
	String hiddenLayers;

	/**
	 * Definitions of layer.
	 */
	Map<Integer, String> layerDefs = null;

	/**
	 * User spefified DPI.
	 */
	float dpi;

	/**
	 * Definitions of a dynamic layer.
	 */
	private List<DynamicLayerInfo> dynamicLayers;

	/**
	 * The time options for each layer included in the time request
	 */
	private Map<Integer, TimeOptions> layerTimeOptions;

	/**
	 * Time instant or the time extent for the exported map image.
	 */
	private TimeExtent time;

	/**
	 *
	 * The geodatabase version sent with the request.
	 *
	 */
	private String gdbVersion = null;

	public MapExportParams(Envelope extent, SpatialReference bboxSR, int width,
			int height) {
		this(extent, bboxSR, width, height, null);
	}

	/**
	 * Constructor
	 */
	public MapExportParams(Envelope extent, SpatialReference bboxSR, int width, int height,
			List<DynamicLayerInfo> dynamicLayers) {
		super();

		// optional members
		this.width = -1;
		this.height = -1;
		this.format = "png";
		this.transparent = true;
		this.returnJson = false;
		this.hiddenLayers = null;
		this.layerDefs = null;
		this.dpi = 0;
		this.extent = extent;
		this.width = width;
		this.height= height;
		this.bboxSR = bboxSR;
		this.dynamicLayers = dynamicLayers;

	}

	public Envelope getExtent() {
		return extent;
	}

	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public boolean getTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public SpatialReference getImageSR() {
		return imageSR;
	}

	public void setImageSR(SpatialReference imageSR) {
		this.imageSR = imageSR;
	}

	public boolean getReturnJson() {
		return returnJson;
	}

	public void setReturnJson(boolean returnJson) {
		this.returnJson = returnJson;
	}

	public String getHiddenLayers() {
		return hiddenLayers;
	}

	/**
	 * Null stays null, which leaves "layers" out of the request. A blank value such as "  "
	 * becomes "-1", which is sent as "hide:-1".
	 */
	public void setHiddenLayers(String hiddenLayers) {
		// an all-whitespace value is replaced with "-1"
		hiddenLayers = (hiddenLayers != null && hiddenLayers.trim().length() < 1) ? "-1"
				: hiddenLayers;
		this.hiddenLayers = hiddenLayers;
	}

	public void setDpi(float dpi) {
		this.dpi = dpi;
	}

	public List<DynamicLayerInfo> getDynamicLayers() {
		return dynamicLayers;
	}

	public void setDynamicLayers(List<DynamicLayerInfo> layers) {
		dynamicLayers = layers;
	}

	public Map<Integer, TimeOptions> getLayerTimeOptions() {
		return layerTimeOptions;
	}

	public void setLayerTimeOptions(Map<Integer, TimeOptions> layerTimeOptions) {
		this.layerTimeOptions = layerTimeOptions;
	}

	public TimeExtent getTime() {
		return time;
	}

	public void setTime(TimeExtent time) {
		this.time = time;
	}

	/**
	 * A LinkedHashMap is used, so parameters keep the order in which they are put below.
	 */
	public HashMap<String, String> buildParams() {
		int i;
		StringBuilder builder;
		HashMap<String, String> params = new LinkedHashMap<String, String>();

		// optional parameters

		params.put("f", returnJson ? "json"
				: "image");

		// bounding box: bbox
		if (this.extent != null) {
			// The order is xmin,ymin,xmax,ymax. bboxSR is only sent together with bbox, so it is
			// dropped whenever extent is null.
			params.put("bbox", this.extent.getXMin() + ","
					+ this.extent.getYMin() + "," + this.extent.getXMax()
					+ "," + this.extent.getYMax());

			// the full spatial reference parameter where enabled, else its ID
		    if (isJsonSpatialReferenceEnabled() && isJsonSpatialReferenceSupported()) {
				params.put("bboxSR", toSpatialReferenceJson(bboxSR));
			} else if (bboxSR != null) {
				params.put("bboxSR",
						Integer.toString(bboxSR.getID()));
			}
		}

		// size
		if (this.width > 0 && this.height > 0) {
			params.put("size", this.width + "," + this.height);
		}

		// format
		if (this.format != null) {
			params.put("format", this.format);
		}

		// transparent
		params.put("transparent", this.transparent ? "true" : "false");

		// The cast truncates toward zero, so 96.7 is sent as "96". A value between 0 and 1 passes
		// the check but is sent as "0".
		if (this.dpi > 0) {
			params.put("dpi", Integer.toString((int) this.dpi));
		}

		if (this.imageSR != null) {
		    if (isJsonSpatialReferenceEnabled() && isJsonSpatialReferenceSupported()) {
				params.put("imageSR", toSpatialReferenceJson(imageSR));
			} else {
				params.put("imageSR", Integer.toString(imageSR.getID()));
			}
		}

		// Entries are joined as "id:definition" and separated by ';', in the map's iteration
		// order. For example, {0:"A=1", 3:"B>2"} gives "0:A=1;3:B>2". i marks the first entry,
		// which gets no leading ';'.
		if (layerDefs != null && !layerDefs.isEmpty()) {
			i = 1;
			builder = new StringBuilder();
			for (Map.Entry<Integer, String> entry : layerDefs.entrySet()) {
				if (i == 1) {
					i = 0;
				} else {
					builder.append(';');
				}
				builder.append(entry.getKey());
				builder.append(':');
				builder.append(entry.getValue());
			}
			params.put("layerDefs", builder.toString());
		}

		StringWriter strWriter;
		// Each layer's JSON is inserted into the array as raw text. Any exception is rethrown, so
		// no partial JSON is sent.
		if (dynamicLayers != null && !dynamicLayers.isEmpty()) {
			strWriter = new StringWriter();
			try {
				JsonGenerator generator = JsonUtils.createGenerator(strWriter);
				generator.writeStartArray();
				for (DynamicLayerInfo layer : dynamicLayers) {
					generator.writeRawValue(layer.toJson());
				}
				generator.writeEndArray();
				generator.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			params.put("dynamicLayers", strWriter.toString());
		}

		// Builds a JSON object keyed by the layer id as a string, for example {"2": <options
		// JSON>}. A null TimeOptions value throws inside the try and is rethrown like any other
		// failure.
		if (layerTimeOptions != null && !layerTimeOptions.isEmpty()) {
			strWriter = new StringWriter();
			try {
				JsonGenerator generator = JsonUtils.createGenerator(strWriter);
				generator.writeStartObject();
				for (Integer layerId : layerTimeOptions.keySet()) {
					generator.writeFieldName(layerId.toString());
					TimeOptions timeOptions = layerTimeOptions.get(layerId);
					generator.writeRawValue(timeOptions.toJson());
				}
				generator.writeEndObject();
				generator.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			params.put("layerTimeOptions", strWriter.toString());
		}

		if (time != null) {
			params.put("time", time.toString());
		}

		// For example, "1,2" is sent as layers "hide:1,2".
		if ( hiddenLayers != null && hiddenLayers.trim().length() > 0  ) {
			params.put("layers", "hide:" + hiddenLayers);
		}

		// An empty version string is treated like null and omitted.
		if (this.gdbVersion != null && this.gdbVersion.length() > 0) {
			params.put("gdbVersion", this.gdbVersion);
		}

		return params;
	}


	public Map<Integer, String> getLayerDefs() {
		return layerDefs;
	}

	public void setLayerDefs(Map<Integer, String> layerDefs) {
		this.layerDefs = layerDefs;
	}

	/**
	 * Returns false whatever the field values are.
	 */
	@Override
	public boolean validate() {
		return false;
	}

	public String getGdbVersion() {
		return this.gdbVersion;
	}

	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}

	/**
	 * The map is rebuilt on every call, so setter changes after construction show up in the next
	 * request.
	 */
	@Override
	public Map generateRequestParams() throws Exception {
		return buildParams();
	}

}
