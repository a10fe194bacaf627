/*
 * Loads a KML document through KMLTask into a group of child layers, and a LayerCallback adds each
 * produced item: feature layers, one image layer per ground overlay, and child KMLLayers for
 * network links. Loading runs on the service executor, and advanceLoadState moves loadState from 0
 * to 1 and then to 2. Only at state 2 are view-dependent network links added and the refresh timer
 * scheduled. Folder visibility, seeded from serviceInfo, is pushed down recursively to graphics,
 * overlays and child layers. Reloads clear every sublayer and load the document again, and the
 * refreshing flag makes a reload skip while another load is running.
 */
package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.GroupLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.kml.KMLParameters;
import com.esri.core.internal.tasks.kml.KMLResult;
import com.esri.core.internal.tasks.kml.KMLTask;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.internal.value.KMLFolderInfo;
import com.esri.core.internal.value.KMLGroundOverlayInfo;
import com.esri.core.internal.value.KMLNetworkLink;
import com.esri.core.map.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A KMLLayer loads a KML document into a group of layers: feature layers for
 * points, lines and polygons, image layers for ground overlays and child
 * KMLLayers for network links. Layer loading runs on the internal thread pool.
 */
public class KMLLayer extends GroupLayer {
    /**
     * The constructor of "KMLLayer".
     *
     * @param url of the the KML layer.
     */
    public KMLLayer(String url) {
        // The output spatial reference defaults to wkid 4326, the WGS 84 reference the
        // URL-building code also projects to.
        this(url, SpatialReference.create(4326));
    }

    /**
     * The constructor of "KMLLayer".
     *
     * @param url   of the KMLLayer.
     * @param outSR the output SpatialReference.
     */
    public KMLLayer(String url, SpatialReference outSR) {
        // Initializes at once on the executor and has no network link, so it never schedules a
        // refresh timer.
        this(url, outSR, null, true);
    }

    /**
     * The constructor of "KMLLayer".
     *
     * @param url       of the KMLLayer.
     * @param outSR     the output SpatialReference.
     * @param initLayer whether the layer initializes on creation.
     */
    public KMLLayer(String url, SpatialReference outSR, boolean initLayer) {
        this(url, outSR, null, initLayer);
    }

    /**
     * The internal constructor of "KMLLayer", also used when building a network link
     * layer.
     *
     * @param layerServiceUrl The url of the KML document.
     * @param outWkidSR       The output SpatialReference.
     * @param kmlLink         The kml network link object providing extra information
     *                        needed, such as refresh interval etc.
     */
    KMLLayer(String layerServiceUrl, SpatialReference outWkidSR,
             KMLNetworkLink kmlLink, boolean initOnLoad) {
        super(false);
        setUrl(layerServiceUrl);
        setDefaultSpatialReference(outWkidSR);
        // A non-null link marks this layer as a network-link child. Its name becomes the layer
        // name, and updateRefreshTimer and reloadDocument read its refresh and view settings.
        networkLink = kmlLink;
        if (networkLink != null)
            setName(networkLink.getName());
        if (initOnLoad) {
            try {
                // initLayer runs on the executor, not on the caller's thread. If the executor
                // rejects the task, the stack trace is printed and the layer stays uninitialized
                // until initLayer is called some other way.
                getServiceExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        initLayer();
                    }
                });
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Whether the KML layer is initialized.
     *
     * @return true once the KML document has been loaded.
     */
    @Override
    public boolean isInitialized() {
        // Set by loadKmlDocument as soon as KMLTask returns a result. The shown code never clears
        // it, including on reload.
        return initialized.get();
    }

    @Override
    protected void updateSpatialReferenceStatus(int spatialReferenceStatus) {
        super.updateSpatialReferenceStatus(spatialReferenceStatus);
        // Only a positive status steps the load state. Zero or negative values leave loadState
        // unchanged.
        if (spatialReferenceStatus > 0) {
            advanceLoadState();
        }
    }

    // 0: not loaded
    // 1: document loaded
    // 2: ready to load network links and schedule refreshes
    final AtomicInteger loadState = new AtomicInteger(0);

    /**
     * Each call performs at most one step, and compareAndSet lets only one caller win a step when
     * threads race. Trace: a call at 0 moves to 1 and does nothing else. A call at 1 moves to 2,
     * adds the pending links and schedules the timer. Every later call at 2 adds the current
     * pending links again.
     */
    void advanceLoadState() {
        if (loadState.get() == 2 || loadState.compareAndSet(1, 2)) {
            // ready: load the pending network links
            loadNetworkLinks();
            // timerScheduled limits scheduling here to the first time state 2 is reached. Later
            // timer changes come only through setVisible.
            if (!timerScheduled) {
                updateRefreshTimer();
                timerScheduled = true;
            }
        } else if (loadState.compareAndSet(0, 1)) {
            // first step done: document loaded
        }
    }

    /**
     * Refresh the KML documents.
     */
    public void refresh() {
        // The reload runs on the executor. A rejected task is dropped silently, so a refresh may
        // do nothing.
        try {

            getServiceExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    reloadDocument();
                }
            });
        } catch (RejectedExecutionException e) {
            // ignore the rejected exception
        }
    }

    void reloadDocument() {
        // A reload needs a fully loaded layer (state 2). The compareAndSet makes it return when
        // initLayer or another reload holds the refreshing flag.
        if (loadState.get() != 2 || !refreshing.compareAndSet(false, true))
            return;

        // Drops every sublayer reference and starts fresh lists before loading, because
        // LayerCallback fills these fields again during the new load.
        pointLayer = null;
        lineLayer = null;
        polygonLayer = null;
        overlays = null;
        childLayers = new ArrayList<>();
        pendingLinks = new ArrayList<>();
        removeAll();
        // A view-dependent link child rebuilds its URL from the base href and the current extent,
        // so its bbox parameters follow the map at each reload.
        if (networkLink != null && networkLink.getViewFormat() != null)
            setUrl(buildNetworkLinkUrl(networkLink));
        try {
            loadKmlDocument();
        } catch (Exception e) {
            Log.e("ArcGIS", "KML layer fails to refresh" + e);
        }
        // Reached after a failed load too, because the exception is caught above.
        refreshing.set(false);
    }

    @Override
    protected void initLayer() {
        // Holding refreshing during init makes any timer- or refresh-driven reloadDocument return
        // early.
        refreshing.set(true);
        try {
            // Clears layers left by an earlier attempt before the callback adds new ones.
            removeAll();
            loadKmlDocument();
            changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
            // loadKmlDocument has already moved the state from 0 to 1. Setting 1 and advancing
            // again takes it to 2, so a successful init adds pending links and may start the
            // timer.
            loadState.set(1);
            advanceLoadState();
        } catch (Exception e) {
            // On failure the state returns to 0, so reloadDocument refuses to run. fromInt maps
            // -1008 to INITIALIZATION_FAILED with an EsriStatusException, because -1008 lies
            // between -10000 and 0.
            loadState.set(0);
            Log.e("ArcGIS", "KML layer fails to initialize" + e);
            changeStatus(OnStatusChangedListener.STATUS.fromInt(
                    OnStatusChangedListener.EsriStatusException.INIT_FAILED_KML_LAYER));
        }
        refreshing.set(false);
    }

    void loadKmlDocument() throws Exception {
        KMLParameters kmlReq = new KMLParameters(
                getUrl(), null, getDefaultSpatialReference());

        // KMLTask hands feature layers, network links and ground overlays to LayerCallback, which
        // adds them to this group. The returned KMLResult holds the folders and graphic indices
        // used below.
        kmlInfo = new KMLTask(kmlReq, new LayerCallback()).execute();
        initialized.set(true);
        // folders listed in the service info are visible, all others hidden
        if (kmlInfo.getFolders() != null && kmlInfo.getFolders().size() > 0
                && serviceInfo != null) {
            // serviceInfo is treated as a list of folder ids. Listed folders become visible and
            // all others hidden. Without serviceInfo, the folders keep the visibility they were
            // parsed with.
            List serviceFolderInfo = (List) serviceInfo;
            for (KMLFolderInfo folderInfo : kmlInfo.getFolders()) {

                if (serviceFolderInfo.contains(folderInfo.getId())) {
                    folderInfo.setVisible(true);
                } else
                    folderInfo.setVisible(false);

            }
        }
        // Per-graphic visibility is applied before the feature layers, which LayerCallback added
        // hidden, are shown.
        applyFirstFolderVisibility();
        if (pointLayer != null)
            pointLayer.setVisible(true);
        if (lineLayer != null)
            lineLayer.setVisible(true);
        if (polygonLayer != null)
            polygonLayer.setVisible(true);
        // On first load this moves 0 to 1. During a reload the state is already 2, so the new
        // pending links are added but no new timer is scheduled.
        advanceLoadState();
    }

    /**
     * Only links without a view format are recorded here, by LayerCallback. findByInfo searches
     * this list for NETWORK_LINK entries.
     */
    List<KMLLayer> childLayers = new ArrayList<KMLLayer>();

    private void loadNetworkLinks() {
        // No view-dependent links were found, so there is nothing to add.
        if (pendingLinks == null || pendingLinks.size() <= 0)
            return;
        try {
            // Links are added only when the map's spatial reference has the same latest ID as the
            // default output reference. Any exception is logged, and the links not yet added are
            // skipped.
            if (getSpatialReference().getLatestID() == getDefaultSpatialReference()
                    .getLatestID()) {
                for (KMLNetworkLink link : pendingLinks) {
                    String networkUrl = buildNetworkLinkUrl(link);
                    if (networkUrl == null)
                        continue;
                    // Each child keeps its link so it can rebuild its URL on reload, and it
                    // initializes at once on the executor.
                    KMLLayer kmlLayer = new KMLLayer(networkUrl,
                            getDefaultSpatialReference(), link, true);
                    addLayer(kmlLayer);
                }
            }
        } catch (Exception e) {
            Log.e("ArcGIS", "Network link fails to initialize", e);
        }
    }

    /**
     * Builds href, then "?" with the filled view format, then "&" with the filled HTTP query.
     * Example: href H with view format "BBOX=[bboxWest]" and a west edge of -10.0 gives
     * "H?BBOX=-10.0".
     */
    private String buildNetworkLinkUrl(KMLNetworkLink link) {
        String url = null;
        String params = null;
        String link2Url = null;
        url = link.getHref();

        // View parameters are filled only when there is an href and a non-empty view format.
        if (link.getHref() != null && link.getViewFormat() != null
                && link.getViewFormat().length() > 0) {
            String criteria = link.getViewFormat();

            int viewBoundScale = link.getViewBoundScale();

            String bboxWest;
            String bboxEast;
            String bboxSouth;
            String bboxNorth;
            String lookatLon;
            String lookatLat;
            String lookatRange;
            // Tilt, heading, terrain altitude, fields of view (60) and terrain flag are fixed
            // values. The pixel sizes come from this layer's width and height.
            String lookatTilt = "0";
            String lookatHeading = "0";
            String lookatTerrainLon;
            String lookatTerrainLat;
            String lookatTerrainAlt = "0";
            String cameraLon;
            String cameraLat;
            String cameraAlt;
            String horizFov = "60";
            String vertFov = "60";
            String horizPixels = Integer.toString(getWidth());
            String vertPixels = Integer.toString(getHeight());
            String terrainEnabled = "0";
            // The current map extent as an envelope, in the map's spatial reference.
            Polygon box = getExtent();
            Envelope env = new Envelope();
            box.queryEnvelope(env);

            // current extent in WGS 84
            Envelope geoEnv;
            // Projection is skipped when the map is already in 4326.
            if (getSpatialReference().getLatestID() == 4326)
                geoEnv = env;
            else
                geoEnv = (Envelope) GeometryEngine.project(env,
                        getSpatialReference(),
                        SpatialReference.create(4326));
            // The extent centre supplies the look-at, terrain and camera longitude and latitude.
            Point pt = geoEnv.getCenter();
            lookatLon = Double.toString(pt.getX());
            lookatLat = Double.toString(pt.getY());
            lookatTerrainLon = lookatLon;
            lookatTerrainLat = lookatLat;
            cameraLon = lookatLon;
            cameraLat = lookatLat;

            // current extent in Web Mercator, used for the view range
            Envelope mercatorEnv;
            if (getSpatialReference().getLatestID() == 3857)
                mercatorEnv = env;
            else
                mercatorEnv = (Envelope) GeometryEngine.project(env,
                        getSpatialReference(),
                        SpatialReference.create(3857));

            // Range and camera altitude both use the larger side of the extent in Web Mercator
            // units. A 20000 by 10000 extent gives "20000.0".
            double diff = Math.max(mercatorEnv.getWidth(), mercatorEnv.getHeight());

            lookatRange = Double.toString(diff);
            cameraAlt = Double.toString(diff);

            // A scale of -1 leaves the box unchanged. Otherwise each dimension grows by half its
            // extra size: width 10 with scale 2 gives dHorizontal (20 - 10) / 2 = 5.
            if (viewBoundScale != -1) {
                double dHorizontal = (geoEnv.getWidth() * viewBoundScale - geoEnv.getWidth()) / 2;
                double dVertical = (geoEnv.getHeight() * viewBoundScale - geoEnv.getHeight()) / 2;
                geoEnv.inflate(dHorizontal, dVertical);

            }
            // Each bbox edge is clamped to the valid longitude range of -180 to 180 and latitude
            // range of -90 to 90.
            if (geoEnv.getXMin() < -180)
                bboxWest = "-180";
            else
                bboxWest = Double.toString(geoEnv.getXMin());
            if (geoEnv.getXMax() > 180)
                bboxEast = "180";
            else
                bboxEast = Double.toString(geoEnv.getXMax());
            if (geoEnv.getYMin() < -90)
                bboxSouth = "-90";
            else
                bboxSouth = Double.toString(geoEnv.getYMin());
            if (geoEnv.getYMax() > 90)
                bboxNorth = "90";
            else
                bboxNorth = Double.toString(geoEnv.getYMax());

            // String.replace substitutes every occurrence of a placeholder. Placeholders absent
            // from the format are simply ignored.
            params = criteria
                    .replace("[bboxWest]", bboxWest)
                    .replace("[bboxEast]", bboxEast)
                    .replace("[bboxSouth]", bboxSouth)
                    .replace("[bboxNorth]", bboxNorth)
                    .replace("[lookatLon]", lookatLon)
                    .replace("[lookatLat]", lookatLat)
                    .replace("[lookatRange]", lookatRange)
                    .replace("[lookatTilt]", lookatTilt)
                    .replace("[lookatHeading]", lookatHeading)
                    .replace("[lookatTerrainLon]", lookatTerrainLon)
                    .replace("[lookatTerrainLat]", lookatTerrainLat)
                    .replace("[lookatTerrainAlt]", lookatTerrainAlt)
                    .replace("[cameraLon]", cameraLon)
                    .replace("[cameraLat]", cameraLat)
                    .replace("[cameraAlt]", cameraAlt)
                    .replace("[horizFov]", horizFov)
                    .replace("[vertFov]", vertFov)
                    .replace("[horizPixels]", horizPixels)
                    .replace("[vertPixels]", vertPixels)
                    .replace("[terrainEnabled]", terrainEnabled);

        }
        // The HTTP query's client placeholders are filled with fixed client, KML-version and
        // language values.
        if (link.getHttpQuery() != null) {
            String link2 = link.getHttpQuery();

            String clientVersion = "3.0";
            String kmlVersion = "2.3";
            String clientName = "ArcGIS_for_Android";
            String language = "en-us";
            link2 = link2.replace("[clientVersion]", clientVersion)
                    .replace("[kmlVersion]", kmlVersion)
                    .replace("[clientName]", clientName)
                    .replace("[language]", language);
            link2Url = link2;
        }

        StringBuilder sb = new StringBuilder();
        // A null href gives an empty base.
        sb.append(url == null ? "" : url);

        if (params != null) {
            sb.append("?");
            sb.append(params);
        }

        if (link2Url != null) {
            sb.append("&");
            sb.append(link2Url);
        }

        return sb.toString();
    }

    /**
     * Maps a feature info to its folder info, child KMLLayer or overlay image layer by id. Null
     * input, and line, point or polygon entries (which are graphics rather than objects), give
     * null.
     */
    Object findByInfo(KMLFeatureInfo info) {
        if (info == null)
            return null;

        int id = info.getId();

        switch (info.getType()) {
            case FOLDER:
                List<KMLFolderInfo> folderInfos = kmlInfo.getFolders();
                if (folderInfos != null) {
                    for (KMLFolderInfo folderInfo : folderInfos) {
                        if (folderInfo.getId() == id)
                            return folderInfo;
                    }
                }
                break;
            case NETWORK_LINK:
                if (childLayers != null) {
                    for (KMLLayer childLayer : childLayers) {
                        if (childLayer.networkLink != null
                                && childLayer.networkLink.getId() == info.getId()) {
                            return childLayer;
                        }
                    }
                }
                break;
            case GROUND_OVERLAY:
                if (overlays != null) {
                    // Each overlay layer holds one KmlGroundOverlay, so only its first image's id
                    // is compared. Layers with no images are skipped.
                    for (WMSImageLayer overlay : overlays) {
                        MapImage[] images = overlay.getImages();
                        if (images == null || images.length <= 0)
                            continue;
                        KmlGroundOverlay groundOverlay = (KmlGroundOverlay) images[0];
                        if (groundOverlay.getOverlayId() == info.getId())
                            return overlay;
                    }
                }
                break;
            case LINE:
            case POINT:
            case POLYGON:
                break;
        }
        return null;
    }

    /**
     * Requires a loaded kmlInfo with a non-null folder list.
     */
    KMLFolderInfo[] getFolderInfos() {
        return kmlInfo.getFolders().toArray(new KMLFolderInfo[0]);
    }

    /**
     * The first folder is treated as the root, and its own flag starts the recursive visibility
     * pass.
     */
    void applyFirstFolderVisibility() {
        KMLFolderInfo[] folderInfos = getFolderInfos();
        if (folderInfos == null || folderInfos.length <= 0)
            return;
        KMLFolderInfo folderInfo = folderInfos[0];
        applyVisibility(folderInfo, folderInfo.isVisible());
    }

    /**
     * Recursive: a child folder gets the parent's visibility AND its own flag, so a hidden parent
     * hides everything beneath it. Graphics take the passed visibility directly.
     */
    private void applyVisibility(KMLFolderInfo folderInfo,
                                 boolean visibility) {
        // Does nothing until KMLTask has returned a document.
        if (!isInitialized())
            return;

        if (folderInfo == null || folderInfo.getFeatureInfos() == null)
            return;

        // Each map takes a feature id to a graphic index in the matching feature layer. An index
        // of -1 means no graphic.
        Map pointLayerIndices = (Map) kmlInfo.getGraphicIndices().get(
                Geometry.Type.POINT);
        Map lineLayerIndices = (Map) kmlInfo.getGraphicIndices().get(
                Geometry.Type.POLYLINE);
        Map polygonLayerIndices = (Map) kmlInfo.getGraphicIndices().get(
                Geometry.Type.POLYGON);

        List<KMLFeatureInfo> currentFeatureInfos = folderInfo.getFeatureInfos();
        for (KMLFeatureInfo curInfo : currentFeatureInfos) {
            switch (curInfo.getType()) {
                case FOLDER:
                    // The child folder is looked up by id among all folders and then handled
                    // recursively.
                    KMLFolderInfo childFolderInfo = null;
                    List<KMLFolderInfo> folderInfos = kmlInfo
                            .getFolders();
                    if (folderInfos != null) {
                        for (KMLFolderInfo info : folderInfos) {
                            if (info.getId() == curInfo.getId()) {
                                childFolderInfo = info;
                                break;
                            }
                        }
                    }
                    if (childFolderInfo != null)
                        applyVisibility(
                                childFolderInfo,
                                visibility && childFolderInfo.isVisible());
                    break;
                case GROUND_OVERLAY:
                    WMSImageLayer overlay = (WMSImageLayer) findByInfo(curInfo);
                    if (overlay != null) {
                        // ANDing with the current flag means this pass can only hide an overlay or
                        // child layer, never show one.
                        overlay.setVisible(visibility && overlay.isVisible());

                    }
                    break;
                case NETWORK_LINK:
                    KMLLayer networkLink = (KMLLayer) findByInfo(curInfo);
                    if (networkLink != null) {
                        networkLink.setVisible(visibility
                                && networkLink.isVisible());

                    }
                    break;
                case LINE:
                    // The stored index is unboxed. An index of -1 leaves the layer untouched.
                    int index = (Integer) lineLayerIndices.get(curInfo.getId());
                    if (index != -1)
                        lineLayer.setGraphicVisible(index,
                                visibility);
                    break;
                case POINT:
                    index = (Integer) pointLayerIndices.get(curInfo.getId());
                    if (index != -1)
                        pointLayer.setGraphicVisible(index,
                                visibility);
                    break;
                case POLYGON:
                    index = (Integer) polygonLayerIndices.get(curInfo.getId());
                    if (index != -1)
                        polygonLayer.setGraphicVisible(index,
                                visibility);
                    break;
            }
        }
    }

    /**
     * Sorts each item produced by KMLTask into this group by its runtime type.
     */
    class LayerCallback implements CallbackListener<Object> {
        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onCallback(Object geom) {
            // Feature layers are added hidden, and loadKmlDocument shows them. Each fills the
            // point, line or polygon slot by geometry type. Any other type throws.
            if (geom instanceof ArcGISFeatureLayer) {
                ArcGISFeatureLayer sublayer = (ArcGISFeatureLayer) geom;
                sublayer.setVisible(false);
                addLayer(sublayer);
                if (sublayer.getGeometryType() == Geometry.Type.POINT) {
                    pointLayer = sublayer;
                } else if (sublayer.getGeometryType() == Geometry.Type.POLYLINE) {
                    lineLayer = sublayer;
                } else if (sublayer.getGeometryType() == Geometry.Type.POLYGON) {
                    polygonLayer = sublayer;
                } else {
                    throw new RuntimeException(
                            "No Geometry type is defined for the feature layer");
                }
            } else if (geom instanceof KMLNetworkLink) {
                KMLNetworkLink link = (KMLNetworkLink) geom;
                String networkUrl = link.getHref();
                // A link without a view format becomes a child layer at once, pointing back to
                // this parent. View-dependent links wait in pendingLinks until loadNetworkLinks
                // can build their URL from the current extent.
                if (link.getViewFormat() == null) {
                    KMLLayer kmlLayer = new KMLLayer(networkUrl,
                            getDefaultSpatialReference(), link, true);
                    kmlLayer.parentLayer = KMLLayer.this;
                    addLayer(kmlLayer);
                    childLayers.add(kmlLayer);
                } else
                    pendingLinks.add(link);
            } else if (geom instanceof KMLGroundOverlayInfo) {
                KMLGroundOverlayInfo overlay = (KMLGroundOverlayInfo) geom;
                // The overlay id is carried on the image so findByInfo can match the layer later.
                KmlGroundOverlay imageInfo = new KmlGroundOverlay(
                        overlay.getName(), overlay.getExtent(),
                        overlay.getSpatialReference(), overlay.getId());
                imageInfo.setUrl(overlay.getUrl());
                imageInfo.setRotation(overlay.getRotation());
                imageInfo.setDescription(overlay.getSummary());
                imageInfo.setDescription(overlay.getDescription());
                if (overlays == null) {
                    overlays = new ArrayList<WMSImageLayer>();
                }
                // overlays is created on the first overlay and reset to null by reloadDocument.
                // Each overlay gets its own image layer, with the visibility read from the KML.
                WMSImageLayer imageLayer = new WMSImageLayer();
                KMLLayer.this.addLayer(imageLayer);
                overlays.add(imageLayer);
                imageLayer.setVisible(overlay.isVisible());
                imageLayer.addImage(imageInfo);
            }
        }
    }

    ;

    /**
     * A MapImage that also carries the KML ground overlay id and a description.
     */
    static class KmlGroundOverlay extends MapImage {
        int overlayId;
        String description;

        public KmlGroundOverlay(String name, Envelope imageBound,
                                SpatialReference sr, int overlayId) {
            super(name, imageBound, sr);
            this.overlayId = overlayId;
        }

        int getOverlayId() {
            return overlayId;
        }

        public void setDescription(String txt) {
            description = txt;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Null until the first load. Holds the folders and graphic-index maps used by the visibility
     * code.
     */
    KMLResult kmlInfo = null;

    ArcGISFeatureLayer pointLayer;
    ArcGISFeatureLayer lineLayer;
    ArcGISFeatureLayer polygonLayer;
    KMLNetworkLink networkLink = null;
    /**
     * Copied from the network link each time the timer is updated while visible at state 2.
     */
    String refreshMode;
    int refreshInterval;
    Timer refreshTimer;
    AtomicBoolean initialized = new AtomicBoolean(false);
    List<KMLNetworkLink> pendingLinks = new ArrayList<KMLNetworkLink>();
    List<WMSImageLayer> overlays = null;
    KMLLayer parentLayer = null;

    /**
     * Set while a load runs, so reloadDocument can skip overlapping reloads.
     */
    final AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * Set after the first timer update from advanceLoadState and never cleared in the shown code.
     */
    boolean timerScheduled = false;

    /**
     * Only network-link layers refresh, and only in an onInterval refresh mode with a
     * positive interval. An interval of 30 seconds gives 30000 ms.
     */
    private void updateRefreshTimer() {
        if (networkLink == null)
            return;

        String viewRefreshMode = null;
        int viewRefreshInterval = 0;
        // A visible layer schedules only at state 2. A hidden layer cancels any running timer.
        if (isVisible()) {
            if (loadState.get() != 2)
                return;

            viewRefreshMode = networkLink.getViewRefreshMode();

            viewRefreshInterval = networkLink.getViewRefreshInterval();

            refreshMode = networkLink.getRefreshMode();
            refreshInterval = networkLink.getRefreshInterval();

            // The mode matches case-insensitively anywhere in the string, and the interval must be
            // positive.
            if (refreshMode != null
                    && refreshMode.toLowerCase().indexOf("oninterval") != -1
                    && refreshInterval > 0) {
                // Any earlier timer is cancelled first, so at most one timer per layer keeps
                // firing.
                if (refreshTimer != null)
                    refreshTimer.cancel();
                refreshTimer = new Timer(false);
                // Runs at a fixed rate with the first run after one full interval. Each run calls
                // reloadDocument on the timer's own thread.
                refreshTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        reloadDocument();
                    }
                },
                        refreshInterval * 1000,
                        refreshInterval * 1000);
            }
        } else {
            if (refreshTimer != null)
                refreshTimer.cancel();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // A visibility change also starts or cancels the refresh timer.
        super.setVisible(visible);
        updateRefreshTimer();
    }

    @Override
    public void recycle() {
        // Cancelling the timer stops further reloads once the layer is recycled.
        super.recycle();
        if (refreshTimer != null)
            refreshTimer.cancel();
    }
}
