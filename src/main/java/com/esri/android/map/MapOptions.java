package com.esri.android.map;

/**
 * The base map of a {@link MapView} by map type, with an optional center and zoom level that are
 * applied once the map type's tiled layer has loaded.
 */
public class MapOptions {

  /**
   * The base maps that a map can be made of: each an online tiled map service (two for a type
   * with a reference layer over its base), or OpenStreetMap.
   */
  public enum MapType {
    STREETS("World_Street_Map"),
    TOPO("World_Topo_Map"),
    SATELLITE("World_Imagery"),
    HYBRID("Reference/World_Boundaries_and_Places", "World_Imagery"),
    OSM();

    private static final String SERVICES = "http://services.arcgisonline.com/ArcGIS/rest/services/";

    private final String[] urls;

    MapType(String... services) {
      urls = new String[services.length];
      for (int i = 0; i < services.length; i++) {
        urls[i] = SERVICES + services[i] + "/MapServer";
      }
    }

    /**
     * The URLs of the map type's tiled map services, the base last (MapView puts each at the
     * bottom in turn); none for OSM.
     */
    public String[] getUrls() {
      return urls.clone();
    }

    /**
     * The map type of a name as a layout gives it ("topo", "Satellite"); an unknown name gives
     * TOPO, the base map of a MapView made without options.
     */
    public static MapType fromString(String name) {
      for (MapType type : values()) {
        if (type.name().equalsIgnoreCase(name.trim())) {
          return type;
        }
      }
      return TOPO;
    }
  }

  final MapType mapType;
  double centerLatitude;
  double centerLongitude;
  int zoomLevel;
  /** True until a center is set: the map then keeps the extent that its layers give it. */
  boolean skipCenterAndZoom = true;

  public MapOptions(MapType mapType) {
    this.mapType = mapType;
  }

  public void setCenter(double longitude, double latitude) {
    this.centerLongitude = longitude;
    this.centerLatitude = latitude;
    this.skipCenterAndZoom = false;
  }

  /** The level of the map type's tiled layer to show, 0 the farthest out. */
  public void setZoom(int zoomLevel) {
    this.zoomLevel = zoomLevel;
  }
}
