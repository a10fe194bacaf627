package com.esri.core.internal.map;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.ogc.kml.KmlNode;

import org.codehaus.jackson.JsonParser;

/**
 * Wraps the native KML engine behind KmlLayer: it opens a KML or KMZ document, hit-tests, selects
 * and highlights its nodes, and filters them by time. Nodes and time info come back from the
 * engine as JSON. The engine reports the document's spatial reference status and its nodes'
 * automatic refreshes through the two upcalls below. A zero handle means no engine: nothing opens.
 */
public class KmlLayerInternal {

  /** Hears the engine's spatial reference status of the opened document. */
  public interface SpatialReferenceCallback {
    void updateSpatialReferenceStatus(int status, Object exception);
  }

  /** Hears a node's automatic refresh, begun or ended. */
  public interface KmlNodeEventListener {
    void onNodeRefresh(String event, KmlNode root);
  }

  private final long handle;
  private final SpatialReferenceCallback spatialReferenceCallback;
  private KmlNodeEventListener nodeEventListener;

  public KmlLayerInternal(SpatialReferenceCallback spatialReferenceCallback) {
    this.spatialReferenceCallback = spatialReferenceCallback;
    this.handle = nativeCreateLayer();
  }

  public long getHandle() {
    return handle;
  }

  public void setNodeEventListener(KmlNodeEventListener listener) {
    this.nodeEventListener = listener;
  }

  /** Opens a local path or a remote URL; false when the engine can't read it. */
  public boolean open(String url, UserCredentials credentials) throws Exception {
    return handle != 0 && nativeOpen(handle, url, credentials);
  }

  /** The number of nodes within the tolerance (pixels) of the map point, at most maxHits. */
  public int hitTest(double x, double y, int tolerance, int maxHits) {
    return handle == 0 ? 0 : nativeHitTest(handle, x, y, tolerance, maxHits);
  }

  public KmlNode getHitNode(int index) throws Exception {
    return toNode(handle == 0 ? null : nativeGetHitNode(handle, index));
  }

  public void setHighlightHits(boolean highlight) {
    if (handle != 0)
      nativeSetHighlightHits(handle, highlight);
  }

  public void setNodeSelected(KmlNode node, boolean selected) {
    if (handle != 0)
      nativeSetNodeSelected(handle, node.getHandle(), selected);
  }

  public void clearHighlights() {
    if (handle != 0)
      nativeClearHighlights(handle);
  }

  public int getRootNodeCount() {
    return handle == 0 ? 0 : nativeGetRootNodeCount(handle);
  }

  public KmlNode getRootNode(int index) throws Exception {
    return toNode(handle == 0 ? null : nativeGetRootNode(handle, index));
  }

  public boolean isTimeAware() {
    return handle != 0 && nativeIsTimeAware(handle);
  }

  public TimeInfo getTimeInfo() throws Exception {
    String json = handle == 0 ? null : nativeGetTimeInfo(handle);
    return json == null ? null : TimeInfo.fromJson(parser(json));
  }

  public TimeExtent getTimeExtent() throws Exception {
    TimeInfo timeInfo = getTimeInfo();
    return timeInfo == null ? null : timeInfo.getTimeExtent();
  }

  /** Shows only the nodes within the interval; an open end is sent as -1. */
  public void setTimeInterval(TimeExtent interval) {
    if (handle != 0)
      nativeSetTimeInterval(handle, interval.getStartDate() == null ? -1 : interval.getStartDate().getTimeInMillis(),
          interval.getEndDate() == null ? -1 : interval.getEndDate().getTimeInMillis());
  }

  // upcall from the engine
  void updateSpatialReferenceStatus(int status, Object exception) {
    spatialReferenceCallback.updateSpatialReferenceStatus(status, exception);
  }

  // upcall from the engine
  void onNodeRefresh(String event, String rootJson) throws Exception {
    if (nodeEventListener != null)
      nodeEventListener.onNodeRefresh(event, toNode(rootJson));
  }

  private static KmlNode toNode(String json) throws Exception {
    return json == null ? null : KmlNode.fromJson(parser(json));
  }

  private static JsonParser parser(String json) throws Exception {
    JsonParser parser = JsonUtils.createParser(json);
    parser.nextToken();
    return parser;
  }

  private static native long nativeCreateLayer();

  private static native boolean nativeOpen(long handle, String url, UserCredentials credentials);

  private static native int nativeHitTest(long handle, double x, double y, int tolerance, int maxHits);

  private static native String nativeGetHitNode(long handle, int index);

  private static native void nativeSetHighlightHits(long handle, boolean highlight);

  private static native void nativeSetNodeSelected(long handle, long nodeHandle, boolean selected);

  private static native void nativeClearHighlights(long handle);

  private static native int nativeGetRootNodeCount(long handle);

  private static native String nativeGetRootNode(long handle, int index);

  private static native boolean nativeIsTimeAware(long handle);

  private static native String nativeGetTimeInfo(long handle);

  private static native void nativeSetTimeInterval(long handle, long start, long end);
}
