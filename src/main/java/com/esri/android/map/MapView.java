package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.esri.android.map.LocationDisplayManager.AutoPanMode;
import com.esri.android.map.MapOptions.MapType;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnMapEventListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.WebMap;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a map including the map UI and map contents, such as layers and
 * graphics.
 * <p>
 * MapView is constructed through its constructors or inflated from XML
 * resources. Layers can be added to MapView using {@link #addLayer(Layer)
 * addLayer} method.
 * </p>
 * <p>
 * MapView also supports touch gestures such as panning, flinging and
 * pinching, so that users can interact with the map.
 * </p>
 */

public class MapView extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {

  final MapSurface mapSurface;

  private boolean allowRotationByPinch = false;

  /*
   * Center point of the screen.
   */
  int centerX;
  int centerY;
  int viewWidth;
  int viewHeight;
  /**
   * Last requested rotation in degrees, kept so it can be applied when the map finishes loading.
   */
  double rotation = 0.0;
  /**
   * Initial extent from a web map. applyInitExtent treats it as coordinates in spatial reference
   * 4326.
   */
  Envelope initExtent = null;

  // number format used when parsing the XML attributes
  static NumberFormat numberFormat = NumberFormat.getInstance();

  /**
   * Last touch position during pinch/stretch/rotation.
   */
  private float touchCenterX;
  private float touchCenterY;

  /**
   * The location service that provides GPS data
   */
  LocationService locationService;
  /**
   * The location display manager that provides location data
   */
  LocationDisplayManager locationDisplayManager;

  /**
   * True if we need to start the location display in onInitalized
   */
  boolean startLocationDisplay = false;

  Drawable gpsSymbol;

  /**
   * Callout associated with the map view. It's considered as part of the view.
   */
  Callout callout = null;
  /**
   * -1 means no calloutStyle attribute was given.
   */
  private int calloutStyle = -1;

  /**
   * True while a showing callout is hidden for an animation, so onAnimationFinished shows it
   * again.
   */
  boolean calloutHidden = false;

  String bingMapsAppId = null;

  /**
   * The ESRI and Bing logo views
   */
  EsriLogoView esriLogoView = null;
  
  /**
   * The map grid
   */
  private Grid grid = null;
  
  /**
   * If the map view is constructed through {@link #MapView(Context, MapOptions)}.
   * The map options are defined in {@link MapOptions}.
   */
  MapOptions mapOptions;

    /**
     * A flag that signal if we have checked to init the Magnifier.
     */
  boolean magnifierInitialized = false;
  
  /**
   * A flag signaling if map displays a magnfier during long press.
   */
  boolean showMagnifierOnLongPress = false;
  
  boolean allowMagnifierToPanMap = false;

  /**
   * Location modes written by retainState: off, LocationDisplayManager on, LocationService
   * started.
   */
  private static final int MODE_OFF = 0;
  private static final int MODE_ON = 1;
  private static final int MODE_PAUSED = 2;

  private static final int MODE_DEFAULT = 0;
  private static final int MODE_ALT = 1;

  /**
   * Cache for areAllLayersTiled: 0 unchecked, 1 all tiled, -1 at least one non-tiled layer.
   */
  private AtomicInteger tiledLayerCheck = new AtomicInteger(0);

  static class CredentialedFeatureLayer extends ArcGISFeatureLayer {
    public CredentialedFeatureLayer(String url, MODE mode,
        UserCredentials usercreds) {
      super(url, mode, usercreds);
    }
  }

  /**
   * A handler for status events from the map and its layers.
   */
  final transient Handler statusHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // return if map has been recycled
      if (isRecycled()) {
        // Messages that arrive after recycle() are dropped unhandled.
        return false;
      }
      // The status arrives as an int under the "status" key of the message data, as written by
      // sendStatus.
      int status_code = msg.getData().getInt("status");
      STATUS status = STATUS.fromInt(status_code);
      Object source = MapView.this;
      boolean bHandled = false;
      switch (status) {
      // Callout and location display requested before loading are applied here, once the map has
      // an extent to place them on.
      case INITIALIZED:
        // apply the initial states
        applyInitialState();
        // If the callout was requested to show, show it
        if (callout != null && callout.isShowing()) {
          callout.show();
        }
        // If start location display was requested, start it
        if (startLocationDisplay && locationDisplayManager != null) {
          locationDisplayManager.start();
        }
        bHandled = dispatchStatusHandled(status_code, source);
        break;

      case LAYER_LOADED:
        source = msg.obj;
        updateBingLogo((Layer) source);

        // init the MapView only when the init state is not initialized yet
        if(isLayerReady((Layer) source, 1)){
          // Runs only for the base layer's first successful load. The initial extent is applied
          // once, and the listener hears INITIALIZED for the MapView before the LAYER_LOADED
          // dispatched below.
          applyInitialState();
            // notify the client that the map is ready
            if (statusChangedListener != null) {
                statusChangedListener.onStatusChanged(MapView.this, STATUS.INITIALIZED);
            }
        }

        // Center and zoom from the MapOptions are applied to tiled layers only. For OSM this is
        // any tiled layer. For other map types it is only a layer whose URL is one of the map
        // type's URLs.
        if (null != mapOptions) {
          if (source instanceof TiledServiceLayer) {
            TiledServiceLayer lyr = (TiledServiceLayer) source;
            // only when you have constructed mapview from mapoption
            if (mapOptions.mapType == MapType.OSM) {
              applyLayerZoom(lyr);
            } else {
              for (String layerURL : mapOptions.mapType.getUrls()) {
                if (lyr.getUrl().equals(layerURL)) {
                  applyLayerZoom(lyr);
                }
              }
            }
          }
        }
        bHandled = dispatchStatusHandled(status_code, source);
        break;
      case INITIALIZATION_FAILED:
        // sendStatus puts the MapView in msg.obj, so equality with MapView.this tells a map-level
        // failure apart from a layer failure, where msg.obj is the layer.
        if (msg.obj == source) {
          // A failure of the map itself marks the state failed only while it is still 0. A later
          // base-layer failure then finds the compareAndSet already spent and sends no second
          // map-level failure.
          mapSurface.initState.compareAndSet(0, -1);
          bHandled = dispatchStatusHandled(status_code, source);
        } else {
          source = msg.obj;
          bHandled = dispatchStatus(status_code, source);
          onLayerStatus((Layer) source);
        }
        break;

      case LAYER_LOADING_FAILED:
        source = msg.obj;
        bHandled = dispatchStatus(status_code, source);
        onLayerStatus((Layer) source);
        break;
      default:
        break;
      }

      return bHandled;
    }

    boolean dispatchStatus(int status_code, Object source) {
      if (statusChangedListener != null) {
        STATUS status = STATUS.fromInt(status_code);
        statusChangedListener.onStatusChanged(source, status);
        return true;
      }

      return false;
    }

    boolean dispatchStatusHandled(int status_code, Object source) {
      if (statusChangedListener != null) {
        STATUS status = STATUS.fromInt(status_code);
        statusChangedListener.onStatusChanged(source, status);
        return true;
      }

      return false;
    }

    // Reports INITIALIZATION_FAILED for the MapView itself when the failing layer is the base
    // layer. isLayerReady returning true here means this call just set the state to -1, so the
    // report is sent once.
    void onLayerStatus(Layer src_layer) {
      /*
       * If the base layer fails, there will be no chance for the map view to
       * call the applyInitExtent, send a failure message.
       */
      if (isLayerReady(src_layer, -1)
          && statusChangedListener != null
          && mapSurface.initState.get() == -1) {
        statusChangedListener.onStatusChanged(MapView.this,
            STATUS.INITIALIZATION_FAILED);
      }
    }

    /*
     * Updates the init state (0 initializing, 1 initialized, -1 failed) if the
     * layer is the base layer.
     */
    private boolean isLayerReady(Layer layer, int status) {
      try {
        // Serialises updates of the init state, because map-level and layer-level status messages
        // can both touch it. The state moves 0 to 1 on base-layer load or 0 to -1 on failure. Once
        // it is 1, nothing here changes it again.
        synchronized (mapSurface.initState) {
          // Only the layer at index 0 counts as the base layer, matched by ID. Any other layer's
          // status leaves the init state alone and returns false.
          if (mapSurface.layers.get(0).getID() == layer.getID()) {
            if (mapSurface.initState.get() != 1) {
              if (status == 1) {
                mapSurface.initState.set(1);
                return true;
              } else {
                // For a failure status this is true only for the first caller that moves 0 to -1.
                // A second failure, or one after the map itself failed, returns false, so the
                // failure is reported at most once.
                return mapSurface.initState.compareAndSet(0, -1);
              }
            }
          }
        }
      } catch (IndexOutOfBoundsException ex) {
        // An empty layer list means there is no base layer yet, so nothing is ready.
        return false;
      }
      return false;
    }
  });

  /**
   * Builds one SQLite-style cache file name per tiled layer, from the layer's URL hash and the
   * layer count before it is added. Example: hash 12345 with 2 layers already present gives
   * "esritiles12345.2.db" in the cache directory. A null context gives a null path.
   */
  private final static String createTileCachePath(Context ctx,
      TiledServiceLayer lyr, int cntLyrs) {
    String cachePath = null; 

    if (null != ctx) {
      File cacheDir = RuntimeHelper.getCacheDirectory(ctx);      
      cachePath = new File(cacheDir, "esritiles" + lyr.getUrlHashCode() + "."
          + String.valueOf(cntLyrs) + ".db").getAbsolutePath();
    }
    return cachePath;
  }

  /*
   * Event handling.
   */
  OnZoomListener zoomListener = null;
  OnPanListener panListener = null;
  OnLongPressListener longPressListener = null;
  OnPinchListener pinchListener = null;
  OnSingleTapListener singleTapListener = null;

  OnStatusChangedListener statusChangedListener = null;

  /**
   * Remember the event parameters of zoom-in, zoom-out, and pinch which
   * are pending on the completion of an animation.
   */
  private float pendingX;
  private float pendingY;
  private double pendingScale;
  /**
   * True while a zoom listener still owes a postAction for a zoom started by zoomAt.
   */
  private boolean pendingAction = false;

  /*
   * The listener to the map animation
   */
  private MapAnimationListener animationListener = new MapAnimationListener() {
    @Override
    public void onAnimationFinished() {
      // Work is posted only when there is something to restore: popups to refresh, a callout
      // hidden for the animation, or a zoom whose postAction is still owed.
      if (calloutHidden || CalloutPopupWindow.getInstanceCount() > 0
          || pendingAction) {
        post(new Runnable() {
          public void run() {
            if (CalloutPopupWindow.getInstanceCount() > 0) {
              CalloutPopupWindow.refreshAll(MapView.this);
            }

            if (calloutHidden) {
              callout.show();
              callout.calloutView.refresh2();
              // Cleared so the next animation hides and restores the callout again only if it is
              // showing then.
              calloutHidden = false;
            }

            if (pendingAction) {
              pendingAction = false;
              // Completes the zoom started in zoomAt with the same point and factor that were
              // passed to preAction.
              zoomListener.postAction(pendingX, pendingY, pendingScale);
            }
          }
        });
      }
    }

    @Override
    public void onAnimating(boolean isAnimating) {
      // Only the start of an animation hides the callout. Bringing it back is left to
      // onAnimationFinished through calloutHidden.
      if (isAnimating) {
        hideCalloutOnUiThread();
      }
    }
  };


  /**
   * The constructor of MapView through XML definition.
   * 
   * @param context
   *          the Activity context using this MapView.
   * @param attrs
   *          the XML definition of the MapView.
   */
  public MapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);
    init(context, attrs);
  }

  /**
   * Returns null in the layout editor. Every method that uses mapSurface must tolerate null for
   * the view to render there.
   */
  private MapSurface createMapSurface(Context context) {
    if (isInEditMode()) {
      return null;
    }

    // The surface reports status through statusHandler and animations through animationListener,
    // both defined above.
    MapSurface surface = new MapSurface(context, statusHandler);
    surface.setAnimationListener(animationListener);
    addView(surface);

    surface.sizeChangedListener = new MapSurface.SizeChangedListener() {
      @Override
      public void onMapSurfaceSizeChanged() {
        // A size change moves screen positions, so popups and a showing callout are placed again.
        CalloutPopupWindow.refreshAll(MapView.this);

        // move a showing callout to its position again
        if (callout != null && callout.isShowing()) {
          callout.show();
        }
      }
    };
    return surface;
  }

  /**
   * The constructor of MapView through XML definition.
   * 
   * @param context
   *          the Activity context using this MapView.
   * @param attrs
   *          the XML definition of the MapView.
   */
  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);
    init(context, attrs);
  }

  /**
   * The constructor of MapView through API.
   * 
   * @param context
   *          the Activity context using this MapView.
   */
  public MapView(Context context) {
    super(context);
    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);
    init(context, null);
  }

  /**
   * Creates a MapView with a spatial reference and an initial extent.
   * 
   * @param context
   *          The Activity context using this map view.
   * @param spatialReference
   *          the spatial reference of the map
   * @param initialExtent
   *          the initial extent of the map
   */
  public MapView(Context context, SpatialReference spatialReference,
      Envelope initialExtent) {
    super(context);
    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);
    init(context, null);
    // The spatial reference and extent are set only when both are non-null and there is a surface.
    trySetExtent(spatialReference, initialExtent);
  }

  /**
   * Creates a Map View from a web map with an URL.
   * 
   * @param context
   *          The Activity context using this map view.
   * @param webMapUrl
   *          The web map URL.
   * @param username
   *          The user name for logging on to the web map if needed. Null can be
   *          used if not needed.
   * @param password
   *          The password for logging on to the web map if needed. Null can be
   *          used if not needed.
   */
  public MapView(Context context, String webMapUrl, String username,
      String password) {
    // Credentials are built only when a user name is given.
    this(context, webMapUrl, username, password, null, null);
  }

  /**
   * Creates a Map View from a web map with an URL.
   * 
   * @param context
   *          The Activity context using this map view.
   * @param webMapUrl
   *          The web map URL.
   * @param username
   *          The user name for logging on to the web map if needed. Null can be
   *          used if not needed.
   * @param password
   *          The password for logging on to the web map if needed. Null can be
   *          used if not needed.
   * @param bingAppId
   *          The Bing Map App ID to display the Bing map used in the webmap
   */
  public MapView(Context context, String webMapUrl, String username,
      String password, String bingAppId) {
    this(context, webMapUrl, username, password, bingAppId, null);
  }

  /**
   * Creates a Map View from a web map with an URL.
   * 
   * @param context
   *          The Activity context using this map view.
   * @param webMapUrl
   *          The web map URL.
   * @param username
   *          The user name for logging on to the web map if needed. Null can be
   *          used if not needed.
   * @param password
   *          The password for logging on to the web map if needed. Null can be
   *          used if not needed.
   * @param bingAppId
   *          The Bing Map App ID to display the Bing map used in the webmap
   * @param l
   *          An OnMapEventListener listener
   */
  public MapView(Context context, String webMapUrl, String username,
      String password, String bingAppId, OnMapEventListener l) {
    super(context);
    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);
    init(context, null);
    bingMapsAppId = bingAppId;
    loadWebMap(createCredentials(username, password), null, webMapUrl, l);
  }

  /**
   * Creates a Map View from a web map with an URL.
   * 
   * @param context
   *          The context of an activity displaying the MapView.
   * @param webMapUrl
   *          The URL of the WebMap.
   * @param userCreds
   *          A UserCredentials object. It could be null if no credentails is
   *          needed for accessing the webmap.
   * @param bingAppId
   *          A Bing Map application ID. It could be null if there is no Bing
   *          layer in the webmap.
   * @param l
   *          an OnMapEventListener. It could be null.
   */
  public MapView(Context context, String webMapUrl, UserCredentials userCreds,
      String bingAppId, OnMapEventListener l) {
    super(context);
    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);
    init(context, null);
    bingMapsAppId = bingAppId;
    loadWebMap(userCreds, null, webMapUrl, l);
  }

  /**
   * Creates a Map View from a {@link WebMap} object.
   * 
   * @param context
   *          The context of an activity displaying the MapView.
   * @param wm
   *          A WebMap object
   * @param bingAppId
   *          A Bing Map application ID. It could be null if there is no Bing
   *          layer in the webmap.
   * @param l
   *          an OnMapEventListener. It could be null.
   * 
   */
  public MapView(Context context, WebMap wm, String bingAppId,
      OnMapEventListener l) {
    super(context);
    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);
    init(context, null);
    bingMapsAppId = bingAppId;
    loadWebMap(null, null, wm, l);
  }

  /**
   * Creates a Map View from a {@link WebMap} object with a new BaseMap.
   * 
   * @param context
   *          The context of an activity displaying the MapView.
   * @param wm
   *          A WebMap object
   * @param basemap
   *          A BaseMap object
   * @param bingAppId
   *          A Bing Map application ID. It could be null if there is no Bing
   *          layer in both the webmap and the basemap.
   * @param l
   *          an OnMapEventListener. It could be null.
   * 
   */
  public MapView(Context context, WebMap wm, BaseMap basemap,
      String bingAppId, OnMapEventListener l) {
    super(context);
    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);
    init(context, null);
    bingMapsAppId = bingAppId;
    loadWebMap(null, basemap, wm, l);
  }
  
  /**
   * Creates a MapView with the base map layers of a map type.
   * <p>
   * When null is passed in, a topographic layer is added to the map as the
   * base map.
   * 
   * @param context
   *          the context of an activity
   * @param o
   *          the options to set the base map and location. Using default
   *          settings when null is passed in.
   * 
   * @see MapOptions
   */
  public MapView(Context context, MapOptions o) {
    // this(context) builds the surface first. Base layers are added after, with the map options
    // recorded before addMapTypeLayers reads them.
    this(context);
    if (null != o) {
      mapOptions = o;
      addMapTypeLayers();
    } else {
      // With no options, a single topographic tiled layer is added. It is not marked as a web map
      // base layer.
      Layer base = new ArcGISTiledMapServiceLayer(MapType.TOPO.getUrls()[0]);
      addLayer(base);
    }
  }

  private void addMapTypeLayers() {
    if (mapOptions.mapType == MapType.OSM) {
      Layer mapLyr = new OpenStreetMapLayer();
      addLayer(mapLyr, 0);
      // Marked as web map base layers so setMapOptions can remove them and centerAndZoom can use
      // them.
      mapLyr.setWebMapBaselayer(true);
    } else {
      // Each URL is inserted at index 0, so later URLs end up below earlier ones. Example: URLs
      // [A, B] leave B at index 0 and A at 1.
      for (String urlS : mapOptions.mapType.getUrls()) {
        Layer tLyr = new ArcGISTiledMapServiceLayer(urlS);
        addLayer(tLyr, 0);
        tLyr.setWebMapBaselayer(true);
      }
    }
  }

  private void init(Context context, AttributeSet attrs) {
    if (isInEditMode()) {
      return;
    }

    setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
    setAnimationCacheEnabled(false);

    setOnTouchListener(new MapOnTouchListener(context, this));
    setOnHierarchyChangeListener(this);

    setBackgroundColor(Color.DKGRAY);

    // Attributes are parsed before the callout is created so a calloutStyle attribute can be
    // applied to it.
    parseAttributes(attrs);

    getCallout(); // make sure the callout is initialized.
    // -1 means no calloutStyle resource was given.
    if (calloutStyle != -1) {
      callout.setStyle(calloutStyle);
    }

    // The logo view is added last. onChildViewAdded brings it to the front again whenever another
    // child is added later.
    esriLogoView = new EsriLogoView(getContext());
    addView(esriLogoView);
  }

  /**
   * Gets the map attributes defined in XML. These attributes include the
   * initial extent, GPS symbol, callout style, a web map URL, a Bing Maps app
   * ID and the map options.
   * 
   * @param attrs
   *          the input attributes
   */
  private void parseAttributes(AttributeSet attrs) {
    if (attrs == null) {
      return;
    }

    String mapType = null;
    double centerLon = Double.NaN;
    double centerLat = Double.NaN;
    int zoomLevel = 0;
    boolean bIsWebMap = false;

    for (int i = 0; i < attrs.getAttributeCount(); i++) {
      if ("initExtent".compareToIgnoreCase(attrs.getAttributeName(i)) == 0) {
        String initExt = attrs.getAttributeValue(i);
        if (initExt == null) {
          continue;
        }

        initExt = initExt.trim();
        if (initExt.length() <= 0) {
          continue;
        }

        // Expects four numbers separated by single spaces, "xmin ymin xmax ymax". Example: "-120
        // 30 -110 40". The numbers are parsed with the default locale's format.
        String[] coords = initExt.split(" ");
        try {
          double xmin = numberFormat.parse(coords[0]).doubleValue();
          double ymin = numberFormat.parse(coords[1]).doubleValue();
          double xmax = numberFormat.parse(coords[2]).doubleValue();
          double ymax = numberFormat.parse(coords[3]).doubleValue();
          Envelope iniMapExtent = new Envelope(xmin, ymin, xmax, ymax);
          // normalize orders min and max, so the corners may be given in either order.
          iniMapExtent.normalize();
          // do not check whether the extent is empty.
          setExtent(iniMapExtent, 0);
        } catch (ParseException e) {
          Log.e("ArcGIS", "Can not parse MapView.initExtent from xml", e);
        }

      } else if ("gpsSymbol".equalsIgnoreCase(attrs.getAttributeName(i))) {
        // getAttributeResourceValue gives -1 when the attribute is not a resource reference,
        // leaving gpsSymbol unset.
        int rid = attrs.getAttributeResourceValue(i, -1);
        if (rid != -1) {
          gpsSymbol = getContext().getResources().getDrawable(rid);
        }
      } else if ("calloutStyle".equalsIgnoreCase(attrs.getAttributeName(i))) {
        int rid = attrs.getAttributeResourceValue(i, -1);
        calloutStyle = rid;
      } else if ("url".equalsIgnoreCase(attrs.getAttributeName(i))){
        // A url attribute starts loading the web map immediately and keeps the mapoptions
        // attributes from adding base layers.
        bIsWebMap = true;
        String weburl = attrs.getAttributeValue(i);
        loadWebMap(null, null, weburl, null);
      } else if ("appId".equalsIgnoreCase(attrs.getAttributeName(i))){
        bingMapsAppId = attrs.getAttributeValue(i); 
      } else if ("mapoptions.maptype".equalsIgnoreCase(attrs.getAttributeName(i))){
        mapType = attrs.getAttributeValue(i);
      } else if ("mapoptions.center".equalsIgnoreCase(attrs.getAttributeName(i))){
        String center = attrs.getAttributeValue(i);
        if (center == null) {
          continue;
        }

        center = center.trim();
        if (center.length() <= 0) {
          continue;
        }

        // The center is "longitude latitude" separated by a single space. It is used only when
        // both parse.
        String[] coords = center.split(" ");
        try {
          centerLon = numberFormat.parse(coords[0]).doubleValue();
          centerLat = numberFormat.parse(coords[1]).doubleValue();
        } catch (ParseException e) {
          Log.e("ArcGIS", "Can not parse MapView.initExtent from xml", e);
        }        
      } else if ("mapoptions.zoomlevel".equalsIgnoreCase(attrs.getAttributeName(i))){
        // The zoom level defaults to 0 when the attribute is missing or not an integer.
        zoomLevel = attrs.getAttributeIntValue(i, 0);
      }
    }

    // Map-type layers come from XML only when no web map URL was given and a map type is named.
    if (!bIsWebMap && !TextUtils.isEmpty(mapType)) {
      MapOptions mapOptions = new MapOptions(MapType.fromString(mapType));
      if (!Double.isNaN(centerLon) && !Double.isNaN(centerLat)) {
        mapOptions.setCenter(centerLon, centerLat);
      }
      mapOptions.setZoom(zoomLevel);
      this.mapOptions = mapOptions;
      addMapTypeLayers();
    }
  }

  void panMove(float x, float y, float fromx, float fromy, boolean immediate) {
    float dx = x - fromx;
    float dy = y - fromy;

    if (isLoaded()) {
      // A registered pan listener is notified before and after the map pans.
      if (panListener == null) {
        panBy(dx, dy, immediate);
      } else {
        // A registered pan listener brackets the default pan with pre and post calls. It is never
        // called before the map is loaded.
        panListener.prePointerMove(x, y, fromx, fromy);
        panBy(dx, dy, immediate);
        panListener.postPointerMove(x, y, fromx, fromy);
      }
    }
  }

  void panBy(float dx, float dy, boolean immediate) {
    if (dx != 0 || dy != 0) {
      stopAutoPan();
      CalloutPopupWindow.refreshAll(this);
      // The surface receives the negated finger delta. The callout is repositioned after the pan
      // so it stays on its map point.
      mapSurface.pan(-dx, -dy, immediate);
      if (callout != null) {
        callout.calloutView.recomputePosition();
        callout.calloutView.refresh2();
      }
    }

    // Invalidates even for a zero delta.
    postInvalidate();
  }

  /**
   * Zooms in the map at a screen position.
   * 
   */
  void zoomInAt(float x, float y, boolean immediate) {
    if (isLoaded()) {
      // Factor 2.0 is one zoom-in step. zoomOutAt uses 0.5.
      zoomAt(x, y, 2.0, immediate);
    }
  }

  /**
   * Zooms in the map at center position.
   * 
   */
  public void zoomin() {
    zoomin(true);
  }

  /**
   * Zooms in the map at center position.
   * 
   * @param animated
   *          whether to animate the zoom.
   */
  public void zoomin(boolean animated) {
    if (isLoaded()) {
      // centerX/centerY are set in onSizeChanged. Before the first layout they are 0, so the zoom
      // would centre on the top-left corner.
      zoomInAt(centerX, centerY, animated);
    }
  }

  /**
   * Zooms out the map at a screen position.
   */
  void zoomOutAt(float x, float y, boolean immediate) {
    if (isLoaded()) {
      zoomAt(x, y, 0.5, immediate);
    }
  }

  /**
   * Zooms out the map at center position.
   */
  public void zoomout() {
    zoomout(true);
  }

  /**
   * Zooms out the map at center position.
   * 
   * @param animated
   *          whether to animate the zoom.
   */
  public void zoomout(boolean animated) {
    if (isLoaded()) {
      zoomOutAt(centerX, centerY, animated);
    }
  }
  
  /*
   * Zooms the MapView to a mapPoint at screen position (x,y) with a factor.
   */
  private void zoomAt(float x, float y, double factor, boolean immediate) {
    // Any programmatic or gesture zoom hides the callout and switches auto pan off before the
    // surface zooms.
    hideCalloutOnUiThread();
    stopAutoPan();

    mapSurface.zoomAt(factor, x, y, immediate);
    if (locationService != null && locationService.isStarted()) {
      locationService.layer.updateSymbol();
    }

    if (zoomListener != null) {
      // The zoom parameters are kept so postAction can be sent when the animation finishes. A
      // second zoom before then overwrites them, so only the last one gets its postAction.
      pendingAction = true;
      pendingX = x;
      pendingY = y;
      pendingScale = factor;
      zoomListener.preAction(x, y, factor);
    }
  }
  
  /**
   * Hide callout on UI thread. 
   */
  private void hideCalloutOnUiThread() {
    // The callout is hidden directly on the UI thread, otherwise the call is
    // posted to it.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      hideCallout();
    } else {
      post(new Runnable() {
        public void run() {
          hideCallout();
        }
      });
    }
  }

  private void hideCallout() {
    // This method is supposed to be invoked on UI thread!
    if (callout != null && callout.isShowing()) {
      callout.hide();
      // Set only when a callout was actually showing, so onAnimationFinished restores only
      // callouts the animation hid.
      calloutHidden = true;
    }
  }

  /*
   * Generates a proper layout parameter when adding a View to Map.
   * 
   * @see android.view.ViewGroup#generateLayoutParams(android.util.AttributeSet)
   */
  public android.view.ViewGroup.LayoutParams generateLayoutParams(
      AttributeSet attrs) {
    // Every child inflated from XML fills the map, whatever layout attributes it declares.
    return new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT);
  }

  /**
   * Runs for children added after init registered this listener, keeping the logo above later
   * overlays.
   */
  public void onChildViewAdded(View parent, View child) {
    // put the logo view on the front
    this.bringChildToFront(esriLogoView);
  }

  /*
   * Loads a web map to the map view.
   * 
   * @param usercreds UserCredentials
   * 
   * @param replaceBaseMap BaseMap
   * 
   * @param webMapIdOrUrl a WebMap or a URL String
   * 
   * @param l OnMapEventListener
   */
  <V> void loadWebMap(final UserCredentials usercreds,
      final BaseMap replaceBaseMap, final V webMapIdOrUrl,
      final OnMapEventListener l) {
    // Only a listener that is an OnWebMapLoadListener gets load callbacks; other listener types
    // are ignored.
    final WebMapLoadTask webMapLoadTask = new WebMapLoadTask(this,
        replaceBaseMap, l != null && l instanceof OnWebMapLoadListener ? (OnWebMapLoadListener) l
                : null);
    if (mapSurface != null) {
      // Held weakly, so the surface's reference does not keep the task reachable.
      mapSurface.pendingTask = new WeakReference<WebMapLoadTask>(
          webMapLoadTask);
    }

    // A WebMap object loads at once. A URL string is first fetched asynchronously, then the same
    // task runs on the result.
    if (webMapIdOrUrl instanceof WebMap) {
      // set the initExtent;
      initExtent = ((WebMap) webMapIdOrUrl).getInitExtent();
      webMapLoadTask.execute((WebMap) webMapIdOrUrl);
    } else {
      try {
        WebMap.newInstance(new URL((String) webMapIdOrUrl), usercreds,
            new CallbackListener() {
              @Override
              public void onError(Throwable e) {
                if (l != null && l instanceof OnWebMapLoadListener) {
                  MapLoadAction action = ((OnWebMapLoadListener) l)
                      .onWebMapLoadError(MapView.this, null, null, null, e, usercreds);
                  if (action != null && action.getAction() != null) {
                    switch (action.getAction()) {
                    case CONTINUE_OPEN_WITH_THE_PARAMETER:
                      Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
                        // Retries the same web map with the credentials the listener returned.
                        // Each error asks the listener again, so the listener decides when the
                        // retries stop.
                        loadWebMap((UserCredentials) action.getParameter(), replaceBaseMap, webMapIdOrUrl, l);
                      break;
                    default:
                      Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
                    }
                  }
                } else {
                  // Without a web map load listener, errors go out as a map status through the
                  // handler.
                  onWebMapError(e);
                }
              }

              @Override
              public void onCallback(Object obj) {
                onWebMapLoaded((WebMap) obj);
              }

              void onWebMapLoaded(WebMap wm) {
                // set the initExtent;
                initExtent = wm.getInitExtent();
                webMapLoadTask.execute(wm);
              }
            }
        );
      } catch (MalformedURLException e1) {
        onWebMapError(e1);
      }
    }
  }

  /**
   * The callback to be invoked when fails to load a web map from user input.
   * @param e the error
   */
  void onWebMapError(Throwable e) {
    // No status is sent once the map is recycled.
    if (isRecycled()) {
      return;
    }
    // send a status message
    sendStatus(STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_WEBMAP));
    Log.e("ArcGIS", "Can not init the MapView from the given WebMap", e);
  }

  /*
   * Measures the size and position of the map layout view.
   * 
   * @see android.view.ViewGroup#onMeasure(int, int)
   */
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width and height start at zero, so only padding contributes to the requested size.
    int w = 0, h = 0;
    int count = getChildCount();

    // Measure each child
    for (int i = 0; i < count; i++) {
      View v = getChildAt(i);
      if (v.getVisibility() != GONE) {
        measureChild(v, widthMeasureSpec, heightMeasureSpec);
      }
    }

    // Measure total width
    w += getPaddingLeft() + getPaddingRight();
    // Children are measured, but the view's own size counts only padding. With wrap_content it
    // measures to its padding, so it needs an exact or match_parent size.
    int wSpecSize = resolveSize(w, widthMeasureSpec);

    // Measure total height
    h += getPaddingTop() + getPaddingBottom();
    int hSpecSize = resolveSize(h, heightMeasureSpec);

    setMeasuredDimension(wSpecSize, hSpecSize);
  }

  /*
   * Lays out the child View.
   * 
   * @see
   * android.view.ViewGroup#onLayout(boolean, int, int, int, int)
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Layout each child view
    int count = super.getChildCount();
    int left = 0;
    int top = 0;

    for (int i = 0; i < count; i++) {
      View v = getChildAt(i);
      if (v.getVisibility() != GONE) {
        left = getPaddingLeft();
        top = getPaddingTop();
        // Every visible child is laid out at the padding origin with its own measured size, so
        // children stack on top of each other.
        v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
      }
    }

  }

  /*
   * Returns the state of the MapView as a string of the center, the
   * resolution and the location display mode, or an empty string if the map
   * is not loaded.
   */
  public String retainState() {
    // Format is "centerX centerY resolution mode sub", always five space-separated tokens.
    // Example: "100.0 200.0 2.5 1 2". An empty string means the map was not loaded.
    String resultStr = "";
    if (isLoaded()) {
      StringBuilder bdlr = new StringBuilder();

      // Keep the center in the string
      Point mapCenter = getCenter();
      // A missing center is written as "NaN", which Double.parseDouble reads back, so restoreState
      // can skip it.
      if (mapCenter != null && !mapCenter.isEmpty()) {
        bdlr.append(mapCenter.getX());
        bdlr.append(" ");
        bdlr.append(mapCenter.getY());
        bdlr.append(" ");
      } else {
        // No center available, stored as NaN.
        bdlr.append(Double.NaN);
        bdlr.append(" ");
        bdlr.append(Double.NaN);
        bdlr.append(" ");
      }

      double resolution = getResolution();
      // A resolution that is NaN or not positive is stored as NaN, so restoreState keeps the
      // current resolution.
      if (Double.isNaN(resolution) || resolution <= 0.0) {
        resolution = Double.NaN;
      }
      bdlr.append(resolution);
      bdlr.append(" ");
      
      if (locationDisplayManager != null && locationDisplayManager.isStarted()) {
        // Mode 1 is a running LocationDisplayManager with its auto-pan value. restoreState reads
        // that value back as an index into AutoPanMode.values(), so the two must agree.
        bdlr.append(MODE_ON).append(" ");
        bdlr.append(locationDisplayManager.getAutoPanMode().getValue());
      } else if (locationService != null && locationService.isStarted()) {
        // Mode 2 stands for the deprecated LocationService being started. The sub value is 1 for
        // auto pan on and 0 for off.
        bdlr.append(MODE_PAUSED).append(" ");
        bdlr.append(locationService.isAutoPan() ? MODE_ON : MODE_OFF);
      } else {
        // Mode 0 with sub 0: no location display to restart.
        bdlr.append(MODE_OFF).append(" ").append(MODE_OFF);
      }

      resultStr = bdlr.toString();
    }
    return resultStr;
  }

  /*
   * Restores the map view's state and location display.
   * 
   * @see
   * com.esri.android.map.MapView#restoreState(java.lang.String)
   */
  public void restoreState(String statestr) {
    if (statestr == null || statestr.trim().length() <= 0) {
      return;
    }

    String[] cmps = statestr.split(" ");
    // Only strings from retainState are accepted; anything other than exactly five tokens is
    // ignored. Non-numeric tokens throw NumberFormatException from the parse calls below.
    if (cmps == null || cmps.length != 5) {
      return;
    }

    double smapx = Double.parseDouble(cmps[0]);
    double smapy = Double.parseDouble(cmps[1]);
    double res = Double.parseDouble(cmps[2]);
    int mode = Integer.parseInt(cmps[3]);
    // Location display is restarted before the extent so the restored center and resolution are
    // applied after it starts.
    if (mode == MODE_ON) {
      // start location display manager
      locationDisplayManager = new LocationDisplayManager(this);
      locationDisplayManager.setAutoPanMode(AutoPanMode.values()[Integer.parseInt(cmps[4])]);
      locationDisplayManager.start();
    } else if (mode == MODE_PAUSED) {
      // start location service
      locationService = new LocationService(this);
      locationService.setAutoPan(Integer.parseInt(cmps[4]) == MODE_ON);
      locationService.start();
    }
    
    boolean bRefresh = false;
    if (!Double.isNaN(smapx) && !Double.isNaN(smapy)) {
      Point mapCenter = new Point(smapx, smapy);
      centerAt(mapCenter, false);
      bRefresh = true;
    }
    
    // The resolution is set without animation directly on the surface, bypassing setResolution's
    // auto-pan stop.
    if (mapSurface != null && !Double.isNaN(res)) {
      mapSurface.setResolution(res, false);
      bRefresh = true;
    }
    
    // After a restore, the options are rebuilt from the map type alone. This keeps the center and
    // zoom of the earlier options from being applied on top of the restored extent.
    if (bRefresh && mapOptions != null) {
      mapOptions = new MapOptions(mapOptions.mapType);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Integer halves of the view size. Example: 1080x1920 gives a center of (540, 960).
    centerX = w / 2;
    centerY = h / 2;
    viewWidth = w;
    viewHeight = h;
  }

  void onFling(MotionEvent event1, MotionEvent event2, float velocityX,
      float velocityY, boolean immediate) {
    // With a pan listener, prePointerUp is sent before the fling starts.
    if (panListener == null) {
      flingBy(event1, event2, velocityX, velocityY, immediate);
    } else {
      panListener.prePointerUp(event1.getX(), event1.getY(), event2.getX(),
          event2.getY());

      flingBy(event1, event2, velocityX, velocityY, immediate);
    }
  }

  private void flingBy(MotionEvent event1, MotionEvent event2, float velocityX,
      float velocityY, boolean immediate) {
    stopAutoPan();
    hideCalloutOnUiThread();
    // Pan distance is the fling velocity in px/s times the gesture duration in ms / 1000. Example:
    // 1500 px/s over a 200 ms gesture gives a 300 px pan.
    long duration = event2.getEventTime() - event1.getEventTime();
    float dx = duration * (velocityX / 1000);
    float dy = duration * (velocityY / 1000);
    if (mapSurface == null || isRecycled()) {
      return;
    }

    // Unlike panBy, the fling delta goes to the surface without negation.
    mapSurface.pan(dx, dy, immediate);
    if (isLoaded() && panListener != null) {
      panListener.postPointerUp(event1.getX(), event1.getY(), event2.getX(),
          event2.getY());
    }
  }

  /*
   * Starts a pinch gesture at the given pointer positions.
   */
  void pinchStart(float x1, float y1, float x2, float y2) {
    // Touch centre is the midpoint of the two pointers. Example: (100,200) and (300,400) give
    // (200,300).
    touchCenterX = (x1 + x2) / 2;
    touchCenterY = (y1 + y2) / 2;
    if (isLoaded()) {
      if (pinchListener == null) {
        onPinchCenter(touchCenterX, touchCenterY);
      } else {
        pinchListener.prePointersDown(x1, y1, x2, y2, 1.0);

        onPinchCenter(touchCenterX, touchCenterY);

        pinchListener.postPointersDown(x1, y1, x2, y2, 1.0);
      }

      if (zoomListener != null) {
        // A factor of 1.0 marks the start of a pinch zoom. pinchEnd sends the final factor through
        // postAction.
        zoomListener.preAction(touchCenterX, touchCenterY, 1.0);
      }
    }
  }

  /*
   * A callback method that does nothing.
   */
  private void onPinchCenter(float mapViewx, float mapViewy) {
  }

  /**
   * Check whether the map can be rotated by the pinch gesture.
   * @return the flag indicating whether the map can be rotated or not.
   */
  public boolean isAllowRotationByPinch() {
    return allowRotationByPinch;
  }

  /**
   * Set the flag of allowing rotation by pinch.
   * @param allowRotationByPinch
   *          the flag indicating whether the map can be rotated.
   */
  public void setAllowRotationByPinch(boolean allowRotationByPinch) {
    this.allowRotationByPinch = allowRotationByPinch;
  }

  /*
   * Zooms and rotates the map during a pinch gesture.
   * 
   * @param x1
   * 
   * @param y1
   * 
   * @param x2
   * 
   * @param y2
   * 
   * @param factor
   * 
   * @param rotation
   */
  void pinchMove(float x1, float y1, float x2, float y2, float factor,
      double rotation, boolean immediate) {
    if (mapSurface != null) {
      // pinchMove refreshes the stored touch centre, and rotateZoomAt zooms and rotates about that
      // stored centre.
      touchCenterX = (x1 + x2) / 2;
      touchCenterY = (y1 + y2) / 2;
    }

    if (isLoaded()) {
      if (pinchListener == null) {
        this.rotateZoomAt(touchCenterX, touchCenterY, factor, rotation, immediate);
      } else {
        pinchListener.prePointersMove(x1, y1, x2, y2, factor);

        // Call the default handling
        this.rotateZoomAt(touchCenterX, touchCenterY, factor, rotation, immediate);

        pinchListener.postPointersMove(x1, y1, x2, y2, factor);
      }
    }
  }

  /*
   * Zooms the map at the touch center and rotates it if allowed.
   * 
   * @param focusX
   * 
   * @param focusY
   * 
   * @param factor
   */
  private void rotateZoomAt(float focusX, float focusY, float factor,
      double rotation, boolean immediate) {
    stopAutoPan();
    // Rotation is applied only for immediate updates while rotation by pinch is allowed. Otherwise
    // the pinch only zooms.
    if (immediate && allowRotationByPinch) {
      mapSurface.zoomAt(factor, touchCenterX, touchCenterY, false);
      double angle = mapSurface.getOrientation();
      // The gesture rotation is added to the current orientation. Example: orientation 30 with a
      // pinch rotation of 5 gives 35.
      mapSurface.setOrientationAt(angle + rotation, touchCenterX, touchCenterY, false);
    } else {
      mapSurface.zoomAt(factor, touchCenterX, touchCenterY, false);
    }
  }

  /*
   * Ends the pinch of the map.
   *  
   * @param fromX1
   * 
   * @param fromY1
   * 
   * @param fromX2
   * 
   * @param fromY2
   * 
   * @param factor
   */
  void pinchEnd(float fromX1, float fromY1, float fromX2, float fromY2,
      float factor) {
    if (isLoaded()) {
      if (pinchListener == null) {
        resetPinchRotation(touchCenterX, touchCenterY, factor);
      } else {
        pinchListener.prePointersUp(fromX1, fromY1, fromX2, fromY2, factor);

        // Call the default handling
        resetPinchRotation(touchCenterX, touchCenterY, factor);

        pinchListener.postPointersUp(fromX1, fromY1, fromX2, fromY2, factor);
      }

      if (zoomListener != null) {
        zoomListener.postAction(touchCenterX, touchCenterY, factor);
      }
    }
    // Reset so a stale centre is not reused before the next pinchStart.
    touchCenterX = 0;
    touchCenterY = 0;

    if (locationService != null && locationService.isStarted()) {
      locationService.layer.updateSymbol();
    }
  }

  /*
   * The default handling method for rotation.
   */
  private void resetPinchRotation(float focusX, float focusY, float factor) {
    //Do Nothing.
  }

  /**
   * Returns the map point located in the center of the MapView.
   * 
   * @return the map point in the center of the map
   */
  public Point getCenter() {
    // Null until the map is loaded. Callers check for null and empty points.
    return isLoaded() ? mapSurface.getMapAnchor() : null;
  }

  /**
   * Returns the resolution of the map -- the width of 1 device independent
   * pixel in map units.
   * 
   * @return the map resolution
   */
  public double getResolution() {
    // NaN until loaded, which centerAndZoom and retainState test for.
    return isLoaded() ? mapSurface.getResolution() : Double.NaN;
  }

  /**
   * Sets the resolution of the map -- the width of 1 device independent pixel
   * in map units.
   */
  public void setResolution(double res) {
    // A NaN resolution is ignored. Any valid one stops auto pan and animates.
    if (!Double.isNaN(res) && mapSurface != null) {
      stopAutoPan();
      mapSurface.setResolution(res, true);
    }
  }

  /**
   * Returns the map's spatial reference.
   * 
   * @return the map's spatial reference
   */
  public SpatialReference getSpatialReference() {
    return isLoaded() ? mapSurface.getSpatialReference() : null;
  }

  /**
   * Removes a layer from the map.
   * 
   * @param layer
   *          the layer to remove
   */
  public void removeLayer(Layer layer) {
    if (mapSurface != null) {
      int idx = mapSurface.layers.indexOf(layer);
      if (idx < 0) {
        // Removing a layer that is not in the map throws rather than being ignored.
        throw new RuntimeException(
            "The layer is not a sub-layer of the current map.");
      }
      mapSurface.removeLayer(idx);

      // hide the Bing logo view if no Bing maps layer is left
      updateEsriLogo();
    }
  }

  /**
   * Adds a layer to the map. The layer is added to the top of existing map
   * layers.
   * 
   * @param layer
   *          the layer to add
   *          
   * @return the ID of the added layer
   */
  public int addLayer(Layer layer) {
    // -1 places the layer on top of the existing ones.
    return addLayer(layer, -1);
  }
  
  /**
   * Adds each layer of the array to the map.
   * 
   * @param layerArray the layer array to add
   */
  public void addLayers(Layer[] layerArray) {
    if (layerArray != null) {
      for (Layer layr : layerArray) {
        addLayer(layr);
      }
    }
  }

  /**
   * Adds a Layer to the MapView at the given index.
   * 
   * @param layer
   *          The layer to add
   * @param index
   *          The index of layer to add
   * 
   * @return the ID of the added layer
   */
  public int addLayer(Layer layer, int index) {
    int id = -1;
    if (mapSurface != null && layer != null) {
      if (layer instanceof TiledServiceLayer) {
        TiledServiceLayer tlyr = (TiledServiceLayer) layer;
        // The count is taken before the add, so the same URL added when the map holds a different
        // number of layers gets a different cache file.
        int cnt = mapSurface.getLayers().length;
        tlyr.setCachePath(createTileCachePath(getContext(), tlyr, cnt));
      }
      // An index of -1 adds the layer on top. The returned ID stays -1 when there is no surface or
      // the layer is null.
      id = mapSurface.addLayer(layer, index);

      // if this is a bing maps layer, show the Bing logo view
      updateBingLogo(layer);
    }

    return id;
  }

  /**
   * Removes a layer from the MapView at a given index.
   * 
   * @param index
   *          The index of layer to remove
   */
  public void removeLayer(int index) {
    if (mapSurface != null) {
      mapSurface.removeLayer(index);

      // hide the Bing logo view if no Bing maps layer is left
      updateEsriLogo();
    }
  }

  /**
   * Removes all layers from the map.
   */
  public void removeAll() {
    if (mapSurface != null) {
      mapSurface.removeAllLayers();
      // All layers are gone, so the Bing logo is hidden unconditionally.
      if (esriLogoView != null) {
        esriLogoView.showBingLogo(false, null);
      }
    }
  }

  /**
   * Hides the Bing logo if the map has layers and none of them is a Bing maps
   * layer.
   */
  private void updateEsriLogo() {
    Layer layers[] = getLayers();

    // The Bing logo is hidden only when layers remain and none is a Bing layer. When no layers
    // remain it is left as is; removeAll hides it itself.
    if (layers != null && layers.length > 0) {
      boolean isBing = false;
      for (Layer lyr : layers) {
        if (lyr instanceof BingMapsLayer) {
          isBing = true;
          break;
        }
      }
      if (isBing == false && esriLogoView != null) {
        esriLogoView.showBingLogo(false, null);
      }
    }
  }

  /**
   * Returns the layer with the given URL.
   * 
   * @return MapLayer , one of layer that has the url passed in. Returns null if
   *         not found.
   * @param url
   *          the url string that is used to identify a layer.
   */
  public Layer getLayerByURL(String url) {
    if (mapSurface == null) {
      return null;
    }

    for (Layer layer : mapSurface.getLayers()) {
      String lyrUrl = layer.getUrl();
      if (lyrUrl != null && lyrUrl.equals(url)) {
        return layer;
      }
    }
    return null;
  }

  /**
   * Returns the layer with the given ID.
   * 
   * @param layerID
   *          the ID of the layer; note the ID is the layer identifier set by
   *          MapView, not the server layer ID specified in the URL.
   * @return the layer that has ID passed in; null if not found.
   */
  public Layer getLayerByID(long layerID) {
    Layer selLayer = null;

    // IDs of zero or below never match. Layers whose ID is 0 are skipped, including their group
    // contents.
    if (mapSurface == null || layerID <= 0) {
      return null;
    }

    Layer[] subLayers = getLayers();

    for (Layer lyr : subLayers) {
      long lyrID = lyr.getID();
      if (lyrID == 0) {
        continue;
      }

      if (lyrID == layerID) {
        return lyr;
      }

      // if lyr is a group layer
      if (lyr instanceof GroupLayer) {
        // A top-level match wins first. Otherwise the first group layer containing the ID answers,
        // searched through the group's own lookup.
        GroupLayer gLyr = (GroupLayer) lyr;
        Layer l = gLyr.getLayerByID(layerID);
        if (l != null) {
          selLayer = l;
          break;
        }
      }
    }

    return selLayer;
  }

  /**
   * Returns all layers of the map.
   * 
   * @return an array of Layer objects
   */
  public Layer[] getLayers() {
    // Null when there is no surface.
    return mapSurface == null ? null : mapSurface.getLayers();
  }

  /**
   * Gets the Layer at the given index
   */
  public Layer getLayer(int index) {
    // Unlike getLayers, this indexes the live layer list, so an out-of-range index throws.
    return mapSurface == null ? null : mapSurface.layers.get(index);
  }

  /**
   * Sets the background color of the map.
   * 
   * @param bkColor
   *          the background color of the map
   * @param gridColor
   *          the color of the grid lines of the map
   * @param gridSize
   *          the size of the grid
   * @param gridLineSize
   *          the width of the grid lines
   */
  public void setMapBackground(int bkColor, int gridColor,
      float gridSize, float gridLineSize) {
    if (mapSurface != null) {
      // Background and grid settings go to the surface; without a surface the call does nothing.
      mapSurface.setBackgroundColors(bkColor, gridColor, gridSize,
          gridLineSize);
    }
  }

  /*
   * Sets the map extent based on spatial reference and envelope.
   * 
   * @param sp SpatialReference
   * 
   * @param smpext Envelope
   * 
   * @return true if the spatial reference and extent are set successfully.
   * Otherwise return false.
   */
  private boolean trySetExtent(SpatialReference sp, Envelope smpext) {
    if (mapSurface != null && sp != null && smpext != null) {
      // Succeeds only when the surface accepts the spatial reference and extent. Missing arguments
      // return false.
      return mapSurface.setSpatialReference(sp, smpext);
    }

    return false;
  }

  /**
   * Returns the current visible area of the map, or null if the map has no
   * surface.
   * 
   * @return the minimal polygon covering the current visible area of the map
   */
  public Polygon getExtent() {
    // Null when there is no surface.
    return mapSurface != null ? mapSurface.getExtentPolygon() : null;
  }

  /**
   * Returns the maximum extent of the map in its current spatial reference.
   * 
   * @return Envelope specifying the maximum extent of the map. This Envelope is
   *         in map coordinates
   */
  public Envelope getMaxExtent() {
    // Null when there is no surface.
    return mapSurface != null ? mapSurface.getMaxExtent() : null;
  }

  /**
   * Use getMaxExtent() instead.
   */
  @Deprecated
  public Envelope getMapBoundaryExtent() {
    return mapSurface != null ? mapSurface.getMaxExtent() : null;
  }

  /**
   * Sets the map's maximum extent.
   * 
   * @param env
   *          the maximum extent
   */
  public void setMaxExtent(Envelope env) {
    if (mapSurface != null) {
      // Forwarded only when a surface exists.
      mapSurface.setMaxExtent(env);
    }
  }

  /**
   * Sets the map extent.
   * 
   * @param env
   *          the new extent of visible map
   */
  public void setExtent(Geometry env) {
    setExtent(env, 0);
  }

  /**
   * Sets the map extent.
   * 
   * @param geom
   *          the new 2D extent
   * @param padding
   *          the padding space around the extent
   */
  public void setExtent(Geometry geom, int padding) {
    setExtent(geom, padding, true);
  }

  /**
   * Sets the map's extent. 
   * 
   * @param geom
   *          the new 2D extent
   * @param padding
   *          the padding space around the extent
   * @param animated
   *          whether to animate the change.
   */
  public void setExtent(Geometry geom, int padding, boolean animated) {
    if (mapSurface != null) {
      stopAutoPan();
      hideCalloutOnUiThread();
      // Stops auto pan and hides the callout before zooming to the geometry with the given
      // padding.
      mapSurface.zoomToGeometry(geom, padding, animated);
    }
  }

  /**
   * Zooms to the given map point with a given zoom factor, or only centers at
   * it if the map is not loaded.
   * 
   * @param point
   *          the map point to be centered at
   * @param factor
   *          the zoom factor
   */
  public void zoomTo(com.esri.core.geometry.Point point, float factor) {
    stopAutoPan();
    if (isLoaded()) {
      double r = this.getResolution();
      if (!Double.isNaN(r) && r > 0.0) {
        // Dividing the resolution zooms in by the factor. Example: resolution 10 with factor 2
        // gives 5.
        r = r / factor;
        hideCalloutOnUiThread();
        mapSurface.setResolutionAtPoint(point, r, true);
      }
    } else {
      // Before loading there is no resolution to scale, so the point is only centered.
      this.centerAt(point, false);
    }
  }

  /**
   * Sets the map extent to make a given map point centered in the map.
   * 
   * @param point
   *          the map point to be centered at
   * @param animated
   *          whether to animate the change.
   */
  public void centerAt(com.esri.core.geometry.Point point, boolean animated) {
    if (mapSurface != null) {

      stopAutoPan();

      // An animated request is honoured only on a loaded map with a center. Otherwise the move is
      // immediate.
      if (animated && isLoaded()) {
        Point mapCenter = this.getCenter();
        if (mapCenter != null && !mapCenter.isEmpty()) {
          if (mapSurface != null && !isRecycled()) {
            hideCalloutOnUiThread();
            mapSurface.setMapAnchor(point, true);
          }
        }
      } else {
        // Immediate moves reposition popups and re-show the callout at once, since no animation
        // will do it.
        mapSurface.setMapAnchor(point, false);
        CalloutPopupWindow.refreshAll(this);
        if (this.callout != null && this.callout.isShowing()) {
          this.callout.show();
        }
      }
    }
  }

  /**
   * Sets the map extent to make a given map point centered in the map.
   * 
   * @param latitude
   *          the latitude of the center
   * @param longitude
   *          the longitude of the center
   * @param animated
   *          whether to animate the change.
   */
  public void centerAt(double latitude, double longitude, boolean animated) {
    // No spatial reference means the map is not loaded, so there is nothing to center.
    SpatialReference sr = getSpatialReference();
    if (sr == null) {
      return;
    }
    com.esri.core.geometry.Point p = null;
    // Point takes longitude as x and latitude as y. A map not in WGS84 gets the pair projected
    // into its own spatial reference.
    if (!sr.isWGS84()) {
      p = GeometryEngine.project(longitude, latitude, getSpatialReference());
    } else {
      p = new com.esri.core.geometry.Point(longitude, latitude);
    }
    centerAt(p, animated);
  }

  /**
   * Centers the MapView at the given location and zooms it.
   * <p>
   * If a web map base layer is a tiled layer (see {@link TiledServiceLayer}),
   * levelOrFactor is used as its level number, limited to its last level.
   * Otherwise the current resolution is multiplied by levelOrFactor.
   * 
   * @param latitude
   *          the latitude of the center
   * @param longitude
   *          the longitude of the center
   * 
   * @param levelOrFactor
   *          the level number or the resolution factor
   */
  public void centerAndZoom(double latitude, double longitude, float levelOrFactor) {
    double resolution = getResolution();
    // Requires a loaded map, where the resolution is positive. A factor of zero or less is
    // ignored.
    if (levelOrFactor <= 0 || Double.isNaN(resolution) || resolution <= 0) {
      return;
    }

    hideCalloutOnUiThread();
    Layer containedLayers[] = getLayers();

    boolean basemap = false;
    for (Layer lyr : containedLayers) {
      if (lyr.isWebMapBaselayer() && lyr instanceof TiledServiceLayer) {
        TiledServiceLayer tLayr = (TiledServiceLayer) lyr;
        int levels = tLayr.getTileInfo().getLevels();
        // The level is the truncated factor, clamped to the last level of the first web-map base
        // tiled layer. Example: 20.7 on 20 levels gives 19.
        if ((int) levelOrFactor > (levels - 1)) {
          levelOrFactor = levels - 1;
        }
        centerAndSetLevel(tLayr, latitude, longitude, (int) levelOrFactor);
        basemap = true;
        break;
      }
    }

    if (!basemap) {
      centerAt(latitude, longitude, false);
      // Without a tiled base layer the factor scales the resolution. Example: 2 doubles the
      // resolution and so zooms out.
      setResolution(getResolution() * levelOrFactor);
    }
  }

  /* Converts a map coordinate to a screen coordinate. */
  public com.esri.core.geometry.Point toScreenPoint(
      com.esri.core.geometry.Point point) {
    return mapSurface == null ? null : mapSurface.toScreenPoint(point);
  }

  /* Converts a screen coordinate to a map coordinate. */
  public com.esri.core.geometry.Point toMapPoint(
      com.esri.core.geometry.Point screenPoint) {
    return mapSurface == null ? null : mapSurface.toMapPoint(screenPoint);
  }

  /**
   * Converts screen coordinate to map coordinate.
   * 
   * @param screenx
   *          the x coordinate to convert
   * @param screeny
   *          the y coordinate to convert
   * 
   * @return the converted map point
   */
  public com.esri.core.geometry.Point toMapPoint(float screenx, float screeny) {
    return mapSurface == null ? null : mapSurface.screenToMap(screenx, screeny);
  }

  /**
   * Gets the current map scale.
   * 
   * @return the map scale
   */
  public double getScale() {
    // 0 when there is no surface.
    return mapSurface == null ? 0 : mapSurface.getScale();
  }

  /**
   * Sets the scale of the map. The map will redraw based on the new map scale.
   * 
   * @param scale
   *          the map scale
   */
  public void setScale(double scale) {
    setScale(scale, true);
  }

  /**
   * Sets the scale of the map. The map will redraw based on the new map scale.
   * 
   * @param scale
   *          the map scale
   * @param animated
   *          whether to animate the change.
   */
  public void setScale(double scale, boolean animated) {
    if (!Double.isNaN(scale) && mapSurface != null) {
      stopAutoPan();
      // A NaN scale is ignored. A valid one stops auto pan first.
      mapSurface.setScale(scale, animated);
    }
  }

  /**
   * Returns the registered {@link OnZoomListener} object.
   * 
   * @return the registered {@link OnZoomListener}
   */
  public OnZoomListener getOnZoomListener() {
    return zoomListener;
  }

  /**
   * Registers zoom listener for map's zoom event.
   * 
   * @param onZoomListener
   *          the zoom listener to register
   */
  public void setOnZoomListener(OnZoomListener onZoomListener) {
    zoomListener = onZoomListener;
  }

  /**
   * Returns the registered {@link OnPanListener} object.
   * 
   * @return the registered {@link OnPanListener}
   */
  public OnPanListener getOnPanListener() {
    return panListener;
  }

  /**
   * Sets the {@link OnPanListener} object for pan event.
   * 
   * @param onPanListener
   *          the registered pan listener.
   */
  public void setOnPanListener(OnPanListener onPanListener) {
    panListener = onPanListener;
  }

  /**
   * Returns the registered {@link OnLongPressListener} object.
   * 
   * @return the registered {@link OnLongPressListener}
   */
  public OnLongPressListener getOnLongPressListener() {
    return longPressListener;
  }

  /**
   * Registers the long press listener for map's long press event.
   * 
   * @param onLongPressListener
   *          the registered long press listener
   */
  public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
    longPressListener = onLongPressListener;
  }

  /**
   * Returns the registered {@link OnPinchListener} object.
   * 
   * @return the registered {@link OnPinchListener}
   */
  public OnPinchListener getOnPinchListener() {
    return pinchListener;
  }

  /**
   * Registers the pinch listener for pinch event.
   * 
   * @param onPinchListener
   *          the registered pinch listener
   */
  public void setOnPinchListener(OnPinchListener onPinchListener) {
    pinchListener = onPinchListener;
  }

  /**
   * Returns the registered {@link OnSingleTapListener} object.
   * 
   * @return the registered {@link OnSingleTapListener}
   */
  public OnSingleTapListener getOnSingleTapListener() {
    return singleTapListener;
  }

  /**
   * Sets single tap listener for map's onSingleTap event.
   * 
   * @param onSingleTapListener
   *          the registered single tap listener
   */
  public void setOnSingleTapListener(OnSingleTapListener onSingleTapListener) {
    singleTapListener = onSingleTapListener;
  }

  /**
   * Returns the registered {@link OnStatusChangedListener} object.
   * 
   * @return the registered {@link OnStatusChangedListener}
   */
  public OnStatusChangedListener getOnStatusChangedListener() {
    return statusChangedListener;
  }

  /**
   * Sets the on status changed listener.
   * 
   * @param onStatusChangedListener
   *          an OnStatusChangedListener named onStatusChangedListener
   */
  public void setOnStatusChangedListener(
      OnStatusChangedListener onStatusChangedListener) {
    statusChangedListener = onStatusChangedListener;
  }

  /**
   * Status changes go through statusHandler, so listeners run on the thread whose Looper the
   * handler was created with, the thread that constructed this view.
   */
  void sendStatus(STATUS status) {
    Message msg = statusHandler.obtainMessage();
    Bundle data = new Bundle();
    data.putInt("status", status.getValue());
    msg.setData(data);
    // The MapView as msg.obj marks the message as a map-level status, which the
    // INITIALIZATION_FAILED case depends on.
    msg.obj = this;
    statusHandler.sendMessage(msg);
  }

  /**
   * Checks whether the base map layer is initialized. If it is initialized, the
   * map can then be navigated.
   * 
   * @return true if the base map layer is initialized, or false otherwise
   */
  public boolean isLoaded() {
    return mapSurface == null ? false : mapSurface.isInitialized();
  }

  /**
   * Gets the {@link LocationService} object of the MapView. The first time this
   * method is called it creates an instance of LocationService and return the
   * object. If a LocationDisplayManager already exists, this method will return
   * null.
   * 
   * @return the LocationService; null if the LocationDisplayManager already
   *         exists.
   * @deprecated LocationService has been deprecated, and only
   *             {@link LocationDisplayManager} should be used now.
   */
  @Deprecated
  public LocationService getLocationService() {
    // Only one location provider per map: once the LocationDisplayManager exists this getter
    // returns null, and getLocationDisplayManager returns null once a LocationService exists.
    if (locationDisplayManager != null) {
      Log.w("ArcGIS Location", "LocationDisplayManager has already been instantiated. " 
          + "LocationService has been deprecated, and only " 
          + "LocationDisplayManager should be used now.");
      return null;
    } else if (locationService == null) {
      locationService = new LocationService(this);
    }
    return locationService;
  }

  /**
   * Returns an instance of {@link LocationDisplayManager} of the MapView.
   * 
   * @return A LocationDisplayManager that can be used to work with the location
   *         of the device. If a locationService already exists, this method will return
   *         null.
   */
  public LocationDisplayManager getLocationDisplayManager() {
    // Mirrors getLocationService: whichever provider is created first excludes the other.
    if (locationService != null) {
      Log.w("ArcGIS Location", "LocationService has already been instantiated. " 
          + "LocationService has been deprecated, and only " 
          + "LocationDisplayManager should be used now.");
      return null;
    } else if (locationDisplayManager == null) {
      locationDisplayManager = new LocationDisplayManager(this);
    }
    return locationDisplayManager;
  }

  /**
   * @return The instance of the map Callout.
   */
  public Callout getCallout() {
    // Created on first use and added as a full-size child. Later calls return the same callout.
    if (callout == null) {
      callout = new Callout(this);
      addView(callout.calloutView, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }
    return callout;
  }

  /**
   * An explicit way to clean up a map. It shuts down the location service or
   * location display manager and releases the map surface. The map will no
   * longer be usable after this method has been called.
   */
  public void recycle() {
    if (locationService != null) {
      locationService.shutdownGps();
    }

    if (locationDisplayManager != null) {
      locationDisplayManager.shutdown();
    }

    if (mapSurface != null) {
      // The surface is released by calling its finalize directly. Afterwards isRecycled() reports
      // true through the surface's released flag.
      mapSurface.finalize();
    }
  }

  /**
   * Rotates the map clockwise to an angle. Ranging from [0, 360].
   */
  public void setRotationAngle(double degree) {
    setRotationAngle(degree, true);
  }

  /**
   * Rotates the map clockwise to a given angle. Ranging from [0,360].
   * 
   * @param degree
   *          angle to rotate
   * @param animated
   *          whether to animate the rotation
   */
  public void setRotationAngle(double degree, boolean animated) {
    // Rotation is stored even when it cannot be applied yet, so applyInitExtent applies it once
    // the map loads.
    rotation = degree;

    if (mapSurface != null && !isRecycled()) {
      mapSurface.setOrientation(rotation, animated);
    }
  }

  /**
   * Rotates the map clockwise to a given angle centered at a focus point.
   * Ranging from [0,360].
   * 
   * @param rotation
   *          degrees to rotate
   * @param focus
   *          the focus point of the rotation
   * @param animated
   *          whether to animate the rotation
   */
  public void setRotationAngle(double rotation, Point focus, boolean animated) {
    this.rotation = rotation;

    if (mapSurface != null) {
      double currentRotation = getRotationAngle();
      // Changes under 0.01 degrees only re-center. Larger ones center and rotate, both animated.
      if (animated && isLoaded()) {
        // only rotate if rotate is significant
        if (Math.abs(currentRotation - rotation) > 0.01) {
          Point mapCenter = this.getCenter();
          if (mapCenter != null && !mapCenter.isEmpty()) {
            if (mapSurface != null && !isRecycled()) {
              this.centerAt(focus, true);
              this.setRotationAngle(rotation);
            }
          }
        } else {
          this.centerAt(focus, false);
        }
      } else {
        // Non-animated, or before loading, the focus is centered and the rotation applied without
        // animation.
        this.centerAt(focus, false);
        this.setRotationAngle(rotation, false);
      }
    }
  }

  /**
   * Rotates the map clockwise to a given angle at an anchor point. Ranging
   * from [0,360].
   * 
   * @param degrees
   *          the angle to rotate
   * 
   * @param pivotx
   *          pivot's x-coordinate.
   * 
   * @param pivoty
   *          pivot's y-coordinate.
   */
  public void setRotationAngle(double degrees, float pivotx, float pivoty) {
    rotation = degrees;

    if (mapSurface != null) {
      // The pivot is in screen pixels and the rotation is animated.
      mapSurface.setOrientationAt(rotation, pivotx, pivoty, true);
    }
  }

  /**
   * Returns the rotation angle of the map. Ranging[0,360].
   */
  public double getRotationAngle() {
    // 0 when there is no surface.
    return mapSurface == null ? 0 : mapSurface.getOrientation();
  }
  
  /**
   * Pauses map view, GPS.
   * 
   * <p>The map view is paused and GPS is suspended from upgrading location. To
   * restart map view and GPS, call {@link #unpause()}.
   */
  public void pause() {
    if (locationService != null && locationService.isStarted()) {
      locationService.pause();
    } else if (locationDisplayManager != null
        && locationDisplayManager.isStarted()) {
      locationDisplayManager.pause();
    }

    if (mapSurface != null && mapSurface.isInitialized()) {
      // Location updates pause first, then the surface, and only when the surface is initialised.
      mapSurface.setPaused(true);
    }
  }
  
  /**
   * Resumes map display and GPS collection.
   * 
   * <p>It reverses pause action of {@link #pause()}.
   */
  public void unpause() {
    if (locationService != null && locationService.isStarted()) {
      locationService.resume();
    } else if (locationDisplayManager != null
        && locationDisplayManager.isStarted()) {
      locationDisplayManager.resume();
    }

    if (mapSurface != null && mapSurface.isInitialized()) {
      // Resumes in the same order as pause: location first, then the surface if initialised.
      mapSurface.resume();
    }
  }
  
  /**
   * Zooms the map view to a given scale
   * 
   * @param pin
   *          the map point to center
   * 
   * @param scale
   *          a positive numbers for the new scale of the display.
   */
  public void zoomToScale(Point pin, double scale) {
    hideCalloutOnUiThread();

    if (!Double.isNaN(scale) && mapSurface != null) {
      stopAutoPan();
      // A NaN scale is ignored. The callout is hidden in either case.
      mapSurface.setScaleAt(scale, pin);
    }
  }
  
  /**
   * Zooms the map view to a resolution at a point.
   * 
   * @param point the point in the map coordinate system.
   * 
   * @param resolution the desired resolution.
   */
  public void zoomToResolution(Point point, double resolution) {
    hideCalloutOnUiThread();
    this.centerAt(point, true);
    // Centers with animation, then sets the resolution, which also animates.
    this.setResolution(resolution);
  }

  private void applyLayerZoom(TiledServiceLayer lyr) {
    // skipCenterAndZoom leaves the extent to whatever else set it.
    if (mapOptions == null || mapOptions.skipCenterAndZoom) {
      return;
    }

    // The requested level is clamped to the layer's last level. Example: zoom level 25 on a layer
    // with 20 levels gives 19.
    int level = mapOptions.zoomLevel;
    int maxLod = lyr.getTileInfo().getLevels() - 1;
    if (level > maxLod) {
      level = maxLod;
    }

    centerAndSetLevel(lyr, mapOptions.centerLatitude, mapOptions.centerLongitude, level);
  }

  private void centerAndSetLevel(TiledServiceLayer lyr, double lat,
      double lon, int lod) {
    // setup extent
    Point pPoint = new Point(lon, lat);
    // The center is given as latitude/longitude, so it is projected from WGS84 into the map's
    // spatial reference. The Point takes longitude as x.
    SpatialReference spWGS84 = SpatialReference
        .create(SpatialReference.WKID_WGS84);

    Point center = (Point) GeometryEngine
        .project(pPoint, spWGS84, getSpatialReference());

    // Centering happens first, then the resolution of the chosen tile level is set, both without
    // animation.
    this.centerAt(center, false);

    // Resolution
    this.setResolution(lyr.getTileInfo().getResolutions()[lod]);
  }

  /**
   * Handles the change of children.
   * 
   * @see android.view.ViewGroup.OnHierarchyChangeListener#onChildViewRemoved
   * (android.view.View, android.view.View)
   */
  public void onChildViewRemoved(View parent, View child) {
  }

  /**
   * Apply the initial states of the MapView during loading.
   */
  void applyInitialState() {
    // Called both from the INITIALIZED status and from the base layer's first LAYER_LOADED.
    applyInitExtent();
  }

  /**
   * Applies the initialize extent to the MapView.
   */
  private void applyInitExtent() {
    if (this.mapSurface == null) {
      return;
    }

    // The int cast means rotations whose magnitude is under 1 degree are not applied. Example: 0.5
    // becomes 0.
    if ((int) this.rotation != 0) {
      this.mapSurface.setOrientation(rotation, false);
    }

    if (initExtent == null || initExtent.isEmpty()) {
      return;
    }

    // initExtent is taken as coordinates in spatial reference 4326 and projected into the map's
    // spatial reference when that differs.
    Envelope env = this.initExtent;
    SpatialReference envsr = this.mapSurface.getSpatialReference();
    if (envsr != null && envsr.getID() != 4326) {
      env = (Envelope) GeometryEngine
          .project(env, SpatialReference.create(4326), envsr);
    }

    if (env == null || env.isEmpty()) {
      return;
    }

    Point center = env.getCenter();
    // Resolution is map units per pixel across the view width. Example: an extent 3600 units wide
    // on a 1200 px view gives 3. This depends on viewWidth having been set by onSizeChanged.
    double resX = env.getWidth() / this.viewWidth;
    this.mapSurface.setResolutionAtPoint(center, resX, false);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Location updates stop before the view leaves the window.
    if (this.locationService != null && this.locationService.isStarted()) {
      this.locationService.stop();
    }
    if (this.locationDisplayManager != null
        && this.locationDisplayManager.isStarted()) {
      this.locationDisplayManager.stop();
    }

    super.onDetachedFromWindow();

    // After detaching, feature layers are cleared and KML layers hidden, but only on a loaded map.
    if (this.mapSurface.isInitialized()) {
      for (Layer layer : mapSurface.getLayers()) {
        if (layer instanceof ArcGISFeatureLayer) {
          ((ArcGISFeatureLayer) layer).clear();
        }
        if (layer instanceof KMLLayer) {
          hideKmlLayers((KMLLayer) layer);
        }
      }
    }

  }

  /**
   * Hides the KML layer and recurses only into child KML layers. Other child layer types keep
   * their visibility.
   */
  private void hideKmlLayers(KMLLayer kmllayer) {
    kmllayer.setVisible(false);
    if (kmllayer.getLayers() != null && kmllayer.getLayers().length > 0) {
      for (Layer layer : kmllayer.getLayers()) {
        if (layer instanceof KMLLayer) {
          hideKmlLayers((KMLLayer) layer);
        }
      }
    }
  }

  @Deprecated
  public double getMinResolution() {
    return this.mapSurface.getMinResolution();
  }

  @Deprecated
  public void setMinResolution(double minResolution) {
    this.mapSurface.setMinResolution(minResolution);
  }

  @Deprecated
  public double getMaxResolution() {
    return this.mapSurface.getMaxResolution();
  }

  @Deprecated
  public void setMaxResolution(double maxResolution) {
    this.mapSurface.setMaxResolution(maxResolution);
  }
  
  /**
   * Returns the map grid.
   * 
   * @return a map grid object
   */
  public Grid getGrid() {
    return grid;
  }

  /**
   * Shows the Bing logo if the layer is a Bing maps layer.
   * 
   * @param l the input layer.
   */
  void updateBingLogo(final Layer l) {
    // Only Bing layers affect the logo. The update is posted because addLayer and status callbacks
    // may run where view changes cannot happen directly.
    if (l == null || !(l instanceof BingMapsLayer) || statusHandler == null) {
      return;
    }
    statusHandler.post(new Runnable() {
      @Override
      public void run() {
        esriLogoView.showBingLogo(true, (BingMapsLayer) l);
      }
    });

  }

  /** 
   * Sets the visibility of the Esri logo on the map.
   * 
   * @param visible a boolean value indicating the visibility of Esri logo.
   */
  public void setEsriLogoVisible(final boolean visible) {
    // Posted to the handler's thread since the logo views may only change there.
    if (statusHandler == null) {
      return;
    }
    // Logo visibility should be set in the UI thread.
    statusHandler.post(new Runnable() {
      @Override
      public void run() {
        esriLogoView.showEsriLogo(visible);
      }
    });
  }

  /**
   * Gets the image of a given area of the map in bitmap.
   * 
   * @param x
   *          The x coordinate of the upper-left corner of the capturing area.
   * @param y
   *          The y coordinate of the upper-left corner of the capturing area.
   * @param w
   *          The width of the capturing area.
   * @param h
   *          The height of the capturing area.
   * 
   * @return The Image instance of the given viewable map area.
   */
  public Bitmap getDrawingMapCache(float x, float y, int w, int h) {
    if (x < 0 || y < 0 || w <= 0 || h <= 0) {
      return null;
    }

    // Renders the whole view, then crops. Width and height are clipped to the view. Example: view
    // width 1000, x 900, w 300 gives 100.
    Bitmap cachebmp = mapSurface.renderToBitmap(0, 0, getWidth(), getHeight());
    if (cachebmp == null) {
      return null;
    }

    int bmpWidth = w <= (getWidth() - x) ? w
            : (int) (getWidth() - x);
    int bmpHeight = h <= (getHeight() - y) ? h
            : (int) (getHeight() - y);

    // A start point at or beyond the view's edge leaves no area, so null is returned.
    boolean sizeComplied = bmpWidth > 0 && bmpHeight > 0;

    Bitmap ret = null;

    if (sizeComplied)
    {
        ret = Bitmap.createBitmap(cachebmp, (int) x, (int) y, bmpWidth, bmpHeight);
    }

    return ret;
  }

  /**
   * Configures if map display a magnifier when long pressing at a location.
   * 
   * @param showMagnifier
   *          A flag indicating if showing a magnifier.
   */
  public void setShowMagnifierOnLongPress(boolean showMagnifier) {
    // The magnifier images load once, on the first call of either setter that enables it.
    // Disabling never unloads them.
    if (!magnifierInitialized && showMagnifier) {
      magnifierInitialized = true;
      initMagnifier();
    }
    // The flag follows the latest call, even after a disable.
    showMagnifierOnLongPress = showMagnifier;
  }

  /**
   * Checks if the map will display a magnifier on long press.
   * <p>
   * By default, the map does not display a magnifier.
   * 
   * @return A flag indicating if the map will show a magnifier.
   */
  public boolean isShowMagnifierOnLongPress() {
    return this.showMagnifierOnLongPress;
  }

  /**
   * Sets whether makes the map panned by dragging the magnifier.
   * 
   * @param allow
   *          The flag indicating if the map is allowed to pan within the
   *          magnifier.
   */
  public void setAllowMagnifierToPanMap(boolean allow) {
    if (!magnifierInitialized && allow) {
      magnifierInitialized = true;
      initMagnifier();
    }
    // The flag follows the latest call, even after a disable.
    allowMagnifierToPanMap = allow;
  }

  /*
   * A view for showing the Esri or Bing logo on top of the map.
   */
  private static class EsriLogoView extends LinearLayout {

    /**
     * Fills the map, bottom-aligned, with a 5 px inset on the left and bottom.
     */
    public EsriLogoView(Context context) {
      super(context);
      setGravity(Gravity.BOTTOM);

      setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      // Add some spacing around the logos
      setPadding(5, 0, 0, 5);

    }

    ImageView bingLogoView = null;
    ImageView esriLogoImage = null;
    /**
     * Loaded from the class's resources, relative to this class's package.
     */
    final static String LOGO_PATH = "res/G39405_Esri1.png";
    static final double LOGO_CHECKSUM = 8922649810.0d;

    private Bitmap loadEsriLogo() {

      return loadLogo(false, null);
    }

    private Bitmap loadBingLogo(BingMapsLayer bl) {

      return loadLogo(true, bl);
    }

    private Bitmap loadLogo(boolean bLoadBing, BingMapsLayer bl) {
      WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics fontMetrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(fontMetrics);
      float logoLength;
      // The geometric mean of the x and y dpi serves as one density value.
      float density = (float)Math.sqrt(fontMetrics.xdpi * fontMetrics.ydpi);
      MapView mv = (MapView) getParent();
      float screenLengthDpi = (float)Math.min(mv.getWidth(), mv.getHeight())/ density;
      // Example: a 720x1280 view at 320 dpi is 720 / 320 = 2.25 inches on its short side, at most
      // 2.7, so the logo is 320 * 0.47 = 150 px wide.
      if (screenLengthDpi <= 2.7) {
        logoLength = (float)(density * 0.47);
      } else if(screenLengthDpi > 2.7) {
        logoLength = (float)(density * 0.6);
      } else {
        // Reached only when the ratio is NaN, e.g. a zero-sized view with zero density, since
        // every other value satisfies one of the two tests.
        logoLength = 90;
      }

      int width = (int)logoLength;
      // The logo keeps a 2.8 to 1 aspect. Example: 150 px wide gives 53 px high.
      int height = (int)(width / 2.8);

      return bLoadBing ? bl.getBingLogo(width, height) : decodeLogo(width,
          height);
    }

    void showBingLogo(boolean bShow, BingMapsLayer bl) {

      if (!bShow && bingLogoView != null) {
        // hide logo if it is there
        removeView(bingLogoView);
        bingLogoView = null;
        return;
      }

      // show Bing logo
      if (bl == null || bingLogoView != null) {
        // Shows at most one Bing logo, and only when a Bing layer is given.
        return;
      }

      Bitmap bitmap = loadBingLogo(bl);
      if (bitmap != null) {
        bingLogoView = new ImageView(getContext());
        bingLogoView.setBackgroundDrawable(null);
        bingLogoView.setClickable(false);
        bingLogoView.setImageBitmap(bitmap);
        addView(bingLogoView);
      } else {
        Log.e("ArcGIS", "fail to add the Bing Map Logo.");
      }
    }

    void showEsriLogo(boolean bShow) {
      if (!bShow) {
        if (esriLogoImage != null) {
          removeView(esriLogoImage);
          esriLogoImage = null;
        }
        // Hiding an Esri logo that is not shown does nothing.
        return;
      }
      // add Esri Logo
      if (esriLogoImage != null) {
        // At most one Esri logo is shown.
        return;
      }

      Bitmap esriLogo = loadEsriLogo();
      if (esriLogo != null) {
        // Create the image view to show the logo
        esriLogoImage = new ImageView(getContext());
        // The image view should use the transparency provided by the bitmap
        esriLogoImage.setBackgroundDrawable(null);
        // The image view should not handle click events
        esriLogoImage.setClickable(false);
        esriLogoImage.setImageBitmap(esriLogo);
        // Place the logo at the bottom with some margins
        LinearLayout.LayoutParams esriLayoutParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The logo sits 8 px from the next view on its right and 5 px from the bottom.
        esriLayoutParams.rightMargin = 8;
        esriLayoutParams.bottomMargin = 5;
        // Inserted at index 0, so the Esri logo comes before a Bing logo in the row.
        if (esriLogoImage.getParent() == null) {
          addView(esriLogoImage, 0, esriLayoutParams);
        }
      } else {
        Log.e("ArcGIS", "fails to add ESRI logo for invalid image supplied");
      }
    }

    private Bitmap decodeLogo(int targetW, int targetH) {
      String logoPath = LOGO_PATH;
      double checksum = LOGO_CHECKSUM;
      InputStream resStream = getClass().getResourceAsStream(logoPath);
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.outWidth = targetW;
      opts.outHeight = targetH;
      opts.inPurgeable = true;
      Bitmap bitmap = decodeResourceStream(resStream, opts);
      // The decoded logo is used only when its centre block matches LOGO_CHECKSUM. Otherwise null
      // is returned and showEsriLogo logs an error.
      if (checkLogoPixels(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, checksum)) {
        return bitmap;
      } else {
        return null;
      }
    }

    /*
     * Sums the pixel values of the 3x3 block at a point and compares the sum
     * with the checksum.
     * 
     * @param bm Bitmap
     * 
     * @param left int
     * 
     * @param bottom int
     * 
     * @return boolean true if the sum equals the checksum, false otherwise.
     */
    private boolean checkLogoPixels(Bitmap bm, int left, int bottom, double checksum){
      double sum = 0;
      int w = 3;
      int h = 3;
      for (int i = 0 ; i < w; i++){
        for (int j = 0; j < h; j++) {
          // Reads the 3x3 block starting at (left, bottom), e.g. x 50 to 52 and y 18 to 20 for the
          // centre of a 100x36 bitmap. Nine int pixels sum exactly in a double, so equality is
          // exact.
          int c = bm.getPixel(left + i, bottom + j);
          sum += c;
        }
      }

      if (checksum == sum) {
        return true;
      }
      return false;
    }
  }
  
  /**
   * Indicates whether the MapView instance has been released or not. 
   * 
   * @return 
   *    <code>true</code> if the map surface is missing or has been released,
   *    <code>false</code> otherwise
   */
  public boolean isRecycled() {
    // Defaults to true, so a missing surface or an exception while reading the flag both count as
    // recycled.
    boolean result = true;
    try {
      result = null == mapSurface ? true : mapSurface.released.get();
    } catch (Exception e) {
    }
    return result;
  }
  
  /**
   * The constraint of the map extent by the map SpatialReference is removed by
   * wrapping the map around the world. Panning off one side of the map
   * reappears on the opposite side. 
   * 
   * @param enable
   *    <code>true</code> to enable the wrap around map feature, 
   *    <code>false</code> otherwise
   */
  public void enableWrapAround(boolean enable) {
    if (null != mapSurface) {
      // Forwarded only when a surface exists.
      mapSurface.setWrapAround(enable);
    }
  }
  
  /**
   * Recycles the map when the MapView is finalized.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      super.finalize();
    } finally {
      // In finally, so recycle() runs even if the superclass finalizer throws.
      recycle();
    }
  }
  
  /**
   * Generates an image (Bitmap) based on the symbol given, that can be used
   * inside a legend for representing the input geometry with the given size.
   * 
   * @param symbol
   *          Symbol to be used to draw the image
   * @param geometry
   *          Geometry to be used as template
   * @param width
   *          Width of the desired image
   * @param height
   *          Height of the desired image
   * @param color
   *          The color value passed to the image renderer
   * @return The requested bitmap, or null if it couldn't be created
   * 
   * @deprecated Creating symbol swatches are deprecated.
   */
  @Deprecated()
  public Bitmap createSymbolImage(Symbol symbol, Geometry geometry, int width,
      int height, int color) {
    if (null == mapSurface) {
      throw new UnsupportedOperationException(
          "The method is only supported on layers added to MapView.");
    }

    // Throws when there is no surface to render the swatch with.
    return mapSurface.createSymbolSwatch(symbol, geometry, width, height, color);
  }

  /**
   * Generates images (Bitmap) based on the symbols given, that can be used
   * inside a legend for representing the input geometries with the given size.
   * 
   * @param symbols
   *          Symbol to be used to draw the image
   * @param geometries
   *          Geometries to be used as template
   * @param width
   *          Width of the desired image
   * @param height
   *          Height of the desired image
   * @param color
   *          The color value passed to the image renderer
   * @return The requested bitmap, or null if it couldn't be created
   * 
   * @deprecated Creating symbol swatches are deprecated.
   */
  @Deprecated()
  public Bitmap[] createSymbolImages(Symbol[] symbols, Geometry[] geometries,
      int width, int height, int color) {
    if (null == mapSurface) {
      throw new UnsupportedOperationException(
          "The method is only supported on layers added to MapView.");
    }

    return mapSurface.createSymbolSwatches(symbols, geometries, width, height,
        color);
  }
  
  private void initMagnifier() {
    // Initialize the magnifier
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics displayMetrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(displayMetrics); 
      Bitmap maskBitmap, loupeBitmap; 
      String str = "/com/esri/android/map/";
      maskBitmap = decodeResourceStream(getClass().getResourceAsStream(str + "res/MagnifierMask.png"), options);
      loupeBitmap = decodeResourceStream(getClass().getResourceAsStream(str + "res/Magnifier.png"), options);
      
      // At 320 dpi or more the @2x images replace the standard ones just decoded.
      if (displayMetrics.densityDpi >= 320) {
        maskBitmap = decodeResourceStream(getClass().getResourceAsStream(str + "res/MagnifierMask@2x.png"), options);
        loupeBitmap = decodeResourceStream(getClass().getResourceAsStream(str + "res/Magnifier@2x.png"), options);
      }
      // Both images must decode. Failures here and exceptions below are only logged, leaving the
      // magnifier uninitialised.
      if (mapSurface != null && maskBitmap != null && loupeBitmap != null) {
        mapSurface.initMagnifier(maskBitmap, loupeBitmap);
      } else {
        Log.e("ArcGIS", "fail to initialize Map magnifier.");
      }
    } catch (Exception e) {
      Log.e("ArcGIS", "fail to initialize Map magnifier.");
    }
  }
  
  /**
   * Decodes a bitmap from a stream and closes the stream afterwards.
   */
  private static Bitmap decodeResourceStream(InputStream in, BitmapFactory.Options opts) {
    try {
      return BitmapFactory.decodeStream(in, null, opts);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Request the magnifier to be displayed at a given location.
   * 
   * @param x
   *          The x coordinate of a location.
   * @param y
   *          The y coordinate, in pixel, of a location.
   */
  void setPivot(float x, float y) {
    if (mapSurface != null) {
      mapSurface.displayMagnifierAt(x, y);
    }
  }
  
  /**
   * Hide the magnifier.
   */
  void stopAnimating() {
    if(mapSurface != null) {
      // Hides the magnifier. Nothing happens without a surface.
      mapSurface.toggleMagnifier(false);
    }
  } 
  
  /**
   * Checks the layers of the map for non-tiled layers. The result is cached
   * until {@link #resetTiledLayerCheck()} is called.
   * 
   * @return false if all layers are tiled layers, or true otherwise.
   */
  boolean areAllLayersTiled() {
    // Cached tri-state: 0 means not yet checked. The first call stores 1 when every layer is a
    // TiledLayer and -1 when any layer is not. The result holds until resetTiledLayerCheck().
    if (tiledLayerCheck.get() == 0) {
      tiledLayerCheck.set(1);
      Layer layers[] = getLayers();
      for (Layer layer : layers) {
        if (!(layer instanceof TiledLayer)) {
          tiledLayerCheck.set(-1);
          break;
        }
      }
    }
    // Returns false only when the cached value is 1, that is when every layer was tiled at the
    // last check.
    return tiledLayerCheck.get() <= 0 ? true : false;
  }
  
  /**
   * Resets the cached result of the tiled layer check so that it runs again.
   */
  void resetTiledLayerCheck() {
    // The next areAllLayersTiled call checks the layers again.
    tiledLayerCheck.set(0);
  }
  
  /**
   * Sets the interacting state of the displaying map.
   * 
   * @param interacting
   *          true to indicate the map is interacting with an end user, or 
   *          false otherwise.
   */
  void setDrawingEnabled(boolean interacting) {
    if (mapSurface != null) {
      // Forwards the interaction flag to the surface when one exists.
      mapSurface.setInteracting(interacting);
    }
  }
  
  /**
   * Sets the map options to the MapView, and then replaces the web map base
   * layers with the layers of the new map type. Only supported when the map
   * uses the Web Mercator auxiliary sphere spatial reference.
   * 
   * @param options
   *          The map options to be set to the MapView.
   * @return
   *    <code>true</code> if the map option is set successfully to the MapView; 
   *    else <code>false</code>.
   */
  public boolean setMapOptions(MapOptions options) {
    if (!isLoaded() || options == null || options.mapType == null) {
      return false;
    }
    SpatialReference sr = getSpatialReference();
    if (sr.getID() != SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE) {
      return false;
    }
    
    // Requires a loaded map in Web Mercator auxiliary sphere. All base layers are removed before
    // the new map type's layers go in at the bottom.
    mapOptions = options;

    Layer[] layers = getLayers();

    // Remove the current web map base layers
    for (Layer layer : layers) {
      if (layer.isWebMapBaselayer()) {
        removeLayer(layer);
      }
    }

    // Add new base map layer(s)
    addMapTypeLayers();
    // Returns true once the old base layers are removed and the new map type's layers added.
    return true;
  }

  /**
   * Sets the map's maximum scale
   * 
   * @param maxScale
   *          The maximum map scale to set.
   */
  public void setMaxScale(double maxScale) {
    // Non-positive scales are ignored.
    if (mapSurface != null && maxScale > 0.0) {
      mapSurface.setMaxScale(maxScale);
    }
  }

  /**
   * Gets the map's maximum scale
   * 
   * @return The maximum scale of the map.
   */
  public double getMaxScale() {
    // 0 when there is no surface.
    return (mapSurface != null) ? mapSurface.getMaxScale() : 0.0;
  }

  /**
   * Sets the map's minimum scale.
   * 
   * @param minScale
   *          The minimum map scale to set.
   */
  public void setMinScale(double minScale) {
    if (mapSurface != null && minScale > 0.0) {
      // Non-positive scales are ignored.
      mapSurface.setMinScale(minScale);
    }
  }

  /**
   * Gets the map's minimum scale.
   * 
   * @return The minimum scale of the map.
   */
  public double getMinScale() {
    // 0 when there is no surface.
    return (mapSurface != null) ? mapSurface.getMinScale() : 0.0;
  }

  /**
   * Creates user credentials object from user account.
   * 
   * @param username
   *          The user name.
   * @param password
   *          The user password.
   * @return The user credentials object.
   */
  private UserCredentials createCredentials(String username, String password) {
    UserCredentials uc = null;
    // No credentials for a null or empty user name. A null password is passed through as given.
    if (!StringUtils.isEmpty(username)) {
      uc = new UserCredentials();
      uc.setUserAccount(username, password);
    }
    return uc;
  }
  
  /**
   * Stop auto panning of the map.
   */
  private void stopAutoPan() {
    // Any user or API navigation turns auto pan OFF, so the location display does not pull the map
    // back to the device position.
    if(locationDisplayManager != null && locationDisplayManager.isStarted() 
    		&& locationDisplayManager.getAutoPanMode() != AutoPanMode.OFF) {
      locationDisplayManager.setAutoPanMode(AutoPanMode.OFF);
    }
  }
}
