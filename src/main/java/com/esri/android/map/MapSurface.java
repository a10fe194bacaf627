/*
 * Runs a native map engine inside a GLSurfaceView that is also its own renderer, and exposes
 * navigation, layer, snapshot and swatch calls on top of it. The EGL context factory creates or
 * recreates the native map through resume when a GL context is made. When the context is
 * destroyed, it releases the map on a separate thread. mapHandle is the state shared by almost
 * every method: each native call is skipped while it is zero, and resume, updatePause and lockMap
 * are synchronized on the surface. Navigation methods record the extent before acting so that a
 * later non-animating render can spot a change and refresh feature layers. Snapshots go through
 * RenderRequest: renderToBitmap arms it and waits on a latch that onDrawFrame counts down.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.tasks.PendingTasks;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class MapSurface
  extends GLSurfaceView
  implements GLSurfaceView.Renderer
{
  /**
   * Device models for which the native map is created with supportedDevice false. It is filled in
   * the static initializer.
   */
  private static final HashSet<String> excludedModels;
  private static final int contextClientVersion = 12440;
  final transient Handler handler;
  /**
   * Becomes 1 once spatialReferenceInitialized runs and is reset to 0 by releaseTask. Most
   * navigation and conversion methods do nothing while it is not 1.
   */
  final AtomicInteger initState = new AtomicInteger(0);
  private float dpi = 120.0F;
  /**
   * A synchronized list, so any iteration must hold its monitor, as refreshFeatureLayers,
   * removeAllLayers and releaseTask do. Its order mirrors the layer indexes passed to the native
   * map.
   */
  final List<Layer> layers = Collections.synchronizedList(new ArrayList());
  /**
   * Set by releaseTask so a native map is torn down once, and cleared by resume when a new map is
   * created.
   */
  final AtomicBoolean released = new AtomicBoolean(false);
  /**
   * Held weakly so a finished load task can be collected. releaseTask cancels it if it is still
   * reachable.
   */
  WeakReference<WebMapLoadTask> pendingTask;
  /**
   * Cached by getSpatialReference after the first successful native lookup, so later calls return
   * it without asking the native side again.
   */
  SpatialReference spatialReference = null;
  final RenderRequest renderRequest = new RenderRequest();
  /**
   * -1 while paused, 1 after resume has unpaused, 0 at first or after updatePause(false). See
   * updatePause for how it gates native calls.
   */
  final AtomicInteger pauseState = new AtomicInteger(0);
  final transient PendingTasks pendingTasks = new PendingTasks();
  private final AtomicBoolean closed = new AtomicBoolean(false);
  SizeChangedListener sizeChangedListener = null;
  private MapAnimationListener animationListener;
  boolean wrapAround = false;
  /**
   * The extent captured just before a navigation call. requestRender compares it with the current
   * extent to decide whether feature layers need refreshing. It stays null while no map exists,
   * because getExtent returns null then.
   */
  private Envelope lastExtent = null;

  public MapSurface(Context context, Handler handler)
  {
    super(context);
    this.handler = handler;
    // In a layout editor no native map is created and cachePath stays null, so every handle check
    // later short-circuits.
    if (isInEditMode())
    {
      this.cachePath = null;
      return;
    }
    File workingDir = RuntimeHelper.getWorkingDirectory(context);
    // A null working directory is allowed. The native map then gets a null cache path and the
    // geodatabase temp folder is left unset.
    this.cachePath = workingDir == null ? null : workingDir.getAbsolutePath();
    setupSurface(context);
    if (this.cachePath != null)
      setTempFolder(this.cachePath);
  }

  /**
   * Points the geodatabase temporary folder at the map's working directory so both share one cache
   * location.
   */
  private static void setTempFolder(String path)
  {
    Geodatabase.setTempFolder(path);
  }

  private void setupSurface(Context context)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager)context.getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
    // Geometric mean of the two axis densities. For example, xdpi 320 and ydpi 180 give
    // sqrt(57600) = 240, which replaces the 120 default.
    this.dpi = ((float)Math.sqrt(metrics.xdpi * metrics.ydpi));
    this.contextFactory = new EglContextFactory();
    setEGLContextFactory(this.contextFactory);
    // Asks for an exact 5-6-5 colour config with no alpha and no minimum depth or stencil;
    // EglConfigChooser enforces the exact match.
    setEGLConfigChooser(new EglConfigChooser(5, 6, 5, 0, 0, 0));
    setRenderer(this);
    setBackgroundDrawable(new ColorDrawable(0));
    // Mode 0 is GLSurfaceView's render-when-dirty mode, so frames are drawn only on requestRender
    // or surface changes, not continuously.
    setRenderMode(0);
    // Requires an SDK level above 8 and a model not in excludedModels; resume repeats the same
    // test when it recreates the map.
    boolean supportedDevice = (Build.VERSION.SDK_INT > 8) && (!excludedModels.contains(Build.MODEL));
    // The 100 by 100 size is only a starting size. onSurfaceChanged passes the real view size to
    // nativeMapSetup once the surface exists.
    this.mapHandle = nativeMapCreate(this.cachePath, 100, 100, this.dpi, supportedDevice);
    this.deviceHandle = nativeDeviceCreate();
  }

  /**
   * Requests a frame and reports animation state to the listener. When animation has stopped and a
   * pre-navigation extent was recorded, it reports the end of the animation. It then compares
   * extents: if the view moved, it stores the new extent and refreshes feature layers.
   */
  private void requestRender(boolean animating)
  {
    super.requestRender();
    if ((this.lastExtent != null) && (!animating))
    {
      if (this.animationListener != null)
        this.animationListener.onAnimationFinished();
      Envelope extent = getExtent();
      // A null current extent counts as different, so lastExtent becomes null and the next
      // comparison is skipped until a navigation call records one again.
      if (!this.lastExtent.equals(extent))
      {
        this.lastExtent = extent;
        refreshFeatureLayers();
      }
    }
    // Runs on every call, after the finished branch, so the listener hears onAnimating(false)
    // after onAnimationFinished.
    if (this.animationListener != null)
      this.animationListener.onAnimating(animating);
  }

  /**
   * Asks every ArcGISFeatureLayer in the list to refresh, for example after the visible extent
   * changed. Other layer types are passed over.
   */
  public void refreshFeatureLayers()
  {
    // Holding the list monitor keeps adds and removes from other threads out while the iterator
    // walks it.
    synchronized (this.layers)
    {
      Iterator iterator = this.layers.iterator();
      while (iterator.hasNext())
      {
        Layer layer = (Layer)iterator.next();
        if ((layer instanceof ArcGISFeatureLayer))
          ((ArcGISFeatureLayer)layer).refresh();
      }
    }
  }

  public void finalize()
  {
    try
    {
      super.finalize();
      return;
    }
    catch (Throwable ignored)
    {
    }
  }

  /**
   * Tears down the native map on its own thread, started from destroyContext. resume resets
   * released when it creates a new native map, so each map is released once.
   */
  Runnable releaseTask = new Runnable()
  {
    public void run()
    {
      // Marks the map uninitialized first, so navigation calls arriving during teardown return
      // early.
      MapSurface.this.initState.set(0);
      if (MapSurface.this.released.compareAndSet(false, true))
      {
        // This locks the Runnable itself, not the surface, so it does not block resume,
        // updatePause or lockMap.
        synchronized (this)
        {
          // The handle is captured and mapHandle zeroed before anything else, so other threads see
          // no map while the old one is being dismantled.
          long handle = MapSurface.this.mapHandle;
          MapSurface.this.mapHandle = 0L;
          if (MapSurface.this.pendingTask != null)
          {
            try
            {
              WebMapLoadTask task = MapSurface.this.pendingTask.get();
              if (task != null)
                task.cancel(true);
              MapSurface.this.pendingTask = null;
            }
            catch (NullPointerException ignored)
            {
            }
          }
          // Cancels outstanding tasks before layers are recycled and the native map is freed.
          MapSurface.this.pendingTasks.cancelAll();
          try
          {
            // Pauses through the captured handle, because mapHandle is already zero; a failure is
            // only logged so layer recycling still runs.
            MapSurface.this.updatePause(true, handle);
          }
          catch (Exception contextException)
          {
            Log.w("ArcGIS", "Can not release the context.", contextException);
          }
          try
          {
            synchronized (MapSurface.this.layers)
            {
              Iterator iterator = MapSurface.this.layers.iterator();
              while (iterator.hasNext())
                ((Layer)iterator.next()).recycle();
            }
          }
          catch (Exception layerException)
          {
            Log.w("ArcGIS", "Can not release layers.", layerException);
          }
          finally
          {
            // The list is emptied even if a recycle threw, so no recycled layer stays attached to
            // the next map.
            MapSurface.this.layers.clear();
          }
          // Freed last, after pause and layer recycling have used the handle.
          if (handle != 0L)
            MapSurface.this.nativeMapRelease(handle);
        }
      }
    }
  };
  native long nativeLock(long handle);
  native long nativeUnlock(long handle);
  /**
   * Zero means no native map. Almost every method tests it before calling native code, and
   * releaseTask zeroes it before freeing the map.
   */
  volatile long mapHandle = 0L;
  private native long nativeMapCreate(String workingDir, int width, int height, float dpi, boolean supportedDevice);
  private native long nativeDeviceCreate();
  private native void nativeMapRelease(long handle);
  private native void nativeMapSetup(long handle, int width, int height);
  native String[] nativeMapGetSpatialReference(long handle);
  native double[] nativeMapGetMaxExtent(long handle);
  native void nativeMapSetMaxExtent(long handle, double xMin, double yMin, double xMax, double yMax);
  native void nativeMapSetExtent(long handle, double xMin, double yMin, double xMax, double yMax);
  native void nativeSetBackground(long handle, int[] color, int[] gridColor, float gridSize, float gridLineWidth);
  native boolean nativeSetSpatialReference(long handle, int wkid, String wkt, double xMin, double yMin, double xMax, double yMax);
  native int nativeMapAddLayer(long handle, long layerHandle, int index);
  native void nativeMapRemoveLayerAtIndex(long handle, long layerHandle, int index);
  native double[] nativeMapGetMapAnchor(long handle);
  native void nativeMapSetMapAnchor(long handle, double x, double y, boolean animated);
  private native double nativeMapGetScale(long handle);
  private native void nativeMapSetScale(long handle, double scale, boolean animated);
  private native void nativeMapSetScaleAt(long handle, double scale, double x, double y);
  native double nativeGetMinResolution(long handle);
  native double nativeGetMaxResolution(long handle);
  native void nativeSetMinResolution(long handle, double resolution);
  native void nativeSetMaxResolution(long handle, double resolution);
  private native void nativeMapSetResolution(long handle, double resolution, boolean animated);
  private native void nativeMapSetResolutionAt(long handle, double resolution, float x, float y, boolean animated);
  private native void nativeMapPan(long handle, float dx, float dy, boolean animated);
  private native void nativeMapZoom(long handle, double factor);
  private native void nativeMapZoomAt(long handle, double factor, float x, float y, boolean animated);
  private native void nativeMapRender(long handle, long deviceHandle);
  private native boolean nativeMapRenderToFile(long handle, float x, float y, Bitmap bitmap, long deviceHandle);
  native void nativeForceRedraw(long handle);
  native void nativeCreateGraphicImage(long handle, String symbolJson, int background, Bitmap bitmap, byte[] shape);
  native void nativeCreateGraphicImages(long handle, int count, String[] symbolJsons, Object[] shapes, int width, int height, int background, Bitmap[] bitmaps);
  native float[] nativeMapToScreenPoint(long handle, double x, double y);
  native double[] nativeMapToMapPoint(long handle, float x, float y);
  native int nativeMapGetLayerCount(long handle);
  native double[] nativeQueryExtent(long handle);
  native void nativeMapSetOrientation(long handle, double angle, boolean animated);
  native void nativeMapSetOrientationAt(long handle, double angle, float x, float y, boolean animated);
  native double nativeMapGetOrientation(long handle);
  native long nativeGetGPSLayer(long handle);
  native void nativeSetAnimating(long handle, boolean animating);
  private native void nativeMapPause(long handle, boolean paused, long deviceHandle);
  private native void nativeMapUnPause(long handle, long deviceHandle);
  native void nativeEnableWrapAround(long handle);
  native void nativeDisableWrapAround(long handle);
  native boolean nativeIsWrapAroundEnabled(long handle);
  native void nativeInitMagnifier(long handle, Bitmap frame, Bitmap mask);
  native void nativeDisplayMagnifierAt(long handle, float x, float y);
  native void nativeToggleMagnifier(long handle, boolean visible);
  native void nativeSetInteracting(long handle, boolean interacting);
  native void nativeSetSelectionColorWidth(long handle, int width);
  native void nativeSetMaxScale(long handle, double scale);
  native double nativeGetMaxScale(long handle);
  native void nativeSetMinScale(long handle, double scale);
  native double nativeGetMinScale(long handle);
  /**
   * Created once in setupSurface and passed to the render, pause and snapshot calls.
   */
  volatile long deviceHandle = 0L;
  final String cachePath;

  /**
   * Marks the map initialized. Only the first transition from another state posts the INITIALIZED
   * status, so repeated calls do not notify twice. The later getSpatialReference call fills the
   * cached reference now that the map reports itself initialized.
   */
  private void spatialReferenceInitialized()
  {
    if (this.initState.getAndSet(1) != 1)
      notifyStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    getSpatialReference();
  }

  boolean isInitialized()
  {
    // compareAndSet(1, 1) changes nothing; it is true exactly when the state is 1.
    return this.initState.compareAndSet(1, 1);
  }

  void pan(float dx, float dy, boolean animated)
  {
    // The extent is recorded even when the call then returns early; with no map it is simply null.
    this.lastExtent = getExtent();
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return;
    nativeMapPan(this.mapHandle, dx, dy, animated);
  }

  void setScale(double scale, boolean animated)
  {
    this.lastExtent = getExtent();
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return;
    nativeMapSetScale(this.mapHandle, scale, animated);
  }

  void setScaleAt(double scale, Point point)
  {
    this.lastExtent = getExtent();
    if ((this.mapHandle == 0L) || (!isInitialized()) || (point == null))
      return;
    nativeMapSetScaleAt(this.mapHandle, scale, point.getX(), point.getY());
  }

  double getScale()
  {
    // NaN, written as 0.0/0.0, tells callers there is no map or it is not initialized yet.
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return (0.0D / 0.0D);
    return nativeMapGetScale(this.mapHandle);
  }

  public void zoom(double factor)
  {
    this.lastExtent = getExtent();
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return;
    nativeMapZoom(this.mapHandle, factor);
  }

  public void zoomAt(double factor, float x, float y, boolean animated)
  {
    this.lastExtent = getExtent();
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return;
    nativeMapZoomAt(this.mapHandle, factor, x, y, animated);
  }

  public void setPaused(boolean paused)
  {
    // Uses the live handle. releaseTask instead passes the handle it captured before zeroing
    // mapHandle.
    updatePause(paused, this.mapHandle);
  }

  /**
   * pauseState is -1 when paused, 1 after resume has unpaused, and 0 initially. Repeated pause
   * calls reach native code only once. Unpausing acts from -1 or 1 and moves the state to 0,
   * after which resume can unpause again.
   */
  synchronized void updatePause(boolean paused, long handle)
  {
    if (handle != 0L)
    {
      // getAndSet means only the first of several pause calls reaches native code: -1 to -1 is a
      // no-op. Unpausing from -1 or 1 calls native and leaves 0.
      if (paused == true)
      {
        if (this.pauseState.getAndSet(-1) != -1)
          nativeMapPause(handle, true, this.deviceHandle);
      }
      else if (this.pauseState.getAndSet(0) != 0)
        nativeMapPause(handle, false, this.deviceHandle);
    }
  }

  /**
   * Recreates the native map at the current view size if there is none, then unpauses unless the
   * state is already 1. It is called on the GL thread from createContext and is synchronized with
   * updatePause and lockMap.
   */
  public synchronized void resume()
  {
    if (this.mapHandle == 0L)
    {
      // Same device test as setupSurface, but now with the real view size, because the view is
      // laid out by the time a context is created.
      boolean supportedDevice = (Build.VERSION.SDK_INT > 8) && (!excludedModels.contains(Build.MODEL));
      this.mapHandle = nativeMapCreate(this.cachePath, getWidth(), getHeight(), this.dpi, supportedDevice);
      // Clearing released lets releaseTask tear this new map down on the next context destruction.
      this.released.set(false);
    }
    // From 0 or -1 this unpauses natively and sets 1; a second resume while already 1 does
    // nothing.
    if ((this.mapHandle != 0L) && (this.pauseState.getAndSet(1) != 1))
      nativeMapUnPause(this.mapHandle, this.deviceHandle);
  }

  class EglContextFactory
    implements GLSurfaceView.EGLContextFactory
  {
    EglContextFactory()
    {
    }

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
    {
      MapSurface.checkEglError("Before eglCreateContext", egl);
      // The list pairs contextClientVersion with 2 and ends with the EGL list terminator, asking
      // for an ES 2 context.
      int[] attributes = { MapSurface.contextClientVersion, 2, 12344 };
      EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attributes);
      MapSurface.checkEglError("After eglCreateContext", egl);
      // The native map is recreated and unpaused as soon as a context exists, before GLSurfaceView
      // calls onSurfaceCreated or onSurfaceChanged.
      MapSurface.this.resume();
      return context;
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
      // Release runs on a new thread and is awaited before eglDestroyContext.
      Thread releaseThread = new Thread(MapSurface.this.releaseTask);
      releaseThread.start();
      try
      {
        // Waiting here keeps the context alive until the native map has been released. An
        // interrupt restores the flag and then destroys the context without waiting further.
        releaseThread.join();
      }
      catch (InterruptedException interruptedException)
      {
        Thread.currentThread().interrupt();
      }
      egl.eglDestroyContext(display, context);
    }
  }

  volatile EglContextFactory contextFactory;

  /**
   * Drains the EGL error queue, logging each pending code in hex with the prefix, and stops on the
   * success code 12288.
   */
  static void checkEglError(String prefix, EGL10 egl)
  {
    while (true)
    {
      int error = egl.eglGetError();
      if (error == 12288)
        break;
      Log.e("ArcGIS", String.format("%s: EGL error: 0x%x", new Object[] { prefix, Integer.valueOf(error) }));
    }
  }

  private static class EglConfigChooser
    implements GLSurfaceView.EGLConfigChooser
  {
    int red;
    int green;
    int blue;
    int alpha;
    int minDepth;
    int minStencil;
    private int[] scratch = new int[1];

    public EglConfigChooser(int red, int green, int blue, int alpha, int minDepth, int minStencil)
    {
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.alpha = alpha;
      this.minDepth = minDepth;
      this.minStencil = minStencil;
    }

    /**
     * The first eglChooseConfig call passes no array and only counts matches; the second fills an
     * array of that size. Zero matches throws instead of returning null.
     */
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
      int[] configCount = new int[1];
      egl.eglChooseConfig(display, configSpec, null, 0, configCount);
      int count = configCount[0];
      if (count <= 0)
        throw new IllegalArgumentException("No configs match configSpec");
      EGLConfig[] configs = new EGLConfig[count];
      egl.eglChooseConfig(display, configSpec, configs, count, configCount);
      return selectConfig(egl, display, configs);
    }

    /**
     * Returns the first config whose depth and stencil meet the minimums and whose four colour
     * sizes equal the requested ones exactly. With the 5-6-5-0 request, a 8-8-8-8 config is
     * skipped. If none match it returns null.
     */
    public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
    {
      for (EGLConfig config : configs)
      {
        int depth = getConfigAttrib(egl, display, config, 12325, 0);
        int stencil = getConfigAttrib(egl, display, config, 12326, 0);
        if ((depth >= this.minDepth) && (stencil >= this.minStencil))
        {
          int configRed = getConfigAttrib(egl, display, config, 12324, 0);
          int configGreen = getConfigAttrib(egl, display, config, 12323, 0);
          int configBlue = getConfigAttrib(egl, display, config, 12322, 0);
          int configAlpha = getConfigAttrib(egl, display, config, 12321, 0);
          if ((configRed == this.red) && (configGreen == this.green) && (configBlue == this.blue) && (configAlpha == this.alpha))
            return config;
        }
      }
      return null;
    }

    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
    {
      // scratch is a one-element out array reused across calls; if the query fails, the caller's
      // default is returned unchanged.
      if (egl.eglGetConfigAttrib(display, config, attribute, this.scratch))
        defaultValue = this.scratch[0];
      return defaultValue;
    }

    private static int renderableType = 4;
    /**
     * Attribute/value pairs ending in the list terminator. They only filter broadly, and
     * selectConfig then narrows the result to the exact colour sizes.
     */
    private static int[] configSpec = { 12324, 4, 12323, 4, 12322, 4, 12352, renderableType, 12344 };
  }

  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
  }

  /**
   * Does nothing without a native map. Otherwise it sizes the native viewport to the surface
   * before telling the listener, so the listener sees the new size already applied.
   */
  public void onSurfaceChanged(GL10 gl, int width, int height)
  {
    if (this.mapHandle == 0L)
      return;
    nativeMapSetup(this.mapHandle, width, height);
    if (this.sizeChangedListener != null)
      this.sizeChangedListener.onMapSurfaceSizeChanged();
  }

  public void onDrawFrame(GL10 gl)
  {
    if (this.mapHandle == 0L)
      return;
    // -1 (idle) and 1 draw the map normally under the native lock. 0 means renderToBitmap is
    // waiting for an offscreen snapshot.
    switch (this.renderRequest.state)
    {
    case -1:
    case 1:
    {
      long lockedHandle = lockMap();
      try
      {
        nativeMapRender(lockedHandle, this.deviceHandle);
      }
      finally
      {
        unlockMap(lockedHandle);
      }
      break;
    }
    case 0:
      // A snapshot with a zero or negative size is not drawn and the latch is not counted down, so
      // renderToBitmap returns only after its 30-second wait.
      if ((this.renderRequest.width > 0) && (this.renderRequest.height > 0))
      {
        // Holding the request's monitor keeps its bitmap from being swapped while it is drawn
        // into.
        synchronized (this.renderRequest)
        {
          long lockedHandle = lockMap();
          try
          {
            // A bitmap left from an earlier snapshot is reused when its size matches exactly.
            // Otherwise a new ARGB_8888 bitmap is rendered and the old one is recycled and
            // replaced.
            if ((this.renderRequest.bitmap != null) && (this.renderRequest.width == this.renderRequest.bitmap.getWidth()) && (this.renderRequest.height == this.renderRequest.bitmap.getHeight()))
            {
              nativeMapRenderToFile(this.mapHandle, this.renderRequest.anchorX, this.renderRequest.anchorY, this.renderRequest.bitmap, this.deviceHandle);
            }
            else
            {
              Bitmap bitmap = Bitmap.createBitmap(this.renderRequest.width, this.renderRequest.height, Bitmap.Config.ARGB_8888);
              nativeMapRenderToFile(this.mapHandle, this.renderRequest.anchorX, this.renderRequest.anchorY, bitmap, this.deviceHandle);
              try
              {
                if ((this.renderRequest.bitmap != null) && (!this.renderRequest.bitmap.isRecycled()))
                  this.renderRequest.bitmap.recycle();
              }
              catch (Exception ignored)
              {
              }
              finally
              {
                // Nulled in finally so a failed recycle still cannot leave a stale bitmap in the
                // request.
                this.renderRequest.bitmap = null;
              }
              this.renderRequest.bitmap = bitmap;
            }
          }
          finally
          {
            unlockMap(lockedHandle);
          }
        }
        // Counted down after the lock is released, which wakes the thread waiting in
        // renderToBitmap.
        this.renderRequest.doneLatch.countDown();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Posts the status to the handler's thread as a bundle int under "status", with this surface as
   * the message object so the receiver can tell which map sent it.
   */
  void notifyStatus(OnStatusChangedListener.STATUS status)
  {
    Message message = this.handler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putInt("status", status.getValue());
    message.setData(bundle);
    message.obj = this;
    this.handler.sendMessage(message);
  }

  /**
   * Returns the native add result. Without a map or with a recycled layer it logs and returns -1.
   * A negative native result throws instead. Only after success is the layer wired to the handler
   * and surface and stored, appended when index is negative or inserted at index otherwise.
   */
  int addLayer(Layer layer, int index)
  {
    if ((this.mapHandle == 0L) || (layer.nativeHandle == 0L))
    {
      Log.e("ArcGIS", "The map or layer has been destroyed or recycled.");
      return -1;
    }
    // Tiled and dynamic layers get their render density capped by their own class limit before the
    // native add.
    if ((layer instanceof TiledLayer))
      applyRenderResolution(layer, TiledLayer.maxRenderDpi);
    else if ((layer instanceof DynamicLayer))
      applyRenderResolution(layer, DynamicLayer.maxRenderPixelsPerInch);
    int result = nativeMapAddLayer(this.mapHandle, layer.nativeHandle, index);
    if (result < 0)
      throw new RuntimeException("Failed to add the layer: " + layer);
    layer.statusHandler = this.handler;
    layer.surface = this;
    if ((layer instanceof GroupLayer))
      registerGroupLayers((GroupLayer)layer);
    if (index < 0)
    {
      this.layers.add(layer);
      return result;
    }
    this.layers.add(index, layer);
    return result;
  }

  /**
   * Walks a group layer's children recursively, giving each leaf the handler, the surface and the
   * capped render density. Nested group layers are only descended into, not assigned.
   */
  private void registerGroupLayers(GroupLayer groupLayer)
  {
    Layer[] children = groupLayer.getLayers();
    if ((children == null) || (children.length <= 0))
      return;
    for (Layer child : children)
    {
      if ((child instanceof GroupLayer))
      {
        registerGroupLayers((GroupLayer)child);
        continue;
      }
      child.statusHandler = this.handler;
      child.surface = this;
      if ((child instanceof TiledLayer))
        applyRenderResolution(child, TiledLayer.maxRenderDpi);
      else if ((child instanceof DynamicLayer))
        applyRenderResolution(child, DynamicLayer.maxRenderPixelsPerInch);
    }
  }

  /**
   * Picks the render density: the device dpi when the layer asks for native resolution, otherwise
   * the smaller of dpi and the cap. For example, dpi 320 with a cap of 240 renders at 240, while
   * dpi 160 stays 160.
   */
  private void applyRenderResolution(Layer layer, float maxPixelsPerInch)
  {
    if (layer.isRenderNativeResolution())
      layer.setRenderPixelsPerInch(this.dpi);
    else if (this.dpi >= maxPixelsPerInch)
      layer.setRenderPixelsPerInch(maxPixelsPerInch);
    else
      layer.setRenderPixelsPerInch(this.dpi);
  }

  public void removeLayer(int index)
  {
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return;
    // An index outside the list throws IndexOutOfBoundsException from the list before any native
    // call.
    Layer layer = this.layers.get(index);
    if (layer == null)
      return;
    // The native removal happens before the layer is detached and dropped from the list, keeping
    // list and native indexes in step.
    nativeMapRemoveLayerAtIndex(this.mapHandle, layer.nativeHandle, index);
    layer.statusHandler = null;
    layer.surface = null;
    this.layers.remove(index);
  }

  public double getResolution()
  {
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return (0.0D / 0.0D);
    return nativeMapGetResolution(this.mapHandle);
  }

  private native double nativeMapGetResolution(long handle);

  Point getMapAnchor()
  {
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return null;
    double[] anchor = nativeMapGetMapAnchor(this.mapHandle);
    // Anything other than an x/y pair from native code is treated as no anchor.
    if ((anchor == null) || (anchor.length != 2))
      return null;
    return new Point(anchor[0], anchor[1]);
  }

  void setMapAnchor(Point point, boolean animated)
  {
    this.lastExtent = getExtent();
    // Unlike most setters, this does not require the map to be initialized, only present and given
    // a non-empty point.
    if ((this.mapHandle == 0L) || (point == null) || (point.isEmpty()))
      return;
    nativeMapSetMapAnchor(this.mapHandle, point.getX(), point.getY(), animated);
  }

  Envelope getMaxExtent()
  {
    if (this.mapHandle != 0L)
    {
      double[] extent = nativeMapGetMaxExtent(this.mapHandle);
      // The array is read as xmin, ymin, xmax, ymax.
      if ((extent != null) && (extent.length == 4))
        return new Envelope(extent[0], extent[1], extent[2], extent[3]);
    }
    return null;
  }

  void setMaxExtent(Envelope envelope)
  {
    if ((this.mapHandle == 0L) || (envelope == null) || (envelope.isEmpty()))
      return;
    nativeMapSetMaxExtent(this.mapHandle, envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax());
  }

  void setBackgroundColors(int color, int gridColor, float gridSize, float gridLineWidth)
  {
    if (this.mapHandle == 0L)
      return;
    // Each colour is split into red, green, blue, alpha order for the native side.
    int[] colorComponents = { Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) };
    int[] gridColorComponents = { Color.red(gridColor), Color.green(gridColor), Color.blue(gridColor), Color.alpha(gridColor) };
    nativeSetBackground(this.mapHandle, colorComponents, gridColorComponents, gridSize, gridLineWidth);
  }

  boolean setSpatialReference(SpatialReference reference, Envelope envelope)
  {
    // Dereferences reference and envelope only when a map exists; without one it returns false.
    if (this.mapHandle != 0L)
      return nativeSetSpatialReference(this.mapHandle, reference.getID(), reference.getText(), envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax());
    return false;
  }

  void setResolutionAtPoint(Point point, double resolution, boolean animated)
  {
    this.lastExtent = getExtent();
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return;
    // Centers on the point first, then applies the resolution, so the zoom happens about that
    // point.
    nativeMapSetMapAnchor(this.mapHandle, point.getX(), point.getY(), animated);
    nativeMapSetResolution(this.mapHandle, resolution, animated);
  }

  void setResolution(double resolution, boolean animated)
  {
    this.lastExtent = getExtent();
    // Needs only a map, not initialization, so a resolution can be set before the spatial
    // reference is known.
    if (this.mapHandle == 0L)
      return;
    nativeMapSetResolution(this.mapHandle, resolution, animated);
  }

  void setResolutionAt(double resolution, float x, float y, boolean animated)
  {
    this.lastExtent = getExtent();
    if (this.mapHandle == 0L)
      return;
    nativeMapSetResolutionAt(this.mapHandle, resolution, x, y, animated);
  }

  /**
   * Fits the view to a geometry. Before initialization it sets the geometry's envelope as the
   * extent directly. After it, it takes the screen-space bounding box of the geometry's points and
   * rescales the current resolution by the larger of the box-to-view ratios. A single point only
   * recenters. Other geometry types, or fewer than two points, leave the view as it is.
   */
  public void zoomToGeometry(Geometry geometry, int padding, boolean animated)
  {
    if ((geometry == null) || (geometry.isEmpty()))
      return;
    this.lastExtent = getExtent();
    if (this.mapHandle == 0L)
      return;
    if (!isInitialized())
    {
      Envelope envelope = new Envelope();
      geometry.queryEnvelope(envelope);
      // A degenerate envelope with zero width or height cannot be framed, so it is ignored.
      if ((!envelope.isEmpty()) && (envelope.getWidth() > 0.0D) && (envelope.getHeight() > 0.0D))
        nativeMapSetExtent(this.mapHandle, envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax());
      return;
    }
    Point[] points = null;
    if ((geometry instanceof Envelope))
    {
      Envelope envelope = (Envelope)geometry;
      points = new Point[4];
      points[0] = envelope.getUpperLeft();
      points[1] = envelope.getUpperRight();
      points[2] = envelope.getLowerLeft();
      points[3] = envelope.getLowerRight();
    }
    else if ((geometry instanceof MultiPath))
    {
      MultiPath multiPath = (MultiPath)geometry;
      points = new Point[multiPath.getPointCount()];
      for (int index = 0; index < points.length; index++)
        points[index] = multiPath.getPoint(index);
    }
    else if ((geometry instanceof MultiPoint))
    {
      MultiPoint multiPoint = (MultiPoint)geometry;
      points = new Point[multiPoint.getPointCount()];
      for (int index = 0; index < points.length; index++)
        points[index] = multiPoint.getPoint(index);
    }
    else if ((geometry instanceof Point))
    {
      setMapAnchor((Point)geometry, true);
      return;
    }
    if ((points == null) || (points.length <= 1))
      return;
    double resolution = getResolution();
    if ((Double.isNaN(resolution)) || (resolution <= 0.0D))
      return;
    // Screen-space bounding box of all points
    Point min = toScreenPoint((Point)points[0].copy());
    if ((min == null) || (min.isEmpty()))
      return;
    Point max = (Point)min.copy();
    for (int index = 0; index < points.length; index++)
    {
      Point screenPoint = toScreenPoint(points[index]);
      if ((screenPoint == null) || (screenPoint.isEmpty()))
        return;
      if (screenPoint.getX() < min.getX())
        min.setX(screenPoint.getX());
      else if (screenPoint.getX() > max.getX())
        max.setX(screenPoint.getX());
      if (screenPoint.getY() < min.getY())
        min.setY(screenPoint.getY());
      else if (screenPoint.getY() > max.getY())
        max.setY(screenPoint.getY());
    }
    // Midpoint of the screen box, converted back to map coordinates to become the new center.
    double centerX = (max.getX() - min.getX()) / 2.0D + min.getX();
    double centerY = (max.getY() - min.getY()) / 2.0D + min.getY();
    Point center = toMapPoint(new Point(centerX, centerY));
    if ((center == null) || (center.isEmpty()))
      return;
    int width = getWidth();
    int height = getHeight();
    // Padding is used only when positive and smaller than at least one view side; otherwise it is
    // 0.
    int inset = (padding > 0) && ((width > padding) || (height > padding)) ? padding : 0;
    double ratioX = (max.getX() - min.getX()) / (width - inset);
    double ratioY = (max.getY() - min.getY()) / (height - inset);
    // For example, a 400 by 300 box in an 800 by 600 view with no padding gives ratios 0.5 and
    // 0.5, halving the resolution. With padding 50 they become 400/750 = 0.533 and 300/550 =
    // 0.545, so 0.545 is used and all points stay inside.
    setResolutionAtPoint(center, (ratioX > ratioY ? ratioX : ratioY) * resolution, animated);
  }

  public Polygon getExtentPolygon()
  {
    if (this.mapHandle != 0L)
    {
      // An array that is missing, the wrong length, or contains any NaN means no usable extent and
      // yields null.
      double[] extent = nativeQueryExtent(this.mapHandle);
      if ((extent != null) && (extent.length == 4) && (!Double.isNaN(extent[0])) && (!Double.isNaN(extent[1])) && (!Double.isNaN(extent[2])) && (!Double.isNaN(extent[3])))
      {
        Polygon polygon = new Polygon();
        // Traced as a closed ring: lower-left, lower-right, upper-right, upper-left.
        polygon.startPath(new Point(extent[0], extent[1]));
        polygon.lineTo(new Point(extent[2], extent[1]));
        polygon.lineTo(new Point(extent[2], extent[3]));
        polygon.lineTo(new Point(extent[0], extent[3]));
        polygon.closeAllPaths();
        return polygon;
      }
    }
    return null;
  }

  private Envelope getExtent()
  {
    if (this.mapHandle != 0L)
    {
      double[] extent = nativeQueryExtent(this.mapHandle);
      if ((extent != null) && (extent.length == 4) && (!Double.isNaN(extent[0])) && (!Double.isNaN(extent[1])) && (!Double.isNaN(extent[2])) && (!Double.isNaN(extent[3])))
        return new Envelope(extent[0], extent[1], extent[2], extent[3]);
    }
    return null;
  }

  Point toScreenPoint(Point point)
  {
    if ((this.mapHandle == 0L) || (!isInitialized()) || (point == null))
      return null;
    float[] screen = nativeMapToScreenPoint(this.mapHandle, point.getX(), point.getY());
    if ((screen == null) || (screen.length != 2))
      return null;
    return new Point(screen[0], screen[1]);
  }

  Point toMapPoint(Point point)
  {
    if ((this.mapHandle == 0L) || (!isInitialized()) || (point == null))
      return null;
    // Screen coordinates are narrowed to float for the native call.
    double[] mapCoords = nativeMapToMapPoint(this.mapHandle, (float)point.getX(), (float)point.getY());
    if ((mapCoords == null) || (mapCoords.length != 2))
      return null;
    return new Point(mapCoords[0], mapCoords[1]);
  }

  Point screenToMap(float x, float y)
  {
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return null;
    double[] mapCoords = nativeMapToMapPoint(this.mapHandle, x, y);
    if ((mapCoords == null) || (mapCoords.length != 2))
      return null;
    return new Point(mapCoords[0], mapCoords[1]);
  }

  public SpatialReference getSpatialReference()
  {
    // Returns the cached value (possibly null) without asking native code when it is already set
    // or when no initialized map exists.
    if ((this.spatialReference != null) || (this.mapHandle == 0L) || (!isInitialized()))
      return this.spatialReference;
    String[] reference = nativeMapGetSpatialReference(this.mapHandle);
    if ((reference == null) || (reference.length != 2))
      return this.spatialReference;
    if (reference[0] != null)
    {
      try
      {
        // The first entry is tried as a numeric ID; a positive value wins. Zero, a negative number
        // or unparseable text falls through to the second entry.
        int wkid = Integer.parseInt(reference[0]);
        if (wkid > 0)
        {
          this.spatialReference = SpatialReference.create(wkid);
          return this.spatialReference;
        }
      }
      catch (NumberFormatException ignored)
      {
      }
    }
    // The second entry is used as a text definition only if it is non-empty; otherwise the cache
    // stays null and a later call tries again.
    if ((reference[1] != null) && (reference[1].length() > 0))
      this.spatialReference = SpatialReference.create(reference[1]);
    return this.spatialReference;
  }

  void removeAllLayers()
  {
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return;
    synchronized (this.layers)
    {
      int index = this.layers.size();
      Iterator iterator = this.layers.iterator();
      while (iterator.hasNext())
      {
        Layer layer = (Layer)iterator.next();
        // Layers whose native handle is zero are skipped natively but still dropped when the list
        // is cleared.
        if (layer.nativeHandle != 0L)
        {
          nativeMapRemoveLayerAtIndex(this.mapHandle, layer.nativeHandle, --index);
        }
      }
      this.layers.clear();
    }
  }

  Layer[] getLayers()
  {
    // Returns a snapshot array, so later changes to the list do not affect it.
    return this.layers.toArray(new Layer[this.layers.size()]);
  }

  void setOrientationAt(double angle, float x, float y, boolean animated)
  {
    this.lastExtent = getExtent();
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return;
    nativeMapSetOrientationAt(this.mapHandle, angle, x, y, animated);
  }

  void setOrientation(double angle, boolean animated)
  {
    this.lastExtent = getExtent();
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return;
    nativeMapSetOrientation(this.mapHandle, angle, animated);
  }

  double getOrientation()
  {
    // Returns 0 rather than NaN when there is no initialized map.
    if ((this.mapHandle == 0L) || (!isInitialized()))
      return 0.0D;
    return nativeMapGetOrientation(this.mapHandle);
  }

  double getMinResolution()
  {
    if (this.mapHandle != 0L)
      return nativeGetMinResolution(this.mapHandle);
    return (0.0D / 0.0D);
  }

  void setMinResolution(double resolution)
  {
    if (this.mapHandle != 0L)
      nativeSetMinResolution(this.mapHandle, resolution);
  }

  double getMaxResolution()
  {
    if (this.mapHandle != 0L)
      return nativeGetMaxResolution(this.mapHandle);
    return (0.0D / 0.0D);
  }

  void setMaxResolution(double resolution)
  {
    if (this.mapHandle != 0L)
      nativeSetMaxResolution(this.mapHandle, resolution);
  }

  float getDpi()
  {
    return this.dpi;
  }

  /**
   * Triggers a native redraw and clears the rendering flag, so the next renderToBitmap call can
   * trigger a redraw again.
   */
  private void forceRedraw()
  {
    nativeForceRedraw(this.mapHandle);
    this.renderRequest.rendering.set(false);
  }

  /**
   * Captures the map into a bitmap of the given size through the GL thread. It arms the request,
   * forces a redraw if none is pending, and waits up to 30 seconds for onDrawFrame. After a
   * timeout it returns whatever bitmap the request holds, possibly an older one or null. The
   * finally block sets state to -1 so onDrawFrame goes back to normal drawing.
   */
  Bitmap renderToBitmap(float anchorX, float anchorY, int width, int height)
  {
    if (this.mapHandle != 0L)
    {
      this.renderRequest.prepare(anchorX, anchorY, width, height);
      if (this.renderRequest.rendering.compareAndSet(false, true))
        forceRedraw();
      try
      {
        this.renderRequest.doneLatch.await(30L, TimeUnit.SECONDS);
        return this.renderRequest.getBitmap();
      }
      catch (InterruptedException interruptedException)
      {
        interruptedException.printStackTrace();
      }
      finally
      {
        this.renderRequest.state = -1;
      }
    }
    return null;
  }

  /**
   * Draws one symbol on the geometry into a new width by height bitmap. A missing map, symbol or
   * geometry gives null, and any failure is logged and rethrown as IllegalArgumentException.
   */
  Bitmap createSymbolSwatch(Symbol symbol, Geometry geometry, int width, int height, int background)
  {
    if ((this.mapHandle == 0L) || (symbol == null) || (geometry == null))
      return null;
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    try
    {
      // Red and blue are swapped for the native side
      nativeCreateGraphicImage(this.mapHandle, symbol.toJson(), Color.argb(Color.alpha(background), Color.blue(background), Color.green(background), Color.red(background)), bitmap, GeometryEngine.geometryToEsriShape(geometry));
      return bitmap;
    }
    catch (Exception exception)
    {
      Log.e("ArcGIS", "Can not create the swatch for the symbol.", exception);
      throw new IllegalArgumentException(exception);
    }
  }

  /**
   * Batches several swatches into one native call. Mismatched or null arrays return an empty
   * array. A failure on any element, such as a null symbol, is logged and rethrown as
   * IllegalArgumentException with no partial result.
   */
  Bitmap[] createSymbolSwatches(Symbol[] symbols, Geometry[] geometries, int width, int height, int background)
  {
    if ((this.mapHandle == 0L) || (symbols == null) || (geometries == null) || (symbols.length != geometries.length))
      return new Bitmap[0];
    Bitmap[] bitmaps = new Bitmap[symbols.length];
    String[] symbolJsons = new String[symbols.length];
    Object[] shapes = new Object[symbols.length];
    try
    {
      int index = 0;
      while (index < symbols.length)
      {
        symbolJsons[index] = symbols[index].toJson();
        shapes[index] = GeometryEngine.geometryToEsriShape(geometries[index]);
        bitmaps[index] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        index++;
      }
      // Same red/blue swap as the single swatch: background 0xFF112233 is sent as argb(0xFF, 0x33,
      // 0x22, 0x11).
      nativeCreateGraphicImages(this.mapHandle, symbolJsons.length, symbolJsons, shapes, width, height, Color.argb(Color.alpha(background), Color.blue(background), Color.green(background), Color.red(background)), bitmaps);
      return bitmaps;
    }
    catch (Exception exception)
    {
      Log.e("ArcGIS", "Can not create the swatch for the symbol.", exception);
      throw new IllegalArgumentException(exception);
    }
  }

  long getGpsLayerHandle()
  {
    if (this.mapHandle != 0L)
      return nativeGetGPSLayer(this.mapHandle);
    return 0L;
  }

  /**
   * Synchronized with resume and updatePause, so the handle cannot be recreated or paused while a
   * lock is being taken. Returns 0 without a map; unlockMap ignores 0, so callers can pair the two
   * unconditionally.
   */
  protected synchronized long lockMap()
  {
    if (this.mapHandle != 0L)
      return nativeLock(this.mapHandle);
    return 0L;
  }

  void unlockMap(long lockedHandle)
  {
    if (lockedHandle != 0L)
      nativeUnlock(lockedHandle);
  }

  public void setWrapAround(boolean wrapAround)
  {
    // The flag is stored even with no map, so it is kept as the wished setting until one exists.
    this.wrapAround = wrapAround;
    if (this.mapHandle != 0L)
    {
      if (wrapAround)
        nativeEnableWrapAround(this.mapHandle);
      else
        nativeDisableWrapAround(this.mapHandle);
    }
  }

  public boolean isWrapAround()
  {
    // Native code is asked only when wrap-around was requested; a false flag is returned as is.
    if ((this.wrapAround) && (this.mapHandle != 0L))
      return nativeIsWrapAroundEnabled(this.mapHandle);
    return this.wrapAround;
  }

  public void initMagnifier(Bitmap frame, Bitmap mask)
  {
    if (this.mapHandle != 0L)
      nativeInitMagnifier(this.mapHandle, frame, mask);
  }

  public void displayMagnifierAt(float x, float y)
  {
    if (this.mapHandle != 0L)
      nativeDisplayMagnifierAt(this.mapHandle, x, y);
  }

  public void toggleMagnifier(boolean visible)
  {
    if (this.mapHandle != 0L)
      nativeToggleMagnifier(this.mapHandle, visible);
  }

  public void setInteracting(boolean interacting)
  {
    if (this.mapHandle != 0L)
      nativeSetInteracting(this.mapHandle, interacting);
  }

  public void setSelectionColorWidth(int width)
  {
    if (this.mapHandle != 0L)
      nativeSetSelectionColorWidth(this.mapHandle, width);
  }

  public void setMaxScale(double scale)
  {
    if (this.mapHandle != 0L)
      nativeSetMaxScale(this.mapHandle, scale);
  }

  public double getMaxScale()
  {
    if (this.mapHandle != 0L)
      return nativeGetMaxScale(this.mapHandle);
    return 0.0D;
  }

  public void setMinScale(double scale)
  {
    if (this.mapHandle != 0L)
      nativeSetMinScale(this.mapHandle, scale);
  }

  public double getMinScale()
  {
    if (this.mapHandle != 0L)
      return nativeGetMinScale(this.mapHandle);
    return 0.0D;
  }

  void setAnimationListener(MapAnimationListener listener)
  {
    this.animationListener = listener;
  }

  static abstract interface SizeChangedListener
  {
    public abstract void onMapSurfaceSizeChanged();
  }

  static final class LayerEntry
  {
    Layer layer;
    int index;

    public LayerEntry(Layer layer, int index)
    {
      this.layer = layer;
      this.index = index;
    }
  }

  static class RenderRequest
  {
    /**
     * Holds the latest snapshot. onDrawFrame reuses it when the next request has the same size and
     * recycles it otherwise.
     */
    Bitmap bitmap;
    /**
     * True while a forced redraw for a snapshot is pending; forceRedraw clears it.
     */
    AtomicBoolean rendering = new AtomicBoolean(false);
    CountDownLatch doneLatch = null;
    /**
     * -1 idle or finished, 0 snapshot requested. onDrawFrame also treats 1 as a normal draw.
     */
    short state = -1;
    float anchorX = 0.0F;
    float anchorY = 0.0F;
    int width = 0;
    int height = 0;
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    RenderRequest()
    {
      // The options object is static, so each new request sets the same shared flag again.
      decodeOptions.inPurgeable = true;
    }

    public Bitmap getBitmap()
    {
      return this.bitmap;
    }

    public boolean isDone()
    {
      return this.state == 1;
    }

    /**
     * A fresh latch per request means a waiter can never be released by a countdown from an
     * earlier snapshot.
     */
    void prepare(float anchorX, float anchorY, int width, int height)
    {
      this.anchorX = anchorX;
      this.anchorY = anchorY;
      this.width = width;
      this.height = height;
      this.state = 0;
      this.doneLatch = new CountDownLatch(1);
    }
  }

  static
  {
    // Runs once at class load, before any instance can call a native method.
    RuntimeHelper.initialize();
    excludedModels = new HashSet();
    excludedModels.add("PC36100");
    excludedModels.add("Nexus One");
  }
}
