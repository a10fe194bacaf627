package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.WrapAroundUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;

import java.io.InterruptedIOException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * A base class representing a dynamic layer. Layers that extend from this
 * base class need to implement getImage() to return an image for given
 * dimensions and envelope.
 * 
 */
public abstract class DynamicLayer extends Layer implements PopupLayer{
  private static final long serialVersionUID = 1;

  static float maxRenderPixelsPerInch = 213;
  class ImageCallback implements CallbackListener<byte[]> {

    double minX, minY, maxX, maxY;

    ImageCallback(double minX, double minY, double maxX, double maxY) {
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
    }

    @Override
    public void onError(Throwable e) {
      // Interrupts are expected when a newer request cancels this one with cancel(true), so they
      // are not logged.
      if(! (e instanceof InterruptedException||e instanceof InterruptedIOException)) {
        Log.e("ArcGIS", "ImageCallback.onError", e);
      }     
    }

    public void setImage(byte[] image) {

			// Only the response for the most recent request reaches native code. requestImage
			// overwrites the request fields, so a callback built for an earlier extent no longer
			// matches and its image is dropped. An interrupted worker is dropped too.
			if (!Thread.currentThread().isInterrupted() && minX == requestMinX
					&& maxX == requestMaxX && minY == requestMinY
					&& maxY == requestMaxY) {
				int size = 0;
				if (image != null) {
					size = image.length;
				}
				// A handle of 0 means there is no native layer, so nothing is handed over.
				if (nativeHandle != 0)
					nativeSetImage(getID(), minX, minY, maxX, maxY, image, size);
			}
    }

    @Override
    public void onCallback(byte[] bitmap) {
      setImage(bitmap);
    }
  };

  private double centerMeridian;
  private boolean crossDateline;


  /*native JNI methods*/  
  native long nativeCreateLayer();
  native boolean nativeInitialize(long handle, int spatialReferenceId, String wkt,
      double xMin, double yMin, double xMax, double yMax, int[] supportedSrsIds, String[] supportedSrsWkt, boolean isWgs84);
  native void nativeSetImage(long handle, double minX, double minY, double maxX, double maxY, byte[] pixels, int numBytes);
  native void nativeSetBrightness(long handle, float brightness);
  native float nativeGetBrightness(long handle);
  native void nativeSetContrast(long handle, float contrast);
  native float nativeGetContrast(long handle);
  native void nativeSetGamma(long handle, float Gamma);
  native float nativeGetGamma(long handle);
  native void nativeRefresh(long handle);

  ImageCallback imageCallback;
  double requestMinX; // keep track of requested extents
  double requestMinY;
  double requestMaxX;
  double requestMaxY;
  protected SpatialReference[] supportedSRs = null;

  // the pending getImage() request, if any
  Future<?> pendingTask = null;

  /**
   * This method should return the image bytes for the given dimensions and
   * envelope.
   * 
   * @param width
   * @param height
   * @param env
   * @return
   */
  protected abstract byte[] getImage(int width, int height, Envelope env)
      throws Exception;

  class CallbackTaskListener <V> implements TaskListener<V> {
    private final CallbackListener<V> callback;
    // holds the future of the task this listener reports for, once submit has returned
    Future<?>[] self;
    
    public CallbackTaskListener(String url, CallbackListener<V> callback) {
      super();
      this.callback = callback;
    }

    @Override
    public void onError(Throwable e) {
      callback.onError(e);
      clearPendingTask();
    }

    private void clearPendingTask() {
      if (self != null && pendingTask == self[0])
        pendingTask = null;
    }

    @Override
    public void onCompletion(short what, V object) {
      // Only a completion code of 1 delivers a result. run always passes 1 after getImage returns.
      if (what == 1)
        callback.onCallback(object);
      clearPendingTask();
    }
  }
  // call getImage() asynchronously with latest parameters
  protected void getImageAsych(final int w, final int h, final Envelope extent,
      final CallbackListener<byte[]> imagecallback) {

    final String url = getUrl();
    // At most one fetch is outstanding. A new request interrupts the previous one instead of
    // queueing behind it.
    if (pendingTask != null)
      pendingTask.cancel(true);

    final Future<?>[] self = new Future<?>[1];
    try {
      // If the pool rejects the task, no callback runs and the request produces no image.
      pendingTask = self[0] = getPoolExecutor().submit(new Runnable() {
        public void run() {
          CallbackTaskListener<byte[]> callbackListener = new CallbackTaskListener<byte[]>(
              url, imagecallback);
          callbackListener.self = self;
          TaskListener<byte[]> taskListener = callbackListener;

          try {
            taskListener.onCompletion((short) 1,
                getImage(w, h, extent));
          } catch (Throwable e) {
            taskListener.onError(e);
          }
        }
      });
    } catch (RejectedExecutionException ex) {

    }
  }

  @Override
  public void recycle() {
    cancelPendingTasks();
    super.recycle();
  }

  public void cancelPendingTasks() {
    try {
      if (pendingTask != null)
        pendingTask.cancel(true);
      pendingTask = null;
    } catch (NullPointerException e) {
    }
  }

  public DynamicLayer(String url) {
    setUrl(url);
  }

  @Override
  protected long create() {
    return nativeCreateLayer();
  }

  @Override
  protected void initLayer() {
    SpatialReference sr = getDefaultSpatialReference();
    if (sr != null) {
      int wkId = sr.getID();
    
      String wkt = sr.getText();
      Envelope env = getFullExtent();
      boolean isWgs84 = false;

      // The wrap-around flag is passed to native code only for WGS84 or Web Mercator, and only
      // when a map surface exists.
      if (surface != null) 
        if (sr.isWGS84() || sr.isAnyWebMercator()) 
          isWgs84 = surface.wrapAround;

      int supportedSrsIds[] = null;
      String[] supportedSrsWkt = null;
      if(supportedSRs != null && supportedSRs.length >0) {
        supportedSrsIds = new int[supportedSRs.length];
        supportedSrsWkt = new String[supportedSRs.length];
        // The two arrays are parallel. A known ID fills the ID slot and leaves the WKT slot null.
        // Otherwise the WKT fills its slot and the ID slot stays 0.
        for(int i=0;i<supportedSRs.length;i++){
          SpatialReference sr1 = supportedSRs[i];
          try {
            if(sr1.getID() >-1)
            supportedSrsIds[i] = sr1.getID();
            else
            supportedSrsWkt[i] = sr1.getText();
          }
          catch(Exception e) {}
        }
      }
      // A missing or empty full extent, or a failed native initialization, leaves the layer in
      // status -1002 instead of INITIALIZED.
      if (env == null || env.isEmpty() || !nativeInitialize(nativeHandle, wkId, wkt, env
          .getXMin(),
          env.getYMin(), env.getXMax(), env.getYMax(), supportedSrsIds,supportedSrsWkt, isWgs84))
        changeStatus(OnStatusChangedListener.STATUS
            .fromInt(-1002));
      else
        changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    } else
      changeStatus(OnStatusChangedListener.STATUS
          .fromInt(-1002));
  }

  /**
   * Gets the brightness value.
   * 
   * 
   * @return The brightness value, NaN if the layer has no native handle.
   */
  public float getBrightness(){
    if (nativeHandle != 0) {
      return nativeGetBrightness(nativeHandle);
    } else {
      return Float.NaN;
    }
  }

  /**
   * Sets the brightness.
   * @param brightness Brightness value.
   */
  public void setBrightness(float brightness){    
    if (nativeHandle != 0) {
      nativeSetBrightness(nativeHandle, brightness);
    } 
  }

  /**
   * Gets the contrast.
   * @return The contrast value, NaN if the layer has no native handle.
   */
  public float getContrast(){
    if (nativeHandle != 0) {
      return nativeGetContrast(nativeHandle);
    } else {
      return Float.NaN;
    }
    
  }

  /**
   * Sets the contrast
   * @param contrast The contrast value.
   */
  public void setContrast(float contrast){
    if (nativeHandle != 0) {
      nativeSetContrast(nativeHandle, contrast);
    }
  }

  /**
   * Gets the gamma value
   * @return The gamma value, NaN if the layer has no native handle.
   */
  public float getGamma(){
    if (nativeHandle != 0) {
      return nativeGetGamma(nativeHandle);
    } else {
      return Float.NaN;
    }
  }

  /**
   * Sets the gamma
   * @param gamma The gamma value.
   */
  public void setGamma(float gamma){
    if (nativeHandle != 0) {
      nativeSetGamma(nativeHandle, gamma);
    } 
  }

  /**
   * The extent is stored before the fetch starts so that ImageCallback.setImage can tell whether
   * its result is still current.
   */
  protected void requestImage(int w, int h, double minX, double minY,
      double maxX, double maxY) {
    requestMinX = minX; // keep track of requested extents
    requestMinY = minY;
    requestMaxX = maxX;
    requestMaxY = maxY;

    imageCallback = new ImageCallback(minX, minY, maxX, maxY);
    getImageAsych(w, h, buildRequestEnvelope(minX, minY, maxX, maxY),
        imageCallback);
  }

  public void refresh() {
    if (nativeHandle != 0) {
      nativeRefresh(nativeHandle);
    }
  }

  protected boolean isWrapAroundEnabled() {
    return (surface == null)? false: surface.isWrapAround();
  }

  protected boolean isCrossDateline() {
    return crossDateline;
  }

  protected double getCenterMeridan() {
    return centerMeridian;
  }

  Envelope buildRequestEnvelope(double xMin, double yMin, double xMax,
      double yMax) {
    Envelope env = new Envelope(xMin, yMin, xMax, yMax);

    // Dateline handling applies only to WGS84 and Web Mercator. Any other spatial reference gets
    // the envelope unchanged.
    if (isWrapAroundEnabled()) {
      if (getSpatialReference().isWGS84()) {
        return adjustForDateline(env, WrapAroundUtil.WGS84_DATELINE_X, false);
      } else if (getSpatialReference().isAnyWebMercator()) {
        return adjustForDateline(env, WrapAroundUtil.WEB_MERCATOR_DATELINE_X, true);
      }
    }
    // return original envelope, e.g. no wrap around support
    return env;
  }

  private Envelope adjustForDateline(Envelope env, double dateline,
      boolean reproject) {
    int intersectsDateline = 0;

    double xMin = env.getXMin();
    double xMax = env.getXMax();

    // look for extents that span across dateline
    if ((xMin >= -dateline) && (xMin <= dateline)) {

      if ((xMax >= -dateline) && (xMax <= dateline)) {
        intersectsDateline = 0;
      } else
        intersectsDateline += 1;
    } else
      intersectsDateline += 1;

    // Reset on every call so a crossing found for an earlier extent does not carry over.
    crossDateline = false;
    // The envelope is normalized into [-dateline, dateline] before the crossing test and the
    // centering below.
    WrapAroundUtil.normalizeEnvelope(env, -dateline, dateline, getSpatialReference());

    if (intersectsDateline == 0) {
      return env; // dateline is not in view so we are done
    } else {
      // dateline is in view

      Point center = env.getCenter();
      // check whether the extent crosses the dateline
      crossDateline = WrapAroundUtil.crossesDateline(env.getXMin(), env.getXMax(), getSpatialReference());

      // nothing to translate
      if (!crossDateline)
        return env;

      // now move extent so that center = 0
      env.offset(env.getCenterX() * -1, 0);

      // save the center meridian of the original extent
      if (reproject)
        centerMeridian = ((Point) GeometryEngine.project(center,
            getSpatialReference(), SpatialReference
                .create(SpatialReference.WKID_WGS84))).getX();
      else
        centerMeridian = center.getX();

    }

    return env;
  }

  @Override
  public void setRenderNativeResolution(boolean renderNativeResolution) {
    super.setRenderNativeResolution(renderNativeResolution);

    // nothing to do without a dpi
    if(getDpi() == 0f)
      return;
    
    float dpi = surface.getDpi();
    if (renderNativeResolution) {
      // set to the screen DPI
      setRenderPixelsPerInch(dpi);
    } else {
      // set it to the minimum of the dpi and the max resolution
      if (dpi >= maxRenderPixelsPerInch) {
        setRenderPixelsPerInch(maxRenderPixelsPerInch);
      } else {
        setRenderPixelsPerInch(dpi);
      }
    }
  }
  
  /**
   * Popups for this layer never allow editing, deleting or geometry updates.
   */
  @Override
  public boolean isPopupEditable(Feature feature) {
    return false;
  }
  @Override
  public boolean isPopupDeletable(Feature feature) {
    return false;
  }
  @Override
  public boolean isPopupAllowGeometryUpdate(Feature feature) {
    return false;
  }
}
