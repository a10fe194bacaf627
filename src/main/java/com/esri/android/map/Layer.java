/*
 * Abstract base for map layers that wraps a native layer handle and keeps Java-side copies of
 * display, scale, extent, credential and popup settings. Construction builds a main-thread handler
 * for status events, and then creates a native layer, takes one given by the caller, or leaves the
 * handle at zero. Initialization runs `initLayer` on a service executor, and subclasses report
 * progress through `changeStatus` and `updateSpatialReferenceStatus`. Those methods post messages
 * to the listener handler and to `statusHandler`. Most native setters run only while the handle is
 * non-zero, and `recycle` releases the handle once, after which those setters are ignored.
 */
package com.esri.android.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.popup.Popup;
import com.esri.android.map.popup.PopupLayer;
import com.esri.android.map.popup.PopupLayoutInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.portal.WebMapLayer;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Layer {

  /**
   * Zero means no native layer exists or it has been released; volatile so a release on one thread
   * is seen by setters on others.
   */
  protected volatile long nativeHandle = 0L;

  boolean visible = true;
  float opacity = 1F;
  OnStatusChangedListener onStatusChangedListener;
  
  /**
   * NaN marks a scale the caller never set, which lets `initializeMinMaxScale` tell explicit
   * values from service defaults.
   */
  private double minScale = Double.NaN, maxScale = Double.NaN;

  private String name;
  //load referenced service
  String url;
  // for dynamic layer
  Map<Integer, String> queryUrls = null;
  /**
   * Hash of `url`, updated only when `setUrl` gets a non-null value, so it stays 0 until then.
   */
  int urlHashCode;
  /**
   * Future of the most recent `startInitialization` submission, awaited by `waitForInitialized`.
   */
  private Future<?> initTask;
  final transient Handler eventHandler ;
  
  private String title;
  private Envelope fullExtent;
  private SpatialReference defaultSpatialReference;
  private boolean webMapBaselayer = false;
  private boolean showLegend = true;
  protected UserCredentials credentials = null;
  /**
   * Becomes true only when `recycle` actually released a live handle.
   */
  private volatile boolean recycled = false;
  protected Map<Integer, ArcGISPopupInfo> popUpInfos;
  protected Object serviceInfo = null;
  /**
   * Held weakly so the layer does not keep the loader or web map layer alive, and
   * `loadServiceInfo` falls back to direct execution once either is collected.
   */
  private WeakReference<WebMapLayerLoader> webMapLoaderRef;
  private WeakReference<WebMapLayer> webMapLayerRef;
  Layer parent = null;
  private boolean renderNativeResolution = false;
  private String webMapLayerID;

  MapSurface surface = null;
  /**
   * Zero until a status is reported, 1 after INITIALIZED, and -1 after any other status; only 1
   * counts as initialized.
   */
  private final AtomicInteger initializationState = new AtomicInteger(0);
  /**
   * Secondary receiver of status messages; `dispatchStatus` skips it while it is null.
   */
  transient Handler statusHandler = null;
  private int renderResolution = 0;
  /**
   * Negative means not yet fetched; `getDpi` caches the native value here.
   */
  float dpi = -1;

  /**
   * With `createLayer` false the handle stays 0, so every handle-guarded setter does nothing until
   * a handle is assigned.
   */
  protected Layer(boolean createLayer) {
    this.eventHandler = createStatusHandler();
    if (createLayer) {
      this.nativeHandle = create();
    }
      
  }

  public Layer() {
    this.eventHandler = createStatusHandler();
    
    this.nativeHandle = create();
  }

  /**
   * Adopts an existing native handle, which `recycle` will later release.
   */
  protected Layer(long nativeLayerHandle) {
    this.eventHandler = createStatusHandler();
    this.nativeHandle = nativeLayerHandle;
    
  }

  /**
   * Creates the main-thread handler that relays status messages to the onStatusChangeListener.
   */
  private Handler createStatusHandler() {
    // Bound to the main looper so the listener always runs on the UI thread, whichever thread
    // posted the status.
    return new Handler(
        Looper.getMainLooper(), 
        new Handler.Callback() {

          @Override
          public boolean handleMessage(Message msg) {
            // Returning false when no listener is set lets the plain Handler's own `handleMessage`
            // run, which does nothing here.
            boolean result = false;

            // dispatch the status event
            if (onStatusChangedListener != null) {

              // extract the status event information from the
              // message
              Bundle b = msg.getData();
              // Only the integer that `dispatchStatus` put under "status" travels in the bundle,
              // so the status is rebuilt from that value alone.
              OnStatusChangedListener.STATUS status = OnStatusChangedListener.STATUS.fromInt(b.getInt("status"));

              // delegate/relay the event handling to an interface listener
              onStatusChangedListener.onStatusChanged(Layer.this, status);
              result = true;
            }
            return result;
          }
        }
    );
    
  }

  void setServiceInfo(Object info) {
    serviceInfo = info;
  }
  
  Object getServiceInfo() {
    return serviceInfo;
  }
  
  /**
   * The ID is copied into a strong field so `getWebMapLayerID` keeps working after the weakly held
   * web map layer is collected.
   */
  void setWebMapLayerSource(WebMapLayerLoader loader, WebMapLayer webMapLayer) {
    webMapLoaderRef = new WeakReference<WebMapLayerLoader>(loader);

    webMapLayerRef = new WeakReference<WebMapLayer>(webMapLayer);
    if (webMapLayer != null) {
      this.webMapLayerID = webMapLayer.getID();
    }
  }

  /**
   * When both the loader and the web map layer are still reachable, the loader runs the task and
   * may supply new credentials; otherwise the callable is run directly. Either way it must be a
   * `ServiceTask`, or the cast throws.
   */
  protected <T> T loadServiceInfo(Callable<T> callable) throws Exception {
    WebMapLayer wml = webMapLayerRef == null?null:webMapLayerRef.get();
    WebMapLayerLoader loader = webMapLoaderRef == null?null:webMapLoaderRef.get();
    T result = null;
    if (!(wml == null || loader == null)) {
      final LayerLoadTask.ServiceInfoResult sir = loader.loadServiceInfo((ServiceTask<?>) callable, this, wml);
      
      if (sir == null) {
        // null is returned when the query was canceled
        return null;
      }
      credentials = sir.credentials; // update the credentials retrieved during the server info load
      result = (T) sir.serviceInfo; // the returned server object info
    } else {
      result = (T) ((ServiceTask<T>)callable).execute(); // execute the callable directly
    }
    return result;
  }
  
  protected abstract long create();

  protected abstract void initLayer();

  /**
   * Clearing `serviceInfo` forces the next `initLayer` run to fetch the service description again
   * with the new credentials.
   */
  public void reinitializeLayer(UserCredentials credentials) {
    setCredentials(credentials);
    serviceInfo = null;
    startInitialization();
  }
  
  /**
   * Runs `initLayer` asynchronously; if the executor rejects the task, `initTask` keeps its
   * previous value.
   */
  void startInitialization() {
    try {
      initTask = getServiceExecutor().submit(new Runnable() {
        
        @Override
        public void run() {
          Layer.this.initLayer();
          
        }
      });
    } catch (RejectedExecutionException e){
      // do nothing if task couldn't be scheduled
    }

  }
  
  /**
   * Blocks until the last submitted `initLayer` finishes, rethrowing its failure wrapped in
   * `ExecutionException`; returns at once if initialization was never started.
   */
  protected void waitForInitialized() throws InterruptedException, ExecutionException {
    
    if (initTask != null) {
      initTask.get();
    }
    
  }
  
  @Override
  protected void finalize() throws Throwable {
    // Releases native memory when the object is collected; `recycle` does nothing on a second
    // call, so an explicit earlier recycle is harmless.
    this.recycle() ;
  }
  

  public void recycle() {
    // The handle is zeroed before `nativeRelease` inside the lock, so concurrent `recycle`,
    // `finalize` or `lock` calls can never use or free a released handle.
    synchronized (this) {
      if (this.nativeHandle != 0) {
        long handle = nativeHandle;
        nativeHandle = 0;
        nativeRelease(handle);
        recycled = true;
      }
      

    }
  }

  public boolean isRecycled() {
    return recycled;
  }

  public boolean isVisible() {
    return this.visible;
  }

  /**
   * While the handle is 0 the call is ignored and the Java field keeps its old value; `setOpacity`
   * behaves the same way.
   */
  public void setVisible(boolean visible) {
    if (this.nativeHandle != 0) {
      nativeSetVisible(this.nativeHandle, visible) ;
      this.visible = visible;
    }
  }

  public float getOpacity() {
    return this.opacity;
  }

  public void setOpacity(float opacity) {
    if (this.nativeHandle != 0) {
      nativeSetOpacity(this.nativeHandle, opacity);
      this.opacity = opacity;
    }
  }

  public void setOnStatusChangedListener(
      OnStatusChangedListener onStatusChangedListener) {
    this.onStatusChangedListener = onStatusChangedListener;
  }

  /**
   * Every status except INITIALIZED marks the layer as not initialized. The listener gets the
   * status itself, while `statusHandler` gets LAYER_LOADING_FAILED carrying that status's error.
   */
  protected void changeStatus(STATUS status) {

    if (status == STATUS.INITIALIZED) {
      setInitialized(true);
    } else {
      setInitialized(false);
    }

    dispatchStatus(eventHandler, status);
    if (status!=STATUS.INITIALIZED)
      dispatchStatus(statusHandler, STATUS.fromInt(STATUS.LAYER_LOADING_FAILED.getValue(), status.getError()));
  }
  
  private void dispatchStatus(Handler handler, STATUS status) {
    
    if (handler != null) {
      // `msg.obj` carries the layer so receivers of `statusHandler` can tell which layer reported.
      Message msg = handler.obtainMessage();
      Bundle b = new Bundle();
      b.putInt("status", status.getValue());
      msg.setData(b);
      msg.obj = this;

      // send event message
      handler.sendMessage(msg);
    }
   }

  private void setInitialized(boolean val) {
	 this.initializationState.set(val?1:-1);
  }

  public boolean isInitialized() {
    int state = initializationState.get();
	if (state == 1) {
      return true;
    }
    return false;
  }

  public String getName() {
    return name;
  }

  /**
   * The name is always kept in Java but sent to native code only when the handle is live and the
   * name is non-null and non-empty.
   */
  public void setName(String name) {
    this.name = name;
    if (this.nativeHandle != 0 ) {
         if(name != null && name.length() > 0)
         nativeSetName(this.nativeHandle, name);
    } 
  }
  /**
   * A null URL is ignored, keeping the previous URL and hash.
   */
  protected void setUrl(String url) {
    if (url != null) {  
      this.url = url;
      this.urlHashCode = this.url.hashCode();
    }
  }

  public String getUrl() {
    if (this.url == null)
      return null;
    return this.url;
  }

  public void setQueryUrls(Map<Integer, String> queryUrls) {
    this.queryUrls = queryUrls;
  }

  public String getQueryUrl(int layerID) {
    return this.queryUrls==null ? null : queryUrls.get(layerID);
  }
  
  public int getUrlHashCode() {
    return this.urlHashCode;
  }
  
  /**
   * Bounds are sent as xmin, ymin, xmax, ymax, the same order `getInitialExtent` reads back.
   */
  protected void setInitialExtent(Envelope extent) {
    if (this.nativeHandle != 0 && extent != null){
          nativeSetInitialExtent(
              this.nativeHandle,
              extent.getXMin(),
              extent.getYMin(),
              extent.getXMax(),
              extent.getYMax()
              );
    }
  }

  public UserCredentials getCredentials() {
    return credentials == null?null:credentials.getCopy();
  }


  protected void setCredentials(UserCredentials credentials) {
    this.credentials = credentials == null?null:credentials.getCopy();
  }


  /**
   * Only a native result of exactly four values becomes an Envelope; any other length, or a
   * released handle, gives null.
   */
  protected Envelope getInitialExtent() {
    double[] bbox;
    if (this.nativeHandle != 0) {
      bbox = navtiveGetInitialExtent(this.nativeHandle);
      if(bbox != null && bbox.length == 4){
        return new Envelope(bbox[0], bbox[1], bbox[2], bbox[3]);
      } else {
        return null;
      }
    } else {
      return null;
    }
  }
  
  protected void setFullExtent(Envelope extent) {
    this.fullExtent = extent;
  }

  public Polygon getExtent() {
    if (this.surface != null) {
      return this.surface.getExtentPolygon();
    }
    return null;
  }

  /**
   * A non-empty extent set from Java takes priority, and the native full extent is used only as a
   * fallback.
   */
  public Envelope getFullExtent() {
    if (this.fullExtent != null && !this.fullExtent.isEmpty()) {
      return this.fullExtent;
    } else if (this.nativeHandle != 0) {
      double[] bbox = nativeGetFullExtent(this.nativeHandle);
      return ((bbox != null)&&(bbox.length == 4)) ?
             new Envelope(bbox[0], bbox[1], bbox[2], bbox[3]) :
             null;
    } else {
      return null;
    }
  }


  //check spatial reference
  protected void updateSpatialReferenceStatus(int SRStatus) {
    // notify the web map loader
    WebMapLayer layer = webMapLayerRef==null?null:webMapLayerRef.get();
    WebMapLayerLoader loader = webMapLoaderRef==null?null:webMapLoaderRef.get();
    // The loader is notified even when the web map layer has been collected, in which case it
    // receives null for it.
    if (loader != null) {
      loader.invokeOnWebMapLoadListener(layer, this, credentials);
    }
    
    // A positive status reports loaded, 0 reports an invalid spatial reference, and a negative one
    // reports failure; for example, -2 sends LAYER_LOADING_FAILED.
    if (SRStatus > 0) {
      dispatchStatus(statusHandler,STATUS.LAYER_LOADED);
    } else if (SRStatus == 0) {
      dispatchStatus(statusHandler, STATUS.fromInt(OnStatusChangedListener.EsriStatusException.SPATIAL_REFERENCE_INVALID));
    } else {
      dispatchStatus(statusHandler,STATUS.LAYER_LOADING_FAILED);
    }
    
    // set the render resolution
    if (renderResolution > 0) {
      // Reapplies a render resolution stored before the surface was attached.
      setRenderResolution(renderResolution);
    }
    
  }

  /**
   * The value is always stored but pushed to the surface only when one is attached and the value
   * is positive.
   */
  void setRenderResolution(int renderResolution) {
    this.renderResolution = renderResolution;
    if (this.surface != null && renderResolution > 0) {
      this.surface.setSelectionColorWidth(renderResolution);
    }
  }

  /**
   * The ID is the native handle itself, so it reads 0 after `recycle`.
   */
  public long getID() {
    return nativeHandle;
  }
  
  public String getWebMapLayerID() {
    return this.webMapLayerID;
  }

  public String getTitle() {
    return title;
  }

  void setTitle(String title) {
    this.title = title;
  }
  
  public Popup createPopup(MapView map, int graphicID, Feature feature) {
    return createPopup(map, graphicID, feature, null, true);
  }
  
  /**
   * Returns null when no popup info is registered for `graphicID`; edit, delete and
   * geometry-update permissions come from `PopupLayer` and are false for any other layer.
   */
  public Popup createPopup(MapView map, int graphicID, Feature feature, PopupLayoutInfo layoutInfo, boolean showDefaultViews) {
    ArcGISPopupInfo popInfo = getPopupInfo(graphicID); 
    if (popInfo == null)
      return null;
    Popup pinInfo = null;
    pinInfo = new Popup(map, popInfo, feature, layoutInfo, showDefaultViews, getCredentials());
    boolean isFeatureEditable = this instanceof PopupLayer?((PopupLayer)this).isPopupEditable(feature):false;
    boolean isFeatureDeletable =this instanceof PopupLayer? ((PopupLayer)this).isPopupDeletable(feature):false;
    boolean isAllowGeometryUpdate =this instanceof PopupLayer? ((PopupLayer)this).isPopupAllowGeometryUpdate(feature):false;
    pinInfo.setEditable(isFeatureEditable);
    pinInfo.setDeletable(isFeatureDeletable);
    pinInfo.setAllowGeometryUpdate(isAllowGeometryUpdate);
    return pinInfo;
  }
  
  public ArcGISPopupInfo getPopupInfo(int graphicID) {
    return popUpInfos == null ? null : popUpInfos.get(Integer.valueOf(graphicID));
  }

  public Map<Integer, ArcGISPopupInfo> getPopupInfos() {
    return this.popUpInfos;
  }

  public void setPopupInfos(Map<Integer, ArcGISPopupInfo> popUpInfos) {
    this.popUpInfos = popUpInfos;
  }
  
  public SpatialReference getSpatialReference() {
    return this.surface ==  null? null : this.surface.getSpatialReference();
  }
  
  public double getResolution() {
    return this.surface == null? Double.NaN : this.surface.getResolution();
  }
  
  public int getWidth() {
    return this.surface == null? 0 : this.surface.getWidth();
  }
  
  public int getHeight() {
    return this.surface == null?0:this.surface.getHeight();
  }
  
  public SpatialReference getDefaultSpatialReference() {
    return this.defaultSpatialReference;
  }

  public boolean isWebMapBaselayer() {
    return webMapBaselayer;
  }
  
  void setWebMapBaselayer(boolean isBaseLayer) {
    this.webMapBaselayer = isBaseLayer;
  }

  public boolean isShowLegend() {
    // Combines this layer's flag with the flag of the topmost ancestor only. For example, child
    // true, parent false and grandparent true give true.
    return this.parent==null?showLegend :showLegend && isLegendVisibleInHierarchy(this.parent);
  }
  
  private boolean isLegendVisibleInHierarchy(Layer l) {
    return l.getParent() ==null ?l.showLegend:isLegendVisibleInHierarchy(l.getParent());
  }

  void setShowLegend(boolean showLegend) {
    this.showLegend = showLegend;
  }

  public Layer getParent() {
    return this.parent;
  }

  /**
   * A live handle reads the native value; otherwise the cached Java value is returned, which is
   * NaN if never set. `getMinScale` works the same way.
   */
  public double getMaxScale() {
    return this.nativeHandle == 0 ? this.maxScale: nativeGetMaxScale(this.nativeHandle);
  }

  public double getMinScale() {
    return this.nativeHandle == 0 ? this.minScale: nativeGetMinScale(this.nativeHandle);
  }

  /**
   * The value is always cached, but only positive values reach native code, so 0 is kept in Java
   * while native keeps its old scale. `setMinScale` follows the same rule.
   */
  public void setMaxScale(double maxScale) {
    if (this.nativeHandle != 0 && maxScale > 0) {
      nativeSetMaxScale(this.nativeHandle, maxScale);
    }
    this.maxScale = maxScale;
  }

  public void setMinScale(double minScale) {
    if (this.nativeHandle != 0 && minScale > 0) {
      nativeSetMinScale(this.nativeHandle,minScale);
    } 
    this.minScale = minScale;
  }

  protected void setDefaultSpatialReference(SpatialReference spatialReference) {
    this.defaultSpatialReference = spatialReference;
  }

    /**
     * In native-resolution mode the surface DPI is used, or 0 without a surface. Otherwise the
     * native value is fetched once and cached, though a negative native result is fetched again on
     * the next call.
     */
    protected float getDpi() {
      // Get the pixels per inch information from the surface if the renderNativeResolution property is set to true
      if (renderNativeResolution) {
        return surface == null ? 0: surface.getDpi();
      }
      
      // Get the render pixels per inch from the native layer
      if (dpi < 0) {
        dpi = nativeGetRenderPixelsPerInch(this.nativeHandle);
      }
      
      return dpi;
    }

    protected boolean verifyCredentials() {
      return false;
    }

    /**
     * Synchronized with `recycle`, so a handle cannot be released mid-call; returns 0 for a
     * recycled layer. Its result should be handed to `unlock`, which ignores 0.
     */
    protected synchronized long lock() {
      return this.nativeHandle==0 ? 0 : nativeLock(this.nativeHandle);
    }

    protected void unlock(long valueToRestore) {
        if (valueToRestore != 0)
          nativeUnlock(valueToRestore);
    }

	/**
	 * Explicit settings win over service values. For example, a user minScale of 5000 and a
	 * service value of 10000 apply 5000, while an unset max with service 0 stores 0 without
	 * reaching native code.
	 */
	protected void initializeMinMaxScale(double minScale2, double maxScale2) {
		// minScale2 and maxScale2 cannot override explicit user customization
		double min = Double.isNaN(this.minScale) ? minScale2 : this.minScale;
		if (!Double.isNaN(min)) {
		  setMinScale(min);
		}
		double max = Double.isNaN(this.maxScale) ? maxScale2 : this.maxScale;
		if (!Double.isNaN(max)) {
		  setMaxScale(max);
		}
		
	}
	
	/**
	 * Uses the surface's pending-task executors once a surface is attached, otherwise those of
	 * ThreadPools.
	 */
	protected ExecutorService getPoolExecutor() {
      return this.surface!=null?this.surface.pendingTasks.poolExecutor:ThreadPools.poolExecutor;
    }
	
	protected void setRenderNativeResolution(boolean renderResolution) {
	  this.renderNativeResolution = renderResolution;
	}
	
	/**
	 * Gets a value indicating whether the layer renders with the native pixel resolution defined by the MapView.
	 * @return {boolean} true if native resolution is enabled for this layer; otherwise return false.
	 */
	public boolean isRenderNativeResolution() {
	  return this.renderNativeResolution;
	}
	
	
	protected void setRenderPixelsPerInch(float pixelsPerInch) {
	  if (this.nativeHandle != 0) {
	    nativeSetRenderPixelsPerInch(this.nativeHandle, pixelsPerInch);
	  }
	  
	}
	
	/**
	 * Executor used for `initLayer`; it switches to the surface's executor once a surface is
	 * attached.
	 */
	protected ExecutorService getServiceExecutor() {
       return this.surface != null?this.surface.pendingTasks.serviceExecutor:ThreadPools.serviceExecutor;
    }

    native void nativeSetInitialExtent(long handle, 
                                     double minX, double minY, double maxX, double maxY);
    native double[] navtiveGetInitialExtent(long handle);
    native double[] nativeGetFullExtent(long handle);
    native void nativeSetVisible(long handle, boolean visible) ;
    native void nativeSetName(long handle, String name);
    native void nativeSetOpacity(long handle, float opacity);
    native double nativeGetMaxScale(long handle);
    native double nativeGetMinScale(long handle);
    native void nativeSetMaxScale(long handle, double maxScale);
    native void nativeSetMinScale(long handle,double minScale);
    native void nativeRelease(long handle);
    native long nativeLock(long handle);
    native long nativeUnlock(long valueToRestore);
    
    // Change ppi.
    native void nativeSetRenderPixelsPerInch(long handle, float pixelsPerInch);
    
    // Get ppi.
    native float nativeGetRenderPixelsPerInch(long handle);
    
  static {
    // Runs `RuntimeHelper.initialize` when the class loads, before any instance can call these
    // native methods.
    RuntimeHelper.initialize();
  }
  
}
