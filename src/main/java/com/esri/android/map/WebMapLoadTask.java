/*
 * Turns a web map's base map and operational layers into map layers on a background thread, then
 * adds them to the map view on the UI thread. buildLayers first orders the layers: base layers,
 * then operational layers, then one reference layer. It prefetches portal credentials for each,
 * and createLayerTasks sorts each layer by URL or type. A layer is either built at once by a
 * create method or becomes a service-info request submitted to the map's executor. buildLayers
 * then waits on those futures in order and fills an insertion-ordered map that addLayersToMap
 * walks. WebMapListenerProxy sits between layer loads and the caller's listener and tries cached
 * credentials before asking the listener.
 */
package com.esri.android.map;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISImageServiceLayer;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.android.map.ogc.WMSLayer;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialStore;
import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.wms.WmsServiceConfig;
import com.esri.core.internal.tasks.wms.SpatialRefUtils;
import com.esri.core.internal.tasks.wms.WmsLayerInfoData;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.FeatureCollection;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.portal.WebMapSubLayer;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class WebMapLoadTask
  extends AsyncTask<WebMap, Integer, Map<WebMapLayer, Layer>>
  implements WebMapLayerLoader
{
  final MapView mapView;
  final BaseMap baseMap;
  WebMap webMap;
  final OnWebMapLoadListener loadListener;
  /**
   * Set by buildLayers from the web map and copied onto every layer by configureLayer and
   * createFeatureCollectionLayer, so it must be assigned before any layer is built.
   */
  Envelope initialExtent;
  /**
   * Filled by prefetchCredentials in buildLayers and then asked by URL when service tasks and
   * image or feature layers are built.
   */
  final CredentialStore credentialResolver;
  /**
   * Created lazily on the first interrupted credential prefetch; createLayerTasks skips these
   * layers, so they end up with no layer at all.
   */
  private Set<WebMapLayer> interruptedLayers = null;

  /**
   * paramBaseMap may be null, in which case buildLayers falls back to the web map's own base map.
   */
  public WebMapLoadTask(MapView paramMapView, BaseMap paramBaseMap, OnWebMapLoadListener paramOnWebMapLoadListener)
  {
    this.credentialResolver = new CredentialStore();
    this.loadListener = paramOnWebMapLoadListener;
    this.mapView = paramMapView;
    this.baseMap = paramBaseMap;
  }

  /**
   * Runs on the AsyncTask worker thread, so the blocking Future.get calls in buildLayers never
   * stall the UI; the result reaches onPostExecute on the UI thread.
   */
  @Override
  protected Map<WebMapLayer, Layer> doInBackground(WebMap... paramArrayOfWebMap)
  {
    return buildLayers(paramArrayOfWebMap);
  }

  @Override
  protected void onPostExecute(Map<WebMapLayer, Layer> paramMap)
  {
    addLayersToMap(paramMap);
  }

  /**
   * Only the first web map is used. Any failure is caught and reported to the map view, and the
   * entries built before the failure are still returned. Null input gives an empty map, while an
   * empty array throws inside the try and is routed to onWebMapError.
   */
  protected Map<WebMapLayer, Layer> buildLayers(WebMap[] paramArrayOfWebMap)
  {
    LinkedHashMap<WebMapLayer, Layer> localLinkedHashMap = new LinkedHashMap<WebMapLayer, Layer>();
    try
    {
      if (paramArrayOfWebMap == null)
        this.webMap = null;
      else
        this.webMap = paramArrayOfWebMap[0];
      if (this.webMap == null)
        return localLinkedHashMap;
      this.initialExtent = this.webMap.getInitExtent();
      ArrayList<WebMapLayer> localArrayList = new ArrayList<WebMapLayer>();
      // An explicit base map given to the constructor replaces the one stored in the web map.
      BaseMap localBaseMap = this.baseMap == null ? this.webMap.getBaseMap() : this.baseMap;
      // The reference layer of the base map is added after the operational layers.
      WebMapLayer localReferenceLayer = splitReferenceLayers(localArrayList, localBaseMap == null ? null : localBaseMap.getBaseMapLayers());
      // Operational layers flagged as reference are left out of the list, since this returned
      // value is not kept.
      splitReferenceLayers(localArrayList, this.webMap.getOperationalLayers());
      // Example: base layers [A, R] with R a reference layer and operational [B, C] give the order
      // A, B, C, R, so the reference layer is drawn on top.
      if (localReferenceLayer != null)
        localArrayList.add(localReferenceLayer);
      if (this.webMap.getInfo() != null)
      {
        Portal localPortal = this.webMap.getInfo().getPortal();
        if (localPortal != null)
        {
          Iterator<WebMapLayer> localIterator = localArrayList.iterator();
          while (localIterator.hasNext())
          {
            WebMapLayer localWebMapLayer1 = localIterator.next();
            try
            {
              // Prefetch failures are ignored so that one layer cannot stop the others; only an
              // interrupted I/O marks the layer to be skipped.
              this.credentialResolver.prefetchCredentials(localPortal, localWebMapLayer1);
            }
            catch (Exception localException2)
            {
              if ((localException2 instanceof InterruptedIOException))
              {
                if (this.interruptedLayers == null) { this.interruptedLayers = new HashSet<WebMapLayer>(); }
                this.interruptedLayers.add(localWebMapLayer1);
              }
            }
          }
        }
      }
      if (!localArrayList.isEmpty())
      {
        // Each value is a Future of a service-info load, a ready Layer, or null when building
        // failed, and the order matches localArrayList.
        Map<WebMapLayer, Object> localMap = createLayerTasks(localArrayList);
        SpatialReference localSpatialReference = null;
        for (Map.Entry<WebMapLayer, Object> localEntry1 : localMap.entrySet())
        {
          Object localObject = localEntry1.getValue();
          // A null value, for example a Bing layer without a key, simply produces no map entry.
          if (localObject == null)
            continue;
          Layer localLayer = null;
          WebMapLayer localWebMapLayer = localEntry1.getKey();
          if ((localObject instanceof Future))
          {
            // Blocks until that layer's service info is loaded. Because entries are read in list
            // order, base layers resolve before operational ones, and the base spatial reference
            // is known when the operational map services are built.
            Object localResult = ((Future)localObject).get();
            if (localResult == null) continue;
            LayerLoadTask.ServiceInfoResult localServiceInfoResult = (LayerLoadTask.ServiceInfoResult)localResult;
            if ((localServiceInfoResult != null) && (localServiceInfoResult.serviceInfo instanceof MapServiceInfo))
            {
              MapServiceInfo localMapServiceInfo = (MapServiceInfo)localServiceInfoResult.serviceInfo;
              // Captured once, from the first base layer whose service is a map service. Example:
              // a base tiled service in WKID 3857 sets it, and a later operational tiled service
              // in 4326 then fails the spatial-reference check in createMapServiceLayer and
              // becomes a dynamic layer.
              localSpatialReference = (localSpatialReference == null) && (localServiceInfoResult.serviceInfo != null) && (localWebMapLayer != null) && localWebMapLayer._isBaseLayer
                  ? localMapServiceInfo.getSpatialReference() : localSpatialReference;
              localLayer = createMapServiceLayer(localWebMapLayer, localServiceInfoResult, localSpatialReference);
            }
            else if (localServiceInfoResult != null && localServiceInfoResult.serviceInfo != null && localServiceInfoResult.serviceInfo instanceof LayerServiceInfo)
            {
              LayerServiceInfo localLayerServiceInfo = (LayerServiceInfo)localServiceInfoResult.serviceInfo;
              // Only layer services reporting the type "Feature Layer" get a layer; any other type
              // leaves localLayer null and adds no entry.
              if ("Feature Layer".equals(localLayerServiceInfo.getType()))
                localLayer = createFeatureLayer(localWebMapLayer, localLayerServiceInfo);
            }
          }
          else if ((localObject instanceof KMLLayer))
          {
            // KML layers are created in WGS84, so when the base spatial reference is another WKID
            // they are retargeted before initialization starts here. createKmlLayer does not start
            // them itself.
            if ((localSpatialReference != null) && (localSpatialReference.getID() != SpatialReference.WKID_WGS84))
              ((KMLLayer)localObject).setDefaultSpatialReference(SpatialReference.create(localSpatialReference.getID()));
            localLayer = (Layer)localObject;
            localLayer.startInitialization();
          }
          else
          {
            // Layers from the create methods have already been configured and started by
            // configureLayer or createFeatureCollectionLayer.
            localLayer = (Layer)localObject;
          }
          if (localLayer != null)
            localLinkedHashMap.put(localWebMapLayer, localLayer);
        }
      }
    }
    catch (UnsupportedOperationException localUnsupportedOperationException)
    {
      // An unsupported layer becomes a status event on the map view instead of a web map error.
      this.mapView.sendStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER));
      Log.e("ArcGIS", "Unsupported WebMap content.", localUnsupportedOperationException);
    }
    catch (Throwable localThrowable)
    {
      this.mapView.onWebMapError(localThrowable);
    }
    return localLinkedHashMap;
  }

  /**
   * Runs on the UI thread. Layers are added in map order, so the drawing order follows the order
   * built in buildLayers; null values are passed over.
   */
  protected void addLayersToMap(Map<WebMapLayer, Layer> paramMap)
  {
    super.onPostExecute(paramMap);
    // Checked after super so the AsyncTask callback still runs when there is no view to add to.
    if (this.mapView == null) return;
    Iterator localIterator = paramMap.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      Layer localLayer = (Layer)localEntry.getValue();
      if (localLayer != null)
        this.mapView.addLayer(localLayer);
    }
  }

  /**
   * Callback of the WebMapLayerLoader interface. It retargets and restarts a KML layer to the
   * view's spatial reference unless that layer is the view's first layer, then tells the caller's
   * listener that the layer was added.
   */
  @Override
  public void invokeOnWebMapLoadListener(WebMapLayer paramWebMapLayer, Layer paramLayer, UserCredentials paramUserCredentials)
  {
    if (((paramLayer instanceof KMLLayer)) && (paramLayer != this.mapView.getLayer(0)))
    {
      paramLayer.setDefaultSpatialReference(this.mapView.getSpatialReference());
      paramLayer.startInitialization();
    }
    if (this.loadListener != null)
      this.loadListener.onWebMapLayerAdd(this.mapView, this.webMap, paramWebMapLayer, paramLayer, paramUserCredentials);
  }

  /**
   * Sorts each layer by URL. A URL ending in /MapServer or /MapServer/ starts an async map-service
   * load, and one containing /FeatureServer or /MapServer/<digits> becomes a feature layer at
   * once. Otherwise the image, Bing, OpenStreetMap, CSV, WMS and KML builders are tried in turn,
   * and anything left starts an async layer-service load.
   */
  private Map<WebMapLayer, Object> createLayerTasks(ArrayList<WebMapLayer> paramArrayList)
  {
    LinkedHashMap localLinkedHashMap = new LinkedHashMap();
    Iterator localIterator = paramArrayList.iterator();
    Object localServiceTask;
    while (localIterator.hasNext())
    {
      WebMapLayer localWebMapLayer = (WebMapLayer)localIterator.next();
      // Null and interrupted layers get no entry, so buildLayers never sees them.
      if ((localWebMapLayer != null) && ((this.interruptedLayers == null) || (!this.interruptedLayers.contains(localWebMapLayer))))
      {
        String str = localWebMapLayer.getUrl();
        // A layer with no URL is only usable as an embedded feature collection; if it has none,
        // nothing is added.
        if (str == null)
        {
          if (localWebMapLayer.getFeatureCollection() != null) {
            localLinkedHashMap.put(localWebMapLayer, createFeatureCollectionLayer(localWebMapLayer));
          }
        }
        else if (str.matches(".+/MapServer/?$"))
        {
          try
          {
            localServiceTask = new MapServiceInfoTask(str, this.credentialResolver.getCredentials(str));
            // The Future goes into the map in place of a layer; buildLayers later calls get on it
            // and builds the tiled or dynamic layer from the result.
            localLinkedHashMap.put(localWebMapLayer, this.mapView.mapSurface.pendingTasks.serviceExecutor.submit(new LayerLoadTask((ServiceTask)localServiceTask, this.webMap, this.mapView, localWebMapLayer, new WebMapListenerProxy())));
          }
          catch (Exception localException1)
          {
            // A failure here only logs, and that layer gets no entry.
            Log.e("ArcGIS", "Failed to load a map layer!", localException1);
          }
        }
        else if (!str.contains("/FeatureServer") && !str.matches(".+/MapServer/\\d+.*"))
        {
          if (str.contains("/ImageServer"))
          {
            try
            {
              // Any exception while building the image layer is swallowed and the layer is left
              // out.
              localLinkedHashMap.put(localWebMapLayer, createImageLayer(localWebMapLayer));
            }
            catch (Exception localException2)
            {
            }
          } else if (str.startsWith("BingMaps")) {
            localLinkedHashMap.put(localWebMapLayer, createBingLayer(localWebMapLayer));
          }
          else if (str.startsWith("OpenStreetMap"))
            localLinkedHashMap.put(localWebMapLayer, createOsmLayer(localWebMapLayer));
          else if (localWebMapLayer.getType() == WebMapLayer.Type.CSV)
            localLinkedHashMap.put(localWebMapLayer, createCsvLayer(localWebMapLayer));
          else if (localWebMapLayer.getType() == WebMapLayer.Type.WMS)
            localLinkedHashMap.put(localWebMapLayer, createWmsLayer(localWebMapLayer));
          else if (localWebMapLayer.getType() == WebMapLayer.Type.KML) {
            localLinkedHashMap.put(localWebMapLayer, createKmlLayer(localWebMapLayer));
          }
          else try
          {
            // Fallback for any other URL: the layer's own service info is fetched, and buildLayers
            // decides from its type whether a feature layer can be made.
            localServiceTask = new LayerServiceInfoTask(str, this.credentialResolver.getCredentials(str));
            localLinkedHashMap.put(localWebMapLayer, this.mapView.mapSurface.pendingTasks.serviceExecutor.submit(new LayerLoadTask((ServiceTask)localServiceTask, this.webMap, this.mapView, localWebMapLayer, new WebMapListenerProxy())));
          }
          catch (Exception localException4)
          {
            // A failed operational layer only raises a status, but a failed base layer is reported
            // as a web map error.
            if (!localWebMapLayer._isBaseLayer) {
              this.mapView.sendStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_UNSUPPORTED_LAYER));
            } else {
              this.mapView.onWebMapError(new UnsupportedOperationException("WebMap.Layer: " + str));
            }
          }
        } else
          try {
            // Feature service and map sublayer URLs get a feature layer without fetching service
            // info first; errors drop the layer silently.
            localLinkedHashMap.put(localWebMapLayer, createDefaultLayer(localWebMapLayer));
          } catch (Exception localException3) {
          }
      }
    }
    return localLinkedHashMap;
  }

  /**
   * Copies the web map layer's settings onto the layer, then sets the extent and source and starts
   * initialization, so the layer must be fully set up before this returns. With a null web map
   * layer only those last three steps run.
   */
  Layer configureLayer(WebMapLayer paramWebMapLayer, Layer paramLayer, boolean paramBoolean)
  {
    Object localQueryUrl;
    if (paramWebMapLayer != null)
    {
      paramLayer.setTitle(paramWebMapLayer.getTitle());
      // Only ever hides the layer; a visible web map layer keeps the layer's own setting.
      if (!paramWebMapLayer.isVisible())
        paramLayer.setVisible(false);
      HashMap localPopupInfoMap = null;
      HashMap localQueryUrlMap = null;

      // A non-null sublayer list, even an empty one, skips the single-popup branch, so an empty
      // list leaves both maps null.
      if (paramWebMapLayer.getLayers() != null)
      {
        if (!paramWebMapLayer.getLayers().isEmpty())
        {
          localPopupInfoMap = new HashMap();
          localQueryUrlMap = new HashMap();
          Iterator localIterator = paramWebMapLayer.getLayers().iterator();
          while (localIterator.hasNext())
          {
            WebMapSubLayer localWebMapSubLayer = (WebMapSubLayer)localIterator.next();
            if (localWebMapSubLayer.getWebMapPopupInfo() != null)
            {
              ArcGISPopupInfo localArcGISPopupInfo = new ArcGISPopupInfo(localWebMapSubLayer.getWebMapPopupInfo());
              applyPopupScale(localArcGISPopupInfo, paramWebMapLayer);
              localPopupInfoMap.put(Integer.valueOf(localWebMapSubLayer.getLayerId()), localArcGISPopupInfo);
            }
            if (localWebMapSubLayer.getLayerURL() == null) {
              // Without an explicit sublayer URL the query URL is the service URL plus the layer
              // id, for example ".../MapServer" with id 2 gives ".../MapServer/2".
              localQueryUrl = new StringBuilder(paramWebMapLayer.getUrl()).append("/").append(localWebMapSubLayer.getLayerId()).toString();
            }
            else {
              localQueryUrl = localWebMapSubLayer.getLayerURL();
            }
            if (localQueryUrl != null)
            {
              localQueryUrlMap.put(Integer.valueOf(localWebMapSubLayer.getLayerId()), localQueryUrl);
            }
          }
        }
      }
      else
      {
        WebMapPopupInfo localWebMapPopupInfo = paramWebMapLayer.getWebMapPopupInfo();
        if (localWebMapPopupInfo != null)
        {
          localPopupInfoMap = new HashMap();
          localQueryUrlMap = new HashMap();
          ArcGISPopupInfo localArcGISPopupInfo = new ArcGISPopupInfo(localWebMapPopupInfo);
          applyPopupScale(localArcGISPopupInfo, paramWebMapLayer);
          // A layer without sublayers keeps its single popup and query URL under key 0.
          localPopupInfoMap.put(Integer.valueOf(0), localArcGISPopupInfo);
          // A null or blank popup layer URL falls back to the layer's own URL.
          if ((localWebMapPopupInfo.getLayerUrl() == null) || (localWebMapPopupInfo.getLayerUrl().trim().length() <= 0)) {
            localQueryUrlMap.put(Integer.valueOf(0), paramWebMapLayer.getUrl());
          }
          else {
            localQueryUrlMap.put(Integer.valueOf(0), localWebMapPopupInfo.getLayerUrl());
          }
        }
      }
      // Disabling popups only skips the popup map; query URLs are still set.
      if (!paramWebMapLayer.isDisablePopup())
         paramLayer.setPopupInfos(localPopupInfoMap);
      paramLayer.setQueryUrls(localQueryUrlMap);
      paramLayer.setMinScale(paramWebMapLayer.getMinScale());
      paramLayer.setMaxScale(paramWebMapLayer.getMaxScale());
      paramLayer.setOpacity(paramWebMapLayer.getOpacity());
      paramLayer.setWebMapBaselayer(paramWebMapLayer._isBaseLayer);
      paramLayer.setShowLegend(paramWebMapLayer.isShowLegend());
    }
    paramLayer.setInitialExtent(this.initialExtent);
    paramLayer.setWebMapLayerSource(this, paramWebMapLayer);
    paramLayer.startInitialization();
    return paramLayer;
  }

  /**
   * Gives a popup the same scale range as its layer, so popups appear only where the layer draws.
   */
  void applyPopupScale(PopupInfo paramPopupInfo, WebMapLayer paramWebMapLayer)
  {
    paramPopupInfo.setMinScale(paramWebMapLayer.getMinScale());
    paramPopupInfo.setMaxScale(paramWebMapLayer.getMaxScale());
  }

  /**
   * Builds a tiled layer when the service has tile info and either no base spatial reference is
   * known yet or it matches the service's. Otherwise it builds a dynamic layer carrying the
   * visible layers, invisible legend layers and per-sublayer definition expressions from the web
   * map.
   */
  Layer createMapServiceLayer(WebMapLayer paramWebMapLayer, LayerLoadTask.ServiceInfoResult<MapServiceInfo> paramServiceInfoResult, SpatialReference paramSpatialReference)
    throws Exception
  {
    MapServiceInfo localMapServiceInfo = paramServiceInfoResult.serviceInfo;
    UserCredentials localUserCredentials = paramServiceInfoResult.credentials;
    Object localLayer;
    if ((localMapServiceInfo.getTileInfo() != null) && ((paramSpatialReference == null) || (JsonUtils.sameSpatialReference(paramSpatialReference, localMapServiceInfo.getSpatialReference()))))
    {
      localLayer = new ArcGISTiledMapServiceLayer(paramWebMapLayer.getUrl(), localUserCredentials, false);
    } else {
      ArcGISDynamicMapServiceLayer localArcGISDynamicMapServiceLayer = new ArcGISDynamicMapServiceLayer(paramWebMapLayer.getUrl(), paramWebMapLayer.getVisibleLayers(), paramWebMapLayer.getInvisibleLegendLayers(), localUserCredentials, false);
      if ((paramWebMapLayer.getLayers() != null) && (paramWebMapLayer.getLayers().size() > 0))
      {
        HashMap localHashMap = new HashMap();
        Iterator localIterator = paramWebMapLayer.getLayers().iterator();
        while (localIterator.hasNext())
        {
          WebMapSubLayer localWebMapSubLayer = (WebMapSubLayer)localIterator.next();
          // Sublayers whose definition yields no expression are left out of the definition map.
          String str = parseDefinitionExpression(localWebMapSubLayer.getLayerId(), localWebMapSubLayer.getLayerDefinition());
          if (str != null)
            localHashMap.put(Integer.valueOf(localWebMapSubLayer.getLayerId()), str);
        }
        // Set whenever sublayers exist, even if no sublayer had an expression and the map is
        // empty.
        localArcGISDynamicMapServiceLayer.setLayerDefinitions(localHashMap);
      }
      localLayer = localArcGISDynamicMapServiceLayer;
    }
    ((Layer)localLayer).setServiceInfo(localMapServiceInfo);
    return configureLayer(paramWebMapLayer, (Layer)localLayer, false);
  }

  /**
   * Reads only the top-level fields of a JSON object and returns the text of
   * "definitionExpression"; nested values of other fields are skipped whole. Example:
   * {"definitionExpression":"POP > 1000","drawingInfo":{...}} gives "POP > 1000". Null input,
   * input that is not an object, or a parse error gives null, or the value found before the error.
   */
  String parseDefinitionExpression(int paramInt, String paramString)
  {
    String localExpression = null;
    try
    {
      JsonParser localJsonParser;
      if ((paramString != null) && ((localJsonParser = JsonUtils.createParser(paramString)) != null))
      {
        // Moves onto the first token so the start-of-object check can be made.
        localJsonParser.nextToken();
        if (localJsonParser.getCurrentToken() == JsonToken.START_OBJECT)
          while ((localJsonParser.nextToken() != JsonToken.END_OBJECT) && (localJsonParser.getCurrentToken() != null))
          {
            String localFieldName = localJsonParser.getCurrentName();
            // Advances to the field's value, which is either read or skipped with its children.
            localJsonParser.nextToken();
            if ("definitionExpression".equals(localFieldName))
              localExpression = localJsonParser.getText();
            else
              localJsonParser.skipChildren();
          }
      }
    }
    catch (Exception localException) {
      Log.i("ArcGIS", "Failed to parse the layer expression for layer :" + paramInt, localException);
    }
    return localExpression;
  }

  /**
   * Uses the map view's key when set. Otherwise it asks the layer's portal for its Bing key,
   * passing the web map's credentials only when that portal is the web map's own portal. With no
   * key it raises a status and returns null, which buildLayers skips.
   */
  Layer createBingLayer(WebMapLayer paramWebMapLayer)
  {
    String localAppId = this.mapView.bingMapsAppId;
    if ((localAppId == null) || (localAppId.trim().equals("")))
    {
      try
      {
        String localPortalUrl = paramWebMapLayer.getPortalUrl();
        if (localPortalUrl != null)
        {
          if (localPortalUrl.contains("/sharing"))
            localPortalUrl = localPortalUrl.substring(0, localPortalUrl.indexOf("/sharing"));
          UserCredentials localUserCredentials = isSameHost(localPortalUrl, this.webMap.getInfo().getPortal().getUrl()) ? this.webMap.getCredentials() : null;
          localAppId = new Portal(localPortalUrl, localUserCredentials).fetchPortalInfo().getBingKey();
        }
      }
      catch (Exception localException)
      {
        Log.e("ArcGIS", "", localException);
      }
      if ((localAppId == null) || (localAppId.trim().equals("")))
      {
        Log.e("ArcGIS", "Missing AppId:", new UnsupportedOperationException("A Bing Maps layer cannot be created if no appID is provided. Please provide a valid appID."));

        this.mapView.sendStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_BING_LAYER));
        return null;
      }
    }
    // The style name is the layer URL with its "BingMaps" prefix removed, for example
    // "BingMapsRoad" gives "Road".
    BingMapsLayer.MapStyle localMapStyle = BingMapsLayer.MapStyle.fromString(paramWebMapLayer.getUrl().replaceFirst("BingMaps", ""));
    BingMapsLayer localBingMapsLayer = new BingMapsLayer(localAppId, localMapStyle, false);
    return configureLayer(paramWebMapLayer, localBingMapsLayer, false);
  }

  /**
   * Compares the whole URLs without their scheme and ignoring case, so the paths must also match,
   * not only the hosts.
   */
  private boolean isSameHost(String paramString1, String paramString2)
  {
    return stripScheme(paramString1).equalsIgnoreCase(stripScheme(paramString2));
  }

  // Cuts the scheme so that http and https forms of a URL compare equal.
  private String stripScheme(String paramString)
  {
    String str = paramString;
    // A null URL passes through unchanged.
    if (paramString != null) {
      if (paramString.startsWith("https://"))
        str = paramString.substring(7);
      else {
        str = paramString.substring(6);
      }
    }
    return str;
  }

  /**
   * Needs no service info, so the layer is only configured and started.
   */
  Layer createOsmLayer(WebMapLayer paramWebMapLayer)
  {
    OpenStreetMapLayer localOpenStreetMapLayer = new OpenStreetMapLayer(false);
    return configureLayer(paramWebMapLayer, localOpenStreetMapLayer, false);
  }

  /**
   * Band ids are set only when the web map gives some; credentials are looked up by the layer URL.
   */
  Layer createImageLayer(WebMapLayer paramWebMapLayer)
    throws Exception
  {
    ImageServiceParameters localImageServiceParameters = new ImageServiceParameters();
    if (paramWebMapLayer.getBandIds() != null)
      localImageServiceParameters.setBandIds(paramWebMapLayer.getBandIds());
    return configureLayer(paramWebMapLayer, new ArcGISImageServiceLayer(paramWebMapLayer.getUrl(), localImageServiceParameters, this.credentialResolver.getCredentials(paramWebMapLayer.getUrl()), false), true);
  }

  Layer createDefaultLayer(WebMapLayer paramWebMapLayer)
    throws Exception
  {
    return createFeatureLayer(paramWebMapLayer, null);
  }

  /**
   * Builds the feature layer from the URL, the layer definition override and the mode. A given
   * service info gets the capabilities override written into it. Without one, the override string
   * alone is handed to the layer as its service info.
   */
  Layer createFeatureLayer(WebMapLayer paramWebMapLayer, LayerServiceInfo paramLayerServiceInfo)
    throws Exception
  {
    String str = paramWebMapLayer.getLayerDefinitionOverride();
    // The mode is mapped by enum constant name; a name with no matching constant throws
    // IllegalArgumentException to the caller.
    ArcGISFeatureLayer.MODE localMODE = paramWebMapLayer.getMode() == null ? null : ArcGISFeatureLayer.MODE.valueOf(paramWebMapLayer.getMode().toString());
    Layer localLayer = new ArcGISFeatureLayer(paramWebMapLayer.getUrl(), str, localMODE, false, this.credentialResolver.getCredentials(paramWebMapLayer.getUrl()));
    String localCapabilities = paramWebMapLayer.getCapabilitiesOverride();
    if (paramLayerServiceInfo != null)
    {
      localLayer.setServiceInfo(paramLayerServiceInfo);
      if ((localCapabilities != null) && (localCapabilities.length() > 0))
        paramLayerServiceInfo.setCapabilities(localCapabilities);
    }
    else if ((localCapabilities != null) && (localCapabilities.length() > 0))
    {
      localLayer.setServiceInfo(localCapabilities);
    }
    return configureLayer(paramWebMapLayer, localLayer, true);
  }

  /**
   * Does not go through configureLayer, so popups and query URLs are not set and initialization is
   * not started here; buildLayers starts it after any spatial-reference change.
   */
  Layer createKmlLayer(WebMapLayer paramWebMapLayer)
  {
    String str = paramWebMapLayer.getUrl();
    KMLLayer localKMLLayer = new KMLLayer(str, SpatialReference.create(SpatialReference.WKID_WGS84), false);
    ((Layer)localKMLLayer).setTitle(paramWebMapLayer.getTitle());
    ((Layer)localKMLLayer).setWebMapLayerSource(this, paramWebMapLayer);
    int[] arrayOfInt;
    // Visible folder ids reach the layer as a list of Integers through setServiceInfo, only when
    // at least one is given.
    if (((arrayOfInt = paramWebMapLayer.getVisibleFolders()) != null) && (arrayOfInt.length > 0))
    {
      ArrayList localArrayList = new ArrayList();
      for (int i : arrayOfInt)
        localArrayList.add(new Integer(i));
      ((Layer)localKMLLayer).setServiceInfo(localArrayList);
    }
    localKMLLayer.setOpacity(paramWebMapLayer.getOpacity());
    localKMLLayer.setVisible(paramWebMapLayer.isVisible());
    localKMLLayer.setMinScale(paramWebMapLayer.getMinScale());
    localKMLLayer.setMaxScale(paramWebMapLayer.getMaxScale());
    return localKMLLayer;
  }

  /**
   * Copies the delimiter, URL and the latitude and longitude field names into the CSV config, with
   * the layer definition override passed alongside.
   */
  Layer createCsvLayer(WebMapLayer paramWebMapLayer)
  {
    String str = paramWebMapLayer.getLayerDefinitionOverride();
    CSVLayer.CSVConfig localCSVConfig = new CSVLayer.CSVConfig();
    localCSVConfig.columnDelimiter = paramWebMapLayer.getColumnDelimiter();
    localCSVConfig.url = paramWebMapLayer.getUrl();
    localCSVConfig.latitudeField = paramWebMapLayer.getLatitudeFieldName();
    localCSVConfig.longitudeField = paramWebMapLayer.getLongitudeFieldName();
    CSVLayer localCSVLayer = new CSVLayer(str, localCSVConfig, false);
    return configureLayer(paramWebMapLayer, localCSVLayer, false);
  }

  Layer createWmsLayer(WebMapLayer paramWebMapLayer)
  {
    WmsServiceConfig localWmsServiceConfig = new WmsServiceConfig();
    localWmsServiceConfig.setVersion(paramWebMapLayer.getWmsVersion());
    localWmsServiceConfig.setMapUrl(paramWebMapLayer.getMapUrl());
    Object localWmsVersion = paramWebMapLayer.getWmsVersion();
    SpatialRefUtils localSpatialRefUtils = new SpatialRefUtils();
    // Only the exact string "1.3.0" selects the 1.3.0 rules, and any other value uses the earlier
    // ones. A null version throws NullPointerException here, which buildLayers reports through
    // onWebMapError.
    if (localWmsVersion.equals("1.3.0"))
      localSpatialRefUtils.setVersionType(SpatialRefUtils.WMS_130);
    else {
      localSpatialRefUtils.setVersionType(SpatialRefUtils.WMS_PRE_130);
    }
    localSpatialRefUtils.setExtent(paramWebMapLayer.getExtent());
    localWmsServiceConfig.setSpatialRefInfo(localSpatialRefUtils);
    Object localIterator;
    Object localList;
    // Each spatial reference is passed as "EPSG:" plus its WKID, for example 3857 becomes
    // "EPSG:3857".
    if ((paramWebMapLayer.getSpatialRefs() != null) && (paramWebMapLayer.getSpatialRefs().size() > 0))
    {
      localList = new ArrayList();
      for (localIterator = paramWebMapLayer.getSpatialRefs().iterator(); ((Iterator)localIterator).hasNext(); )
      {
        SpatialReference localSpatialReference = (SpatialReference)((Iterator)localIterator).next();
        ((ArrayList)localList).add("EPSG:" + localSpatialReference.getID());
      }
      localWmsServiceConfig.setSpatialReferences((List)localList);
    }
    // Each sublayer's name, title and legend URL are carried into a layer info for the WMS config.
    if ((paramWebMapLayer.getLayers() != null) && (paramWebMapLayer.getLayers().size() > 0))
    {
      localList = new ArrayList();
      localIterator = paramWebMapLayer.getLayers().iterator();
      while (((Iterator)localIterator).hasNext())
      {
        WebMapSubLayer localWebMapSubLayer = (WebMapSubLayer)((Iterator)localIterator).next();
        WmsLayerInfoData localWmsLayerInfoData = new WmsLayerInfoData();
        localWmsLayerInfoData.setName(localWebMapSubLayer.getName());
        localWmsLayerInfoData.setTitle(localWebMapSubLayer.getTitle());
        localWmsLayerInfoData.setLegendUrl(localWebMapSubLayer.getLegendURL());
        ((List)localList).add(localWmsLayerInfoData);
      }
      localWmsServiceConfig.setLayerInfos((List)localList);
    }
    // Null when the web map lists no visible WMS layers.
    String[] localVisibleLayers = paramWebMapLayer.getWmsVisibleLayers() != null ? paramWebMapLayer.getWmsVisibleLayers().toArray(new String[0]) : null;

    Layer localLayer = new WMSLayer(paramWebMapLayer.getUrl(), null, true, localVisibleLayers, null, false);
    localLayer.setServiceInfo(localWmsServiceConfig);
    return configureLayer(paramWebMapLayer, localLayer, false);
  }

  /**
   * Makes a group with one in-memory feature layer per feature collection sublayer, built from its
   * layer definition and feature set. Returns null when the collection has no sublayers, and
   * buildLayers then skips it.
   */
  GroupLayer createFeatureCollectionLayer(WebMapLayer paramWebMapLayer)
  {
    GroupLayer localGroupLayer = null;
    FeatureCollection localFeatureCollection;
    if (((localFeatureCollection = paramWebMapLayer.getFeatureCollection()) != null) && (localFeatureCollection.getLayers() != null) && (localFeatureCollection.getLayers().size() > 0))
    {
      localGroupLayer = new GroupLayer();
      localGroupLayer.setTitle(paramWebMapLayer.getTitle());
      for (int i = 0; i < localFeatureCollection.getLayers().size(); i++)
      {
        WebMapSubLayer localWebMapSubLayer = localFeatureCollection.getLayers().get(i);
        String str = localWebMapSubLayer.getLayerDefinition();
        FeatureSet localFeatureSet = localWebMapSubLayer.getFeatureSet();
        // Runs before the feature layer is built from the feature set.
        GraphicsUtil.updateTextSymbolsText(localFeatureSet);
        Layer localLayer = new ArcGISFeatureLayer(str, null, localFeatureSet, null, false);
        localLayer.setInitialExtent(this.initialExtent);
        if (!paramWebMapLayer.isVisible())
          localLayer.setVisible(false);
        ArcGISPopupInfo localArcGISPopupInfo = null;
        if (localWebMapSubLayer.getWebMapPopupInfo() != null)
        {
          localArcGISPopupInfo = new ArcGISPopupInfo(localWebMapSubLayer.getWebMapPopupInfo());
          applyPopupScale(localArcGISPopupInfo, paramWebMapLayer);
          localArcGISPopupInfo.setWebMapFeatureCollection(true);
        }
        HashMap localHashMap = new HashMap();
        // Key 0 is always set, holding null when the sublayer has no popup.
        localHashMap.put(Integer.valueOf(0), localArcGISPopupInfo);
        localLayer.setPopupInfos(localHashMap);
        localLayer.setOpacity(paramWebMapLayer.getOpacity());
        localLayer.setWebMapBaselayer(paramWebMapLayer._isBaseLayer);
        // Each child is started before it joins the group; the group itself does not go through
        // configureLayer.
        localLayer.startInitialization();
        localGroupLayer.addLayer(localLayer);
      }
      localGroupLayer.setShowLegend(paramWebMapLayer.isShowLegend());
    }
    return localGroupLayer;
  }

  /**
   * Appends non-reference layers in their given order and returns the reference layer; when
   * several are flagged, the last one wins and the earlier ones are neither listed nor returned.
   */
  WebMapLayer splitReferenceLayers(ArrayList<WebMapLayer> paramArrayList, List<WebMapLayer> paramList)
  {
    WebMapLayer localReferenceLayer = null;
    if (paramList != null)
      for (WebMapLayer localWebMapLayer : paramList)
      {
        localWebMapLayer.getType();
        if (localWebMapLayer.isReference())
          localReferenceLayer = localWebMapLayer;
        else
          paramArrayList.add(localWebMapLayer);
      }
    return localReferenceLayer;
  }

  /**
   * Loads service info synchronously on the calling thread with a fresh proxy, unlike the
   * executor-submitted loads in createLayerTasks.
   */
  @Override
  public <T> LayerLoadTask.ServiceInfoResult<T> loadServiceInfo(ServiceTask<T> paramServiceTask, Layer paramLayer, WebMapLayer paramWebMapLayer1)
    throws Exception
  {
    return new LayerLoadTask<T>(paramServiceTask, this.webMap, this.mapView, paramWebMapLayer1, new WebMapListenerProxy()).load();
  }

  /**
   * One proxy is made per layer load, so its fields track the retry state of that one layer.
   */
  class WebMapListenerProxy
    implements OnWebMapLoadListener
  {
    /**
     * Once a federated layer is seen, the flag stays set and later errors are forwarded without
     * trying cached credentials.
     */
    boolean federated = false;

    /**
     * Compared by identity so that the same cached credentials are not offered twice in a row for
     * a layer they already failed on.
     */
    UserCredentials lastCredentials = null;

    WebMapListenerProxy()
    {
    }

    @Override
    public MapLoadAction<UserCredentials> onWebMapLoadError(MapView paramMapView, WebMap paramWebMap, WebMapLayer paramWebMapLayer, Layer paramLayer, Throwable paramThrowable, UserCredentials paramUserCredentials)
    {
      try
      {
        // The check needs the web map's portal URL; any failure while getting it is only logged
        // and leaves the flag unchanged.
        if (paramWebMapLayer.isFederated(paramWebMap.getInfo().getPortal().getUrl()))
          this.federated = true;
      }
      catch (Exception localException)
      {
        Log.e("ArcGIS", "Failed to check the service owning system URL", localException);
      }
      if (WebMapLoadTask.this.loadListener != null)
      {
        // For federated layers the listener decides alone, and its result is discarded, so this
        // returns null.
        if (this.federated)
        {
          WebMapLoadTask.this.loadListener.onWebMapLoadError(paramMapView, paramWebMap, paramWebMapLayer, paramLayer, paramThrowable, paramUserCredentials);
          return null;
        }
        String localServiceUrl = paramWebMapLayer.getUrl();
        StringBuilder localStringBuilder = new StringBuilder();
        int i;
        // Trims the URL to the service root, for example ".../services/Parcels/MapServer/3"
        // becomes ".../services/Parcels/MapServer"; a URL with none of the three markers is used
        // whole.
        if ((i = localServiceUrl.indexOf("MapServer")) > 0)
          localServiceUrl = localStringBuilder.append(localServiceUrl.substring(0, i)).append("MapServer").toString();
        else if ((i = localServiceUrl.indexOf("FeatureServer")) > 0)
          localServiceUrl = localStringBuilder.append(localServiceUrl.substring(0, i)).append("FeatureServer").toString();
        else if ((i = localServiceUrl.indexOf("ImageServer")) > 0) {
          localServiceUrl = localStringBuilder.append(localServiceUrl.substring(0, i)).append("ImageServer").toString();
        }
        if (localServiceUrl != null)
          // Cached credentials for the service, then for its server root, are tried before asking the listener.
          synchronized (AuthenticatedUrl.credentialsCache)
          {
            String localRootUrl;
            UserCredentials localUserCredentials;
            // Cached credentials for the service are offered once; if they are the ones just
            // tried, the search moves on.
            if (((localUserCredentials = AuthenticatedUrl.credentialsCache.get(localServiceUrl)) != null) && (localUserCredentials != this.lastCredentials))
            {
              this.lastCredentials = localUserCredentials;
              return new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, localUserCredentials);
            }
            localRootUrl = null;
            Pattern localPattern = Pattern.compile("^https?://.+?/.+?/");
            Matcher localMatcher;
            if ((localMatcher = localPattern.matcher(localServiceUrl)).find())
            {
              localRootUrl = localMatcher.group();
              if (((localUserCredentials = AuthenticatedUrl.credentialsCache.get(localRootUrl)) != null) && (localUserCredentials != this.lastCredentials))
              {
                this.lastCredentials = localUserCredentials;
                return new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, localUserCredentials);
              }
            }
            MapLoadAction<UserCredentials> localMapLoadAction;
            // When the listener supplies credentials, they are cached under both the service and
            // root URLs, so other layers on the same server can reuse them without asking again.
            if (((localMapLoadAction = WebMapLoadTask.this.loadListener.onWebMapLoadError(paramMapView, paramWebMap, paramWebMapLayer, paramLayer, paramThrowable, paramUserCredentials)) != null) && (localMapLoadAction.getAction() == MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER))
            {
              this.lastCredentials = localMapLoadAction.getParameter();
              AuthenticatedUrl.credentialsCache.put(localServiceUrl, localMapLoadAction.getParameter());
              if (localRootUrl != null)
                AuthenticatedUrl.credentialsCache.put(localRootUrl, localMapLoadAction.getParameter());
            }
            // Returns the listener's action as it is, which may be null.
            return localMapLoadAction;
          }
      }
      // Without a listener no retry is possible, so null is returned.
      return null;
    }

    @Override
    public void onWebMapLayerAdd(MapView paramMapView, WebMap paramWebMap, WebMapLayer paramWebMapLayer, Layer paramLayer, UserCredentials paramUserCredentials)
    {
      // Forwards only; the proxy adds nothing to layer-add events.
      if (WebMapLoadTask.this.loadListener != null)
        WebMapLoadTask.this.loadListener.onWebMapLayerAdd(paramMapView, paramWebMap, paramWebMapLayer, paramLayer, paramUserCredentials);
    }
  }
}
