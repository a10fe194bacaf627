package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One spatial reference as an OGC service names it ("EPSG:3857", "CRS:84",
 * "urn:ogc:def:crs:EPSG::4326"), with the extent that the service gives in it; and the conversions
 * between such names and well-known ids.
 */
public class SpatialRefUtils implements Serializable {
  private static final long serialVersionUID = 1L;

  /** WMS 1.3.0, where EPSG:4326 coordinates are written latitude first. */
  public static final int WMS_130 = 1;
  /** WMS before 1.3.0: always x (longitude) first. */
  public static final int WMS_PRE_130 = 0;

  private String name;
  private Envelope extent;
  private int versionType = WMS_PRE_130;

  public SpatialRefUtils() {
  }

  public SpatialRefUtils(String name, Envelope extent, int versionType) {
    this.name = name;
    this.extent = extent;
    this.versionType = versionType;
  }

  public String getName() {
    return name;
  }

  public void setVersionType(int versionType) {
    this.versionType = versionType;
  }

  public void setExtent(Envelope extent) {
    this.extent = extent;
  }

  /** The extent with x as longitude, whatever the axis order of the version it was written in. */
  public Envelope getExtent() {
    if (extent != null && versionType == WMS_130 && toWkid(name) == 4326 && !name.startsWith("CRS:")
        && !name.endsWith("CRS84"))
      return new Envelope(extent.getYMin(), extent.getXMin(), extent.getYMax(), extent.getXMax());
    return extent;
  }

  /** The well-known id in an SRS name, or -1: "EPSG:3857" gives 3857 and "CRS:84" 4326. */
  public static int toWkid(String srsName) {
    if (srsName == null)
      return -1;
    if (srsName.trim().equalsIgnoreCase("CRS:84") || srsName.endsWith("CRS84"))
      return 4326;
    int end = srsName.length();
    int start = end;
    while (start > 0 && Character.isDigit(srsName.charAt(start - 1)))
      start--;
    return start < end ? Integer.parseInt(srsName.substring(start, end)) : -1;
  }

  /** The well-known ids of the names, in their order; names without one are left out. */
  public static int[] toWkids(Collection<String> srsNames) {
    List<Integer> ids = new ArrayList<Integer>();
    for (String srsName : srsNames) {
      int id = toWkid(srsName);
      if (id > 0 && !ids.contains(id))
        ids.add(id);
    }
    int[] result = new int[ids.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = ids.get(i);
    return result;
  }

  /**
   * The name among the service's names that means the spatial reference (any Web Mercator id for a
   * Web Mercator one), or "EPSG:" and its id when none does or no names are given.
   */
  public static String toSrsName(SpatialReference sr, Collection<String> srsNames) {
    int latestId = sr.getLatestID();
    if (srsNames != null) {
      for (String srsName : srsNames) {
        int id = toWkid(srsName);
        if (id == latestId || (latestId == 3857 && (id == 3785 || id == 102100 || id == 102113 || id == 900913)))
          return srsName;
      }
    }
    return "EPSG:" + latestId;
  }
}
