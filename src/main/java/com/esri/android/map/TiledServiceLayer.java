package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

/**
 * Base class of the tiled layers whose tiles come from a service. A subclass sets its spatial
 * reference, full extent and {@link TileInfo} and then calls {@link #initLayer()} of this class,
 * which hands them to the renderer; the renderer asks {@link #getTile(int, int, int)} for each tile
 * it draws.
 */
public abstract class TiledServiceLayer extends TiledLayer {

  private TileInfo tileInfo;

  /** Set by BingMapsLayer, whose tiles are Bing's. */
  protected boolean isBingMap;

  /** Where the renderer keeps this layer's fetched tiles; set by MapView before the layer is added. */
  private String cachePath;

  /**
   * Creates the layer with its native handle, so that it can be added to a map before its service
   * info has been fetched.
   */
  public TiledServiceLayer(String url) {
    super(url, true);
  }

  /**
   * @param initLayer
   *          passed on to the {@link Layer} constructor: whether the native handle is created now.
   */
  public TiledServiceLayer(boolean initLayer) {
    super(initLayer);
  }

  /**
   * Returns the bytes of the image of one tile.
   */
  protected abstract byte[] getTile(int level, int col, int row) throws Exception;

  @Override
  protected long create() {
    return nativeCreateLayer();
  }

  /**
   * Hands the tiling scheme to the renderer. A layer without a spatial reference, a full extent or
   * tile info, or one that the renderer refuses, reports status -1000 instead of INITIALIZED.
   */
  @Override
  protected void initLayer() {
    SpatialReference sr = getDefaultSpatialReference();
    Envelope env = getFullExtent();
    TileInfo ti = this.tileInfo;
    if (sr == null || env == null || env.isEmpty() || ti == null
        || !nativeInitialize(nativeHandle, sr.getID(), sr.getText(), env.getXMin(), env.getYMin(),
            env.getXMax(), env.getYMax(), ti.origin.getX(), ti.origin.getY(), ti.scales,
            ti.resolutions, ti.dpi, ti.tileWidth, ti.tileHeight, cachePath)) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
    } else {
      changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    }
  }

  public TileInfo getTileInfo() {
    return tileInfo;
  }

  protected void setTileInfo(TileInfo tileInfo) {
    this.tileInfo = tileInfo;
  }

  void setCachePath(String cachePath) {
    this.cachePath = cachePath;
  }

  /**
   * The tiling scheme: the origin (the upper left corner of the tile grid), one scale and one
   * resolution per level, the dpi the scales refer to, and the tile size in pixels.
   */
  public static class TileInfo {
    final Point origin;
    final double[] scales;
    final double[] resolutions;
    final int levels;
    final int dpi;
    final int tileWidth;
    final int tileHeight;

    public TileInfo(Point origin, double[] scales, double[] resolutions, int levels, int dpi,
        int tileWidth, int tileHeight) {
      this.origin = origin;
      this.scales = scales;
      this.resolutions = resolutions;
      this.levels = levels;
      this.dpi = dpi;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
    }

    public int getLevels() {
      return levels;
    }

    public double[] getResolutions() {
      return resolutions;
    }
  }

  native long nativeCreateLayer();

  native boolean nativeInitialize(long handle, int wkid, String wkt, double xMin, double yMin,
      double xMax, double yMax, double originX, double originY, double[] scales,
      double[] resolutions, int dpi, int tileWidth, int tileHeight, String cachePath);
}
