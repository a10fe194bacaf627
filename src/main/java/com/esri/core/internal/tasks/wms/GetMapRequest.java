/*
 * Builds the GetMap query from fixed constructor values. The key order follows the map's insertion
 * order, and the version chooses the SRS key and the box's axis order.
 */
package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.tasks.TaskParams;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a WMS GetMap request: which layers, in which SRS, for which extent and image
 * size and format. Version 1.3.0 names the SRS CRS and writes EPSG:4326 boxes latitude first.
 */
public class GetMapRequest extends TaskParams {
  private static final long serialVersionUID = 1L;

  private final String version;
  private final String[] layers;
  private final String srs;
  private final Envelope extent;
  private final int width;
  private final int height;
  private final String format;
  private final boolean transparent;

  public GetMapRequest(String version, String[] layers, String srs, Envelope extent, int width,
      int height, String format, boolean transparent) {
    this.version = version;
    this.layers = layers;
    this.srs = srs;
    this.extent = extent;
    this.width = width;
    this.height = height;
    this.format = format;
    this.transparent = transparent;
  }

  @Override
  public Map<String, String> generateRequestParams() {
    // Only the exact text "1.3.0" counts. A null version omits VERSION and uses the SRS key.
    boolean v130 = "1.3.0".equals(version);
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("SERVICE", "WMS");
    params.put("REQUEST", "GetMap");
    if (version != null)
      params.put("VERSION", version);
    StringBuilder names = new StringBuilder();
    // A null layer list gives an empty LAYERS value; {"a","b"} gives "a,b".
    for (int i = 0; layers != null && i < layers.length; i++)
      names.append(i > 0 ? "," : "").append(layers[i]);
    params.put("LAYERS", names.toString());
    // empty styles: each layer's default style
    params.put("STYLES", "");
    params.put(v130 ? "CRS" : "SRS", srs);
    // Only an exact "EPSG:4326" under 1.3.0 is swapped. An extent with x from -10 to 10 and y from
    // 40 to 50 is written "40.0,-10.0,50.0,10.0", but "-10.0,40.0,10.0,50.0" under earlier
    // versions. The extent must not be null.
    Envelope box = v130 && "EPSG:4326".equals(srs) ? new Envelope(extent.getYMin(), extent.getXMin(),
        extent.getYMax(), extent.getXMax()) : extent;
    params.put("BBOX", box.getXMin() + "," + box.getYMin() + "," + box.getXMax() + "," + box.getYMax());
    params.put("WIDTH", Integer.toString(width));
    params.put("HEIGHT", Integer.toString(height));
    if (format != null)
      params.put("FORMAT", format);
    // Sent as uppercase TRUE or FALSE, never omitted.
    params.put("TRANSPARENT", transparent ? "TRUE" : "FALSE");
    return params;
  }
}
