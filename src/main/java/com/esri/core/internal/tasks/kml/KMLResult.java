package com.esri.core.internal.tasks.kml;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.value.KMLFolderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a KML document holds beside its layers: its folders, the document itself first, and for
 * each geometry type the index of each placemark's graphic in that type's feature layer, by the
 * placemark's id.
 */
public class KMLResult {

  private final List<KMLFolderInfo> folders = new ArrayList<KMLFolderInfo>();
  private final Map<Geometry.Type, Map<Integer, Integer>> graphicIndices = new HashMap<Geometry.Type, Map<Integer, Integer>>();

  public KMLResult() {
    graphicIndices.put(Geometry.Type.POINT, new HashMap<Integer, Integer>());
    graphicIndices.put(Geometry.Type.POLYLINE, new HashMap<Integer, Integer>());
    graphicIndices.put(Geometry.Type.POLYGON, new HashMap<Integer, Integer>());
  }

  public List<KMLFolderInfo> getFolders() {
    return folders;
  }

  public Map<Geometry.Type, Map<Integer, Integer>> getGraphicIndices() {
    return graphicIndices;
  }
}
