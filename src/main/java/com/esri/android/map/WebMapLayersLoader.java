/*
 * Builds the map layers for one web map from its layer descriptions. loadLayers first fetches
 * credentials for every layer, then createLayerTasks sorts each description by URL pattern or
 * type. Each layer either gets a service-info request submitted to the map's executor, or a layer
 * built on the spot. loadLayers then waits on those requests in input order and turns each result
 * into a tiled, dynamic or feature layer; the first base map service fixes the spatial reference
 * that later choices depend on. Most built layers pass through applyLayerSettings, and
 * WebMapLoadHandler answers authentication errors through the shared credentials cache.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.ServiceInfoLoadTask.ServiceInfoResult;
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
import com.esri.android.map.ogc.WMTSLayer;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialsCache;
import com.esri.core.internal.io.handler.CredentialsProvider;
import com.esri.core.internal.map.LayerDefinition;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ags.ServiceInfoTask;
import com.esri.core.internal.tasks.wms.model.WMSBoundingBox;
import com.esri.core.internal.tasks.wms.model.WMSCapabilities;
import com.esri.core.internal.tasks.wms.model.WMSLayerDescription;
import com.esri.core.internal.util.CommonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.LayerMapSource;
import com.esri.core.map.LayerSource;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.portal.FeatureCollection;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.portal.WebMapSubLayer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Turns the layers of one web map into map layers. It keeps the spatial reference of the first
 * base map service and a cache of parsed sub-layer definitions for the map service being built,
 * so one instance serves one web map load.
 */
class WebMapLayersLoader implements WebMapLayerLoader {

  /**
   * Supplies the executor for service-info requests, the Bing app id, status and error reporting,
   * and the spatial reference given to KML layers.
   */
  private final MapView mapView;
  private final WebMap webMap;
  private final OnWebMapLoadListener loadListener;
  /**
   * When true, a failed feature or image layer is only logged and not reported to the listener,
   * and a missing Bing key posts a status instead.
   */
  private final boolean ignoreErrors;
  private final Portal portal;

  /**
   * Null until loadLayers sees the first base-layer map service, then fixed to that service's
   * spatial reference. Later map services compare against it to choose tiled or dynamic, and KML
   * layers take it as their default.
   */
  private SpatialReference spatialReference = null;
  /**
   * Parsed sub-layer definitions keyed by sub-layer id; reset to null at the start of every
   * createMapServiceLayer call and filled lazily by parseLayerDefinition.
   */
  private Map<Integer, LayerDefinition> layerDefinitions = null;
  /**
   * Filled by prefetchCredentials and later queried by service URL when tasks and feature or image
   * layers are created.
   */
  private final CredentialsProvider credentialsProvider = new CredentialsProvider();
  /**
   * Layers whose credential fetch was interrupted; createLayerTasks skips them. Stays null until
   * the first such layer.
   */
  private Set<WebMapLayer> unavailableLayers;

  public WebMapLayersLoader(WebMap webMap, MapView mapView, Portal portal,
      boolean ignoreErrors, OnWebMapLoadListener loadListener) {
    this.webMap = webMap;
    this.mapView = mapView;
    this.portal = portal;
    this.ignoreErrors = ignoreErrors;
    this.loadListener = loadListener;
  }

  /**
   * Results follow the input order because createLayerTasks returns a LinkedHashMap; layers whose
   * task or result is null are left out. Future.get blocks until each request ends, and its
   * exceptions propagate to the caller. Null or empty input returns an empty list without touching
   * credentials.
   */
  public List<Layer> loadLayers(List<WebMapLayer> layers) throws Exception {
    ArrayList<Layer> allLayers = new ArrayList<Layer>();

    if (layers == null || layers.isEmpty())
      return allLayers;

    // Must run before createLayerTasks, which reads both credentialsProvider and
    // unavailableLayers.
    prefetchCredentials(layers, portal);

    Map<WebMapLayer, Object> layerTasks = createLayerTasks(layers);

    // Iteration order matters: the first base map service in the list sets spatialReference, and
    // every later map service and KML layer in the loop sees that value.
    for (Map.Entry<WebMapLayer, Object> taskEntry : layerTasks.entrySet()) {
      Object task = taskEntry.getValue();
      if (task == null) {
        continue;
      }

      final WebMapLayer webMapLayer = taskEntry.getKey();
      Layer layer = null;

      // A Future is a service-info request submitted by createLayerTasks; a null result means the
      // load produced nothing and the layer is skipped.
      if (task instanceof Future<?>) {
        Object taskResult = ((Future<?>) task).get();
        if (taskResult == null) {
          continue;
        }

        @SuppressWarnings("unchecked")
        ServiceInfoResult<?> serviceInfoResult = (ServiceInfoResult<?>) taskResult;
        if (serviceInfoResult != null && serviceInfoResult.serviceInfo instanceof MapServiceInfo) {
          MapServiceInfo mapServiceInfo = (MapServiceInfo) serviceInfoResult.serviceInfo;

          // Assigned only while still null and only from a base layer. For example, a base service
          // in WKID 102100 stores 102100, and a later tiled operational service in 4326 then
          // becomes a dynamic layer in createMapServiceLayer.
          spatialReference =
              (spatialReference == null
                  && serviceInfoResult.serviceInfo != null
                  && webMapLayer != null
                  && webMapLayer.mIsBaseLayer
               ? mapServiceInfo.getSpatialReference() : spatialReference);

          layer = createMapServiceLayer(webMapLayer, (ServiceInfoResult<MapServiceInfo>)serviceInfoResult, spatialReference);

        } else if (serviceInfoResult != null && serviceInfoResult.serviceInfo != null && serviceInfoResult.serviceInfo instanceof LayerServiceInfo) {
          LayerServiceInfo layerServiceInfo = (LayerServiceInfo) serviceInfoResult.serviceInfo;
          if ("Feature Layer".equals(layerServiceInfo.getType()))
            layer = createFeatureLayerWithInfo(webMapLayer, layerServiceInfo);
        }
      } else if (task instanceof KMLLayer) {
        // Update the spatial reference if the web map background spatial reference is set
        if (spatialReference != null && spatialReference.getID() != SpatialReference.WKID_WGS84)
          ((KMLLayer) task).setDefaultSpatialReference(
              SpatialReference.create(spatialReference.getID()));
        layer = (Layer) task;

        // createKmlLayer leaves the layer unstarted so that initialization begins only here, after
        // the default spatial reference may have been replaced.
        layer.startInitialization();
      } else {
        // No task created
        layer = (Layer) task;
      }

      if (layer != null)
        allLayers.add(layer);
    }

    return allLayers;
  }

  /**
   * Returns early when there is no portal or no portal credentials. A missing token triggers a
   * portal info fetch; if that fails, no layer credentials are fetched at all. Per layer, only an
   * InterruptedIOException marks the layer unavailable; any other failure is swallowed and the
   * layer is still attempted later.
   */
  private void prefetchCredentials(List<WebMapLayer> layers, Portal portal) {
    if (portal == null || portal.getCredentials() == null) {
      // nothing to do, we have no credentials or we are not logged on
      return;
    }
    if (portal.getCredentials().getToken() == null) {
      try {
        portal.fetchPortalInfo();
      } catch (Exception e) {
        // Problem logging into portal - ignore it
        return;
      }
    }

    for (WebMapLayer wmLayer : layers) {
      try {
        credentialsProvider.fetchCredentials(portal, wmLayer);
      } catch (Exception e) {
        if (e instanceof InterruptedIOException) {
          if (unavailableLayers == null)
            unavailableLayers = new HashSet<WebMapLayer>();

          unavailableLayers.add(wmLayer);
        }
      }
    }
  }

  /**
   * Runs the request synchronously through execute on the caller's thread, unlike
   * createLayerTasks, which submits to the executor. Each call gets its own WebMapLoadHandler, so
   * credential state is not shared between calls.
   */
  @Override
  public <T> ServiceInfoResult<T> loadServiceInfo(Task<T> task, Layer layer,
      WebMapLayer wmLayer) throws Exception {
    return new ServiceInfoLoadTask<T>(task, webMap, mapView, wmLayer,
        new WebMapLoadHandler()).execute();
  }

  /**
   * A KML layer that is not the map's first layer is given the map's spatial reference and
   * initialized before the listener, if any, is told about the added layer.
   */
  @Override
  public void invokeOnWebMapLoadListener(WebMapLayer webMapLayer, Layer layer, UserCredentials cred) {
    if (layer instanceof KMLLayer && layer != mapView.getLayer(0)) {
      layer.setDefaultSpatialReference(mapView.getSpatialReference());
      layer.startInitialization();
    }
    if (loadListener != null)
      loadListener.onWebMapLayerAdd(mapView, webMap, webMapLayer, layer, cred);
  }

  /**
   * Each value is a Future for a pending service-info request, a ready layer, or null. URL tests
   * come before type tests. For example, ".../rest/services/A/MapServer" matches the map-service
   * pattern, while ".../MapServer/3" fails it because the text must end after MapServer and an
   * optional slash, and falls to the feature-layer branch.
   */
  private Map<WebMapLayer, Object> createLayerTasks(List<WebMapLayer> layers) {
    Map<WebMapLayer, Object> layerMap = new LinkedHashMap<WebMapLayer, Object>();

    for (WebMapLayer layer : layers) {
      // Null entries and layers whose credential prefetch was interrupted get no entry and never
      // reach loadLayers.
      if (layer == null || (unavailableLayers != null && unavailableLayers.contains(layer)))
        continue;

      String layerUrl = layer.getUrl();
      // Without a URL, a layer becomes a feature collection if it embeds one or is typed
      // FEATURE_COLLECTION; otherwise it is silently dropped.
      if (layerUrl == null) {
        if (layer.getFeatureCollection() == null && layer.getType() != WebMapLayer.Type.FEATURE_COLLECTION) {
          continue;
        } else {
          layerMap.put(layer, createFeatureCollectionLayer(layer));
          continue;
        }
      } else if (layerUrl.matches(".+/MapServer/?$")) {
        // map service
        try {
          // Credentials come from the prefetched provider keyed by the service URL.
          UserCredentials cred = credentialsProvider.getCredentials(layerUrl);
          MapServiceInfoTask task = new MapServiceInfoTask(layerUrl, cred);
          ServiceInfoLoadTask<MapServiceInfo> infoTask =
              new ServiceInfoLoadTask<MapServiceInfo>(task, webMap, mapView, layer,
                  new WebMapLoadHandler());
          // Submitted rather than run so several service requests can proceed at once; loadLayers
          // later blocks on each future in order.
          Future<?> taskFuture = mapView.mapSurface.taskManager.executor.submit(infoTask);
          layerMap.put(layer, taskFuture);
        } catch (Exception e) {
          // Logged only; no entry is stored, so the layer is missing from the result without a
          // listener callback.
          Log.e("ArcGIS", "Failed to load a map layer!", e);
        }
        continue;
      } else if (layerUrl.contains("/FeatureServer")
          || layerUrl.matches(".+/MapServer/\\d+.*")) {
        // feature service OR map layer
        try {
          // A failure here leaves no entry, so the layer is dropped.
          layerMap.put(layer, createFeatureLayer(layer));
        } catch (Exception e) {
          Log.e("ArcGIS", "Failed to load a feature layer!", e);
          // The listener receives the exception only when errors are not ignored and a listener
          // exists.
          if (!ignoreErrors && loadListener != null)
            loadListener.onWebMapLoadError(mapView, webMap, layer, null, e, null);
        }
        continue;
      } else if (layerUrl.contains("/ImageServer")) {
        // image service, just create immediately
        try {
          layerMap.put(layer, createImageLayer(layer));
        } catch (Exception e) {
          Log.e("ArcGIS", "Failed to load an image layer!", e);
          if (!ignoreErrors && loadListener != null)
            loadListener.onWebMapLoadError(mapView, webMap, layer, null, e, null);
        }
        continue;
      } else if (layerUrl.startsWith("BingMaps")) {
        // Create from scratch
        layerMap.put(layer, createBingLayer(layer));
        continue;
      } else if (layerUrl.startsWith("OpenStreetMap")) {
        // Create from scratch
        layerMap.put(layer, createOpenStreetMapLayer(layer));
        continue;
      } else if (layer.getType() == WebMapLayer.Type.CSV) {
        // Create CSV layer from scratch
        layerMap.put(layer, createCsvLayer(layer));
        continue;
      } else if (layer.getType() == WebMapLayer.Type.WMS) {
        layerMap.put(layer, createWmsLayer(layer));
      } else if (layer.getType() == WebMapLayer.Type.WMTS) {
          layerMap.put(layer, createWmtsLayer(layer));
      } else if (layer.getType() == WebMapLayer.Type.KML) {
        layerMap.put(layer, createKmlLayer(layer));
        continue;
      } else {
        // REST service?
        try {
          // get credentials for it if appropriate
          UserCredentials cred = credentialsProvider.getCredentials(layerUrl);
          // A generic service-info request whose result class (map service or layer service)
          // decides later in loadLayers what layer to build.
          ServiceInfoTask task = new ServiceInfoTask(layerUrl, cred);

          // use service task to decide what type of thing it is
          ServiceInfoLoadTask<?> infoTask =
              new ServiceInfoLoadTask<>(task, webMap, mapView, layer,
                  new WebMapLoadHandler());
          Future<?> taskFuture = mapView.mapSurface.taskManager.executor.submit(infoTask);
          layerMap.put(layer, taskFuture);
        } catch (Exception e) {
          // bad url, just skip it
          if (!layer.mIsBaseLayer) {
            // A failure for a non-base layer only posts status -3002; for a base layer it is
            // reported through reportWebMapError with the offending URL.
            mapView.postStatus(OnStatusChangedListener.STATUS.fromInt(-3002));
          } else {
            Exception reason =
                new UnsupportedOperationException("WebMap.Layer: "
                    + layerUrl);
            mapView.reportWebMapError(reason);
          }
        }
      }
    }

    return layerMap;
  }

  /**
   * Tiled or dynamic layer from fetched map service info, then common settings via
   * applyLayerSettings.
   */
  private Layer createMapServiceLayer(WebMapLayer layer,
      ServiceInfoResult<MapServiceInfo> result, SpatialReference sr) throws Exception {
    MapServiceInfo serviceInfo = result.serviceInfo;
    UserCredentials creds = result.credentials;
    // Sub-layer ids are only unique within one map service.
    layerDefinitions = null;

    Layer mapServiceLayer;
    // Tiled only when the service has tile info and either no spatial reference is fixed yet or it
    // matches the fixed one; a tiled service in a different spatial reference is built as a
    // dynamic layer.
    if (serviceInfo.getTileInfo() != null
        && (sr == null || CommonUtil.sameSpatialReference(sr, serviceInfo.getSpatialReference()))
        ) {
      // tiled service
      mapServiceLayer = new ArcGISTiledMapServiceLayer(layer.getUrl(), creds, false);
    } else {
      // Must run after the cache reset so remapping uses this service's sub-layer definitions.
      int[] visibleLayers = visibleLayerIds(layer);
      ArcGISDynamicMapServiceLayer dynamicMapServiceLayer =
          new ArcGISDynamicMapServiceLayer(layer.getUrl(), visibleLayers,
              layer.getInvisibleLegendLayers(), creds, false);
      // add dynamic layer and/or layer definitions if there are any
      if (layer.getLayers() != null && layer.getLayers().size() > 0) {
        Map<Integer, String> defs = new HashMap<Integer, String>();
        List<DynamicLayerInfo> infos = new ArrayList<DynamicLayerInfo>();
        // Each parsed definition adds a DynamicLayerInfo with its drawing info and source, keyed
        // by the resolved id. Its definition expression, if any, goes into defs under the same id.
        // Sub-layers without a parseable definition contribute nothing.
        for (WebMapSubLayer subLayer : layer.getLayers()) {
          LayerDefinition layerDefinition =
              parseLayerDefinition(subLayer.getLayerId(), subLayer.getLayerDefinition());
          int layerId = resolveLayerId(subLayer);
          if (layerDefinition != null) {
            if (layerDefinition.getDefinitionExpression() != null) {
              defs.put(Integer.valueOf(layerId), layerDefinition.getDefinitionExpression());
            }
            infos.add(new DynamicLayerInfo(layerId,
                layerDefinition.getDrawingInfo(), layerDefinition.getSource()));
          }
        }
        // Both are set even if every sub-layer failed to parse, in which case the maps are empty.
        dynamicMapServiceLayer.setLayerDefinitions(defs);
        dynamicMapServiceLayer.setDynamicLayerInfos(infos);
      }
      mapServiceLayer = dynamicMapServiceLayer;
    }

    // Attaches the already fetched info to the new layer.
    mapServiceLayer.setServiceInfo(serviceInfo);

    return applyLayerSettings(layer, mapServiceLayer);
  }

  /**
   * Replaces a visible id with the source layer id when that sub-layer's definition has a MAPLAYER
   * source. For example, visible [0, 2] with sub-layer 2 drawn from map layer 5 gives [0, 5]. Only
   * the first matching position is changed, and the result is written into the array that
   * getVisibleLayers returned.
   */
  private int[] visibleLayerIds(WebMapLayer layer) {
    int[] visibleLayers = layer.getVisibleLayers();

    if (layer.getLayers() != null && !layer.getLayers().isEmpty()) {
      for (WebMapSubLayer subLayer : layer.getLayers()) {
        LayerDefinition layerDefinition =
            parseLayerDefinition(subLayer.getLayerId(), subLayer.getLayerDefinition());
        if (layerDefinition != null && layerDefinition.getSource() != null
            && layerDefinition.getSource().getType() == LayerSource.LayerType.MAPLAYER) {
          for (int i = 0; i < visibleLayers.length; i++) {
            if (visibleLayers[i] == subLayer.getLayerId()) {
              visibleLayers[i] = ((LayerMapSource)layerDefinition.getSource()).getLayerId();
              break;
            }
          }
        }
      }
    }
    return visibleLayers;
  }

  /**
   * Builds the feature layer without service info, so the capabilities override, if any, is
   * applied as a string.
   */
  private Layer createFeatureLayer(WebMapLayer layer) throws Exception {
    return createFeatureLayerWithInfo(layer, null);
  }

  /**
   * Shared by the URL-only path and by loadLayers when a layer service reports a feature layer.
   */
  private Layer createFeatureLayerWithInfo(WebMapLayer layer,
      LayerServiceInfo info) throws Exception {
    String definition = null;
    definition = layer.getLayerDefinitionOverride();
    // The web map mode is mapped by name; a name with no matching constant makes valueOf throw
    // IllegalArgumentException, which createLayerTasks catches and logs.
    ArcGISFeatureLayer.MODE mode =
        layer.getMode() == null ? null : ArcGISFeatureLayer.MODE.valueOf(
            layer.getMode().toString());

    Layer featureServiceLayer =
        new ArcGISFeatureLayer(layer.getUrl(), definition, mode,
            false, credentialsProvider.getCredentials(layer.getUrl()));

    // With service info, the override replaces the capabilities in that info object; without it,
    // the override string itself is passed as service info.
    String override = layer.getCapabilitiesOverride();
    if (info != null) {
      featureServiceLayer.setServiceInfo(info);

      if (override != null && override.length() > 0) {
        info.setCapabilities(override);
      }

    } else if (override != null && override.length() > 0) {
      // set capabilities override directly
      featureServiceLayer.setServiceInfo((Object) override);
    }

    return applyLayerSettings(layer, featureServiceLayer);
  }

  /**
   * Returns a group holding one feature layer per collection sub-layer, or null when no collection
   * could be obtained or it has no layers; loadLayers then drops the entry.
   */
  private GroupLayer createFeatureCollectionLayer(WebMapLayer layer) {
    FeatureCollection featureCollection = null;
    JsonParser parser = null;
    // An item id means the collection is fetched as item data from the web map's portal; otherwise
    // the embedded collection is used.
    if (layer.getItemId() != null && layer.getItemId().length() > 0) {
      try {
        // need to download featureCollection to make the feature Set
        PortalItem item = webMap.getInfo();
        if (item != null) {
          PortalItem portalItem =
              PortalItem.fetchItem(item.getPortal(), layer.getItemId());
          parser = CommonUtil.createParser(portalItem.fetchData());
          // Moves the parser onto the first token, which fromJson expects to read from.
          parser.nextToken();
          featureCollection = FeatureCollection.fromJson(parser);
        }

      } catch (Exception e) {
        // A fetch or parse failure is only printed, leaving featureCollection null.
        e.printStackTrace();
      } finally {
        // The parser is closed whether or not parsing succeeded.
        if (parser != null) {
          try {
            parser.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

    } else {
      featureCollection = layer.getFeatureCollection();
    }

    GroupLayer featureCollectionLayer = null;
    if (featureCollection != null && featureCollection.getLayers() != null
        && featureCollection.getLayers().size() > 0) {
      featureCollectionLayer = new GroupLayer();
      featureCollectionLayer.setTitle(layer.getTitle());
      featureCollectionLayer.setWebMapLayerSource(this, layer);
      featureCollectionLayer.setVisible(layer.isVisible());

      for (int i = 0; i < featureCollection.getLayers().size(); i++) {
        WebMapSubLayer subLayer = (WebMapSubLayer) featureCollection.getLayers().get(i);
        String layerDef = subLayer.getLayerDefinition();
        FeatureSet featureSet = subLayer.getFeatureSet();
        // refresh the text of the text symbols in the feature set
        GraphicsUtil.updateTextSymbolsText(featureSet);
        // Built from the sub-layer's definition JSON and its features rather than from a service
        // URL.
        Layer featureLayer =
            new ArcGISFeatureLayer(layerDef, null, featureSet, null, false);

        if (webMap != null)
          featureLayer.setInitialExtent(webMap.getInitExtent());

        if (!layer.isVisible()) {
          featureLayer.setVisible(false);
        }

        ArcGISPopupInfo popupInfo = null;
        if (subLayer.getWebMapPopupInfo() != null) {
          popupInfo = new ArcGISPopupInfo(subLayer.getWebMapPopupInfo());
          applyScaleLimits(popupInfo, layer);
          popupInfo.setWebMapFeatureCollection(true);
        }
        // Always keyed 0, and the value may be null when the sub-layer has no popup info.
        Map<Integer, PopupInfo> popupInfoMap = new HashMap<Integer, PopupInfo>();
        popupInfoMap.put(0, popupInfo);
        featureLayer.setPopupInfos(popupInfoMap);

        featureLayer.setOpacity(layer.getOpacity());

        featureLayer.setWebMapBaselayer(layer.mIsBaseLayer);

        // Each child is started before being added; the group itself is not started here.
        featureLayer.startInitialization();

        featureCollectionLayer.addLayer(featureLayer);
      }

      featureCollectionLayer.setShowLegend(featureCollection.isShowLegend());
    }
    return featureCollectionLayer;
  }

  /**
   * Copies every image rendering option from the web map layer into request parameters before the
   * layer is built.
   */
  private Layer createImageLayer(WebMapLayer layer) throws Exception {
    ImageServiceParameters params = new ImageServiceParameters();
    params.setBandIds(layer.getBandIds());
    params.setRenderingRule(layer.getRenderingRule());
    params.setMosaicRule(layer.getMosaicRule());
    params.setFormat(layer.getImageFormat());
    params.setCompressionQuality(layer.getImageCompressionQuality());
    params.setInterpolation(layer.getImageInterpolation());
    params.setNoData(layer.getImageNoDataPixelValue());
    params.setNoDataInterpretation(layer.getImageNoDataInterpretation());

    ArcGISImageServiceLayer imageServiceLayer =
        new ArcGISImageServiceLayer(layer.getUrl(), params,
            credentialsProvider.getCredentials(layer.getUrl()), false);
    imageServiceLayer.setLayerDefinitionOverride(layer.getLayerDefinitionOverride());

    return applyLayerSettings(layer, imageServiceLayer);
  }

  /**
   * Uses the map view's app id when present; otherwise it asks the layer's portal for its Bing
   * key. A null return makes loadLayers skip the entry.
   */
  private Layer createBingLayer(WebMapLayer layer) {
    String appId = mapView.bingMapsAppId;

    if (appId == null || appId.trim().equals("")) {
      try {
        String portalUrl = layer.getPortalUrl();
        if (portalUrl != null) {
          if (portalUrl.contains("/sharing")) {
            portalUrl = portalUrl.substring(0, portalUrl.indexOf("/sharing"));
          }
          UserCredentials creds;
          // The web map's credentials are sent only when this portal URL matches the web map's
          // portal URL apart from the scheme; otherwise the portal is queried without credentials.
          creds = (sameUrlIgnoringScheme(portalUrl, webMap != null ? webMap.getInfo().getPortal().getUrl() : null)
                   ? webMap.getCredentials() : null);
          appId = new Portal(portalUrl, creds).fetchPortalInfo().getBingKey();
        }
      } catch (Exception e) {
        Log.e("ArcGIS", "", e);
      }

      // Still missing after the lookup: status -1005 is posted when errors are ignored, otherwise
      // the listener gets an EsriStatusException with the same code. Either way no layer is built.
      if (appId == null || appId.trim().equals("")) {
        Exception exp =
            new UnsupportedOperationException(
                "A Bing Maps layer cannot be created if no appID is provided. Please provide a valid appID.");
        Log.e("ArcGIS", "Missing AppId:", exp);
        if (ignoreErrors) {
          mapView.postStatus(OnStatusChangedListener.STATUS.fromInt(-1005));
          return null;
        } else if (loadListener != null) {
          OnStatusChangedListener.EsriStatusException ese =
              new OnStatusChangedListener.EsriStatusException(-1005);
          loadListener.onWebMapLoadError(mapView, webMap, layer, null, ese, null);
        }
        return null;

      }
    }

    // The style comes from the text after the "BingMaps" prefix, for example "BingMapsAerial"
    // gives "Aerial" to fromString.
    BingMapsLayer.MapStyle style = BingMapsLayer.MapStyle.fromString(layer.getUrl().replaceFirst("BingMaps", ""));
    BingMapsLayer bingLayer = new BingMapsLayer(appId, style, false);
    return applyLayerSettings(layer, bingLayer);
  }

  private Layer createOpenStreetMapLayer(WebMapLayer layer) {
    OpenStreetMapLayer osmLayer = new OpenStreetMapLayer(false);
    return applyLayerSettings(layer, osmLayer);
  }

  /**
   * Settings are copied directly instead of through applyLayerSettings, so the layer is not
   * started here; loadLayers starts it after possibly changing its default spatial reference.
   */
  private Layer createKmlLayer(WebMapLayer layer) {
    String url = layer.getUrl();

    KMLLayer kmlLayer = new KMLLayer(url, SpatialReference.create(SpatialReference.WKID_WGS84), false);
    ((Layer) kmlLayer).setTitle(layer.getTitle());
    ((Layer) kmlLayer).setWebMapLayerSource(this, layer);
    int[] visibleFolders = layer.getVisibleFolders();
    // Visible folder indexes are handed over as an Integer list through setServiceInfo; none means
    // nothing is set.
    if (visibleFolders != null && visibleFolders.length > 0) {
      ArrayList<Integer> serviceInfo = new ArrayList<Integer>();
      for (int i : visibleFolders)
        serviceInfo.add(Integer.valueOf(i));
      ((Layer) kmlLayer).setServiceInfo(serviceInfo);
    }

    kmlLayer.setOpacity(layer.getOpacity());

    kmlLayer.setVisible(layer.isVisible());
    kmlLayer.setMinScale(layer.getMinScale());
    kmlLayer.setMaxScale(layer.getMaxScale());

    return kmlLayer;
  }

  /**
   * Delimiter, URL and coordinate field names come from the web map layer; the layer definition
   * override supplies the schema string.
   */
  private Layer createCsvLayer(WebMapLayer layer) {
    String layerDefinition = layer.getLayerDefinitionOverride();
    CSVLayer.CSVConfig config = new CSVLayer.CSVConfig();
    config.columnDelimiter = layer.getColumnDelimiter();
    config.url = layer.getUrl();
    config.latitudeField = layer.getLatitudeFieldName();
    config.longitudeField = layer.getLongitudeFieldName();

    CSVLayer csvLayer = new CSVLayer(layerDefinition, config, false);

    return applyLayerSettings(layer, csvLayer);
  }

  /**
   * Capabilities are assembled from the web map's stored data instead of being requested from the
   * server.
   */
  private Layer createWmsLayer(WebMapLayer layer) {
    WMSCapabilities wmsServiceInfo = new WMSCapabilities();
    wmsServiceInfo.setVersion(layer.getWmsVersion());
    wmsServiceInfo.setMapUrl(layer.getMapUrl());
    WMSBoundingBox wmsExtent = new WMSBoundingBox();
    // Only the exact string "1.3.0" selects the 1.3.0 bounding box form; every other version
    // string gets the older form.
    if (layer.getWmsVersion().equals("1.3.0"))
      wmsExtent.setVersion(WMSBoundingBox.VERSION_1_3_0);
     else
      wmsExtent.setVersion(WMSBoundingBox.VERSION_PRE_1_3_0);
    wmsExtent.setExtent(layer.getExtent());
    wmsServiceInfo.setBoundingBox(wmsExtent);
    if (layer.getSpatialRefs() != null && layer.getSpatialRefs().size() > 0) {
      ArrayList<String> spatialRefs = new ArrayList<String>();
      for (SpatialReference sr : layer.getSpatialRefs())
        spatialRefs.add("EPSG:" + sr.getID());
      wmsServiceInfo.setSpatialReferences(spatialRefs);
    }
    if (layer.getLayers() != null && layer.getLayers().size() > 0) {
      ArrayList<WMSLayerDescription> wmsSubLayers = new ArrayList<WMSLayerDescription>();
      for (WebMapSubLayer subLayer : layer.getLayers()) {
        WMSLayerDescription wmsLayer = new WMSLayerDescription();
        wmsLayer.setName(subLayer.getName());
        wmsLayer.setTitle(subLayer.getTitle());
        wmsLayer.setLegendUrl(subLayer.getLegendURL());
        wmsSubLayers.add(wmsLayer);
      }

      wmsServiceInfo.setLayers(wmsSubLayers);
    }

    // Null visible layers stay null rather than becoming an empty array.
    String[] serviceLayers =
        layer.getWmsVisibleLayers() != null ? layer.getWmsVisibleLayers().toArray(
            new String[0]) : null;

    Layer wmsLayer =
        new WMSLayer(layer.getUrl(), null, true, serviceLayers, null, false);
    wmsLayer.setServiceInfo(wmsServiceInfo);
    return applyLayerSettings(layer, wmsLayer);
  }

  private Layer createWmtsLayer(WebMapLayer layer) {
    WMTSServiceInfo wmtsServiceInfo = new WMTSServiceInfo(layer);

    // Only the first layer info of the service built from the web map layer is used, with the tile
    // info's spatial reference.
    WMTSLayer wmtsLayer = new WMTSLayer((WMTSLayerInfo) wmtsServiceInfo.getLayerInfos().get(0), layer.getTileInfo().getSpatialReference(), layer.getWmtsTemplateUrl());

    return applyLayerSettings(layer, wmtsLayer);
  }

  /**
   * Results are cached by sub-layer id alone, until the next map service layer is built. A later
   * call with the same id returns the first parsed definition, whatever string is passed. Null or non-object
   * JSON yields null and is not cached.
   */
  private LayerDefinition parseLayerDefinition(int layerId, String layerDefinition) {
    LayerDefinition result = null;
    // Creating the map on first use after a reset means the first lookup for a service is always a
    // miss.
    if (layerDefinitions == null)
      layerDefinitions = new HashMap<Integer, LayerDefinition>();
    else
      result = layerDefinitions.get(layerId);

    try {
      // Parsing happens only on a cache miss with a non-null string.
      if (result == null && layerDefinition != null) {
        JsonParser parser =
            CommonUtil.createParserFromString(layerDefinition);
        if (parser != null) {
          parser.nextToken();
          // Anything other than a JSON object is neither parsed nor cached.
          if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            result = LayerDefinition.fromJson(parser);
            layerDefinitions.put(layerId, result);
          }
        }
      }
    } catch (Exception e) {
      // A parse failure is logged at info level and returns whatever was found so far, normally
      // null.
      Log.i("ArcGIS", "Failed to parse the layer definition for layer :" + layerId, e);
    }
    return result;
  }

  /**
   * Returns the source map-layer id when the cached definition has a LayerMapSource, otherwise the
   * sub-layer's own id; null gives -1. It reads the cache only, so a definition counts only if
   * parseLayerDefinition already stored it since the last reset. Example: sub-layer 2 with source
   * map layer 5 gives 5.
   */
  private int resolveLayerId(WebMapSubLayer subLayer) {
    if (subLayer == null)
      return -1;
    else if (layerDefinitions == null || layerDefinitions.isEmpty())
      return subLayer.getLayerId();

    LayerDefinition layerDefinition = layerDefinitions.get(subLayer.getLayerId());
    if (layerDefinition == null)
      return subLayer.getLayerId();

    LayerSource layerSource = layerDefinition.getSource();
    return (layerSource != null && layerSource instanceof LayerMapSource) ? ((LayerMapSource)layerSource).getLayerId() : subLayer.getLayerId();
  }

  /**
   * Applies the web map layer's display settings, then sets the initial extent and source, and
   * starts initialization last so that every setting is in place first.
   */
  private Layer applyLayerSettings(WebMapLayer layer, Layer featureServiceLayer) {
    if (layer != null) {
      featureServiceLayer.setTitle(layer.getTitle());
      if (!layer.isVisible()) {
        featureServiceLayer.setVisible(false);
      }

      Map<Integer, PopupInfo> popupInfoMap = null;
      Map<Integer, String> queryUrlMap = null;
      // With a sub-layer list, popups and query URLs are keyed by resolved id; without one, the
      // layer's own popup goes under key 0. A non-null but empty list leaves both maps null.
      if (layer.getLayers() != null) {
        if (!layer.getLayers().isEmpty()) {
          popupInfoMap = new HashMap<Integer, PopupInfo>();
          queryUrlMap = new HashMap<Integer, String>();
          for (WebMapSubLayer subLayer : layer.getLayers()) {
          
            int layerId = resolveLayerId(subLayer);
            if (subLayer.getWebMapPopupInfo() != null) {
              fixPopupLayerUrl(subLayer.getWebMapPopupInfo(), layer, layerId);
              ArcGISPopupInfo popupInfo =
                  new ArcGISPopupInfo(subLayer.getWebMapPopupInfo());
              applyScaleLimits(popupInfo, layer);
              popupInfoMap.put(Integer.valueOf(layerId), popupInfo);
            }

            String queryURL = null;
            if (subLayer.getLayerURL() == null) {
              // Default query URL is service URL plus id, for example ".../MapServer" and id 3
              // give ".../MapServer/3".
              StringBuilder queryURLBuf = new StringBuilder(layer.getUrl());
              queryURLBuf.append("/");
              queryURLBuf.append(String.valueOf(layerId));
              queryURL = queryURLBuf.toString();
            } else
              queryURL = subLayer.getLayerURL();

            if (queryURL != null) {
              queryUrlMap.put(Integer.valueOf(layerId), queryURL);
            }

          }
        }
      } else {
        WebMapPopupInfo popupInfo = layer.getWebMapPopupInfo();
        if (popupInfo != null) {
          popupInfoMap = new HashMap<Integer, PopupInfo>();
          queryUrlMap = new HashMap<Integer, String>();
          ArcGISPopupInfo agsPopupInfo = new ArcGISPopupInfo(popupInfo);
          applyScaleLimits(agsPopupInfo, layer);
          popupInfoMap.put(Integer.valueOf(0), agsPopupInfo);
          // A blank popup layer URL falls back to the layer's own URL.
          if (popupInfo.getLayerUrl() != null && popupInfo.getLayerUrl().trim().length() > 0)
            queryUrlMap.put(Integer.valueOf(0), popupInfo.getLayerUrl());
          else
            queryUrlMap.put(Integer.valueOf(0), layer.getUrl());
        }
      }

      // Disabled popups skip only the popup infos; query URLs are still set.
      if (!layer.isDisablePopup()) {
        featureServiceLayer.setPopupInfos(popupInfoMap);
      }

      featureServiceLayer.setQueryUrls(queryUrlMap);

      featureServiceLayer.setMinScale(layer.getMinScale());
      featureServiceLayer.setMaxScale(layer.getMaxScale());

      featureServiceLayer.setOpacity(layer.getOpacity());

      featureServiceLayer.setWebMapBaselayer(layer.mIsBaseLayer);

      featureServiceLayer.setShowLegend(layer.isShowLegend());
    }

    if (webMap != null)
      featureServiceLayer.setInitialExtent(webMap.getInitExtent());

    featureServiceLayer.setWebMapLayerSource(this, layer);

    featureServiceLayer.startInitialization();

    return featureServiceLayer;
  }

  /**
   * Gives the popup the same scale range as its layer.
   */
  private void applyScaleLimits(PopupInfo popupInfo, WebMapLayer layer) {
    popupInfo.setMinScale(layer.getMinScale());
    popupInfo.setMaxScale(layer.getMaxScale());
  }

  /**
   * Rewrites the popup's layer URL in place when it is null or does not end with the id, for
   * example ".../MapServer/0" with id 3 becomes ".../MapServer/3".
   */
  private void fixPopupLayerUrl(WebMapPopupInfo popupInfo, WebMapLayer layer, int layerId) {
    if (popupInfo.getLayerUrl() == null || !popupInfo.getLayerUrl().endsWith(String.valueOf(layerId))) {
      popupInfo.setLayerUrl(layer.getUrl() + "/" + layerId);
    }
  }

  /**
   * Answers authentication errors for one service-info request. federated stays true once set.
   * firstCredential holds the last credentials handed out, so the same cached credentials are not
   * offered twice in a row.
   */
  private class WebMapLoadHandler implements OnWebMapLoadListener {
    boolean federated = false;
    UserCredentials firstCredential = null;

    @Override
    public MapLoadAction<UserCredentials> onWebMapLoadError(MapView view,
                                                            WebMap wm, WebMapLayer webMapLayer, Layer layer,
                                                            Throwable e, UserCredentials cred) {
      try {
        // A federated service sends every later error of this handler straight to the listener.
        if (webMapLayer.isFederated(wm.getInfo().getPortal().getUrl()))
          federated = true;
      } catch (Exception e1) {
        Log.e("ArcGIS", "Failed to check the service owning system URL", e1);
      }

      if (loadListener != null) {
        if (federated) {
          loadListener.onWebMapLoadError(view, wm, webMapLayer, layer, e, cred);
          return null;
        }

        //  Pick up credentials from subsequent OnWebMapLoadListener.onWebMapLoadError() calls from other Layers
        String baseUrl = webMapLayer.getUrl();
        int index = -1;
        StringBuilder newUrl = new StringBuilder();
        // Trims the URL back to the service root, for example ".../services/A/MapServer/2" becomes
        // ".../services/A/MapServer". Only a match after position 0 counts.
        if ((index = baseUrl.indexOf("MapServer")) > 0) {
          baseUrl = newUrl.append(baseUrl.substring(0, index)).append("MapServer").toString();
        } else if ((index = baseUrl.indexOf("FeatureServer")) > 0) {
          baseUrl = newUrl.append(baseUrl.substring(0, index)).append("FeatureServer").toString();
        } else if ((index = baseUrl.indexOf("ImageServer")) > 0) {
          baseUrl = newUrl.append(baseUrl.substring(0, index)).append("ImageServer").toString();
        }
        if (baseUrl != null) {
          MapLoadAction<UserCredentials> ret = null;
          // The cache is shared, so lookups and updates are locked; the listener is also called
          // while holding the lock, so other requests wait meanwhile.
          synchronized (CredentialsCache.entries) {
            UserCredentials cachedCredVal = CredentialsCache.entries.get(baseUrl);
            if (cachedCredVal != null && cachedCredVal != firstCredential) {
              firstCredential = cachedCredVal;
              return new MapLoadAction<UserCredentials>(
                  MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, cachedCredVal);
            }
            // Get protocol, host and first path segment (ex: https://host.example/arcgis/)
            Pattern pattern = Pattern.compile("^https?://.+?/.+?/");
            // The lazy groups take the host and the first path segment, which serves as a wider
            // cache key than the service root.
            Matcher matcher = pattern.matcher(baseUrl);
            String domain = null;
            if (matcher.find()) {
              domain = matcher.group();
              cachedCredVal = CredentialsCache.entries.get(domain);
              if (cachedCredVal != null && cachedCredVal != firstCredential) {
                firstCredential = cachedCredVal;
                return new MapLoadAction<UserCredentials>(
                    MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, cachedCredVal);
              }
            }

            // keep asking until valid credentials are cached or the listener gives up
            while (CredentialsCache.entries.get(baseUrl) == null) {
              // A null answer or any action other than continuing with credentials ends the loop
              // and is returned. Credentials that fail validation cause the listener to be asked
              // again. Valid ones are cached under the service root and, when found, the domain,
              // which ends the loop.
              ret = loadListener.onWebMapLoadError(view, wm, webMapLayer, layer, e, cred);
              if (ret == null || ret.getAction() != MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER) {
                break;
              }
              UserCredentials userCredentials = ret.getParameter();
              try {
                CredentialsCache.validate(baseUrl, userCredentials);
              } catch (Exception e2) {
                continue;
              }
              firstCredential = userCredentials;
              CredentialsCache.entries.put(baseUrl, userCredentials);
              if (domain != null)
                CredentialsCache.entries.put(domain, userCredentials);
            }
            // After a successful loop this is the continue action carrying the validated
            // credentials.
            return ret;
          }
        }
      }
      // Reached without a listener; the error is not handled.
      return null;
    }

    /**
     * Forwards layer-added events unchanged.
     */
    @Override
    public void onWebMapLayerAdd(MapView view, WebMap weMap, WebMapLayer webMapLayer, Layer layer, UserCredentials cred) {
      if (loadListener != null)
        loadListener.onWebMapLayerAdd(view, weMap, webMapLayer, layer, cred);
    }
  }

  /**
   * Compares case-insensitively after removing the scheme; a null second URL makes the comparison
   * false.
   */
  private boolean sameUrlIgnoringScheme(String url1, String url2) {
    return stripScheme(url1).equalsIgnoreCase(stripScheme(url2));
  }

  private String stripScheme(String url) {
    if (url == null)
      return url;
    if (url.startsWith("https://"))
      return url.substring(7);
    return url.substring(6);
  }
}
