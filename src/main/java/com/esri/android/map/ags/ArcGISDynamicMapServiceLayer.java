/*
 * Loads a map service's metadata from its URL, turns its sub-layer list into a tree of
 * ArcGISLayerInfo objects, and produces map images by sending export requests that carry the
 * current visibility, layer definitions, time settings and dynamic-layer drawing options.
 * Construction schedules initLayer on an executor, and the service metadata is fetched
 * synchronously inside it. initLayer fills capabilities, extents, the layer tree and the time
 * info, which later calls such as getImage, createDynamicLayerInfos and retrieveLegendInfo read.
 * Per-sublayer service info for popups is fetched on ThreadPools.executor and kept in a
 * synchronized map shared by the popup and layer-info methods.
 */
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceCapabilities;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.ExportMapTask;
import com.esri.core.internal.tasks.ags.MapExportParams;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.Field;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.TimeOptions;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class ArcGISDynamicMapServiceLayer extends DynamicLayer implements TimeAwareLayer {

	/**
	 * Stays null until initLayer copies it from the service info.
	 */
	private MapServiceCapabilities capabilities = null;

	/**
	 * The constructors sort this ascending so createLayerInfo can binary-search it; null or empty
	 * means each sublayer's service default visibility is used.
	 */
	int[] visibleLayerIds;

	/**
	 * Only sublayers whose parent id is negative, in service order.
	 */
	private ArcGISLayerInfo[] layerInfos = null;
	/**
	 * Every sublayer in service order, with parent and child links set by buildLayerTree.
	 */
	private ArcGISLayerInfo[] allLayerInfos = null;

	/**
	 * Sent with every export and, per id, as the definition expression of visible dynamic layers.
	 */
	Map<Integer, String> layerDefinitions = null;
	/**
	 * Becomes true only after a successful legend fetch, so failed fetches are retried on the next
	 * call.
	 */
	private boolean legendRetrieved;
	/**
	 * Keyed by sublayer id; sent only while the layer is time aware.
	 */
	private Map<Integer, TimeOptions> timeOptions = new HashMap<Integer, TimeOptions>();
	private TimeExtent timeInterval;
	private TimeInfo timeInfo;

	/**
	 * Copied from the service info in initLayer; the public getter hides it until initialization.
	 */
	private boolean dynamicLayersSupported = false;
	private List<DynamicLayerInfo> dynamicLayerInfos = new ArrayList<DynamicLayerInfo>();

	/**
	 * Final, so setDrawingOptions merges into or clears this same map rather than replacing it.
	 */
	private final Map<Integer, DrawingInfo> drawingOptions = new HashMap<Integer, DrawingInfo>();

	/**
	 * Cache of sublayer service info filled from executor threads, hence the synchronized wrapper;
	 * an id mapped to null reads as absent and is fetched again.
	 */
	private Map<Integer, LayerServiceInfo> sublayerServiceInfos = Collections.synchronizedMap(new HashMap<Integer, LayerServiceInfo>());

	/**
	 * Sorted by the constructor; ids found here get showLegend false.
	 */
	int[] invisibleLegendLayerIds;

	public ArcGISDynamicMapServiceLayer(String url, int[] visibleSublayers) {

		this(url, visibleSublayers, null, true);
	}

	public ArcGISDynamicMapServiceLayer(String url,
	        int[] visibleSublayers, UserCredentials credentials,
	        boolean initLayer) {

		this(url, visibleSublayers, null, credentials, initLayer);
	}

	/**
	 * Sorting happens in place, so the caller's arrays are reordered. When initLayer is false the
	 * layer stays uninitialized until initLayer is run some other way.
	 */
	public ArcGISDynamicMapServiceLayer(String url,
	        int[] visibleSublayers, int[] invisibleLegendSublayers,
	        UserCredentials credentials, boolean initLayer) {

		super(url);

		if (visibleSublayers != null)
			Arrays.sort(visibleSublayers);
		this.visibleLayerIds = visibleSublayers;

		this.credentials = credentials;

		if (invisibleLegendSublayers != null) {
			Arrays.sort(invisibleLegendSublayers);
			this.invisibleLegendLayerIds = invisibleLegendSublayers;
		}

		if (initLayer) {

			// If the pool rejects the task, the exception is swallowed and this constructor never
			// initializes the layer.
			try {
				getPoolExecutor().submit(new Runnable() {

					@Override
					public void run() {

						initLayer();
					}
				});
			} catch (RejectedExecutionException e) {
			}
		}
	}

	/**
	 * No visible ids, so every sublayer takes its service default visibility.
	 */
	public ArcGISDynamicMapServiceLayer(String url) {
		this(url, null, null, true);
	}

	public ArcGISDynamicMapServiceLayer(String url, int[] visibleSublayers,
	        UserCredentials credentials) {

		this(url, visibleSublayers, null, credentials);
	}

	/**
	 * Always schedules initialization, on the service executor rather than the pool executor, and
	 * seeds drawingOptions; it leaves invisibleLegendLayerIds null.
	 */
	public ArcGISDynamicMapServiceLayer(String url, int[] visibleSublayers,
	        Map<Integer, DrawingInfo> drawingInfos, UserCredentials credentials) {

		super(url);

		if (visibleSublayers != null)
			Arrays.sort(visibleSublayers);
		this.visibleLayerIds = visibleSublayers;
		if (drawingInfos != null)
			drawingOptions.putAll(drawingInfos);
		setCredentials(credentials);
		try {
			getServiceExecutor().submit(new Runnable() {

				@Override
				public void run() {

					initLayer();
				}
			});
		} catch (RejectedExecutionException e) {
		}
	}

	@Override
	protected void initLayer() {

		// The native handle is created once and reused on repeated calls.
		if (nativeHandle == 0) {

			nativeHandle = create();
		}

		// Zero after create means native setup failed, so INIT_FAILED is reported and no request
		// is made.
		if (nativeHandle == 0) {

			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
			Log.e("ArcGIS", "initialize fail : "
			        + OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
		} else {

			try {

				MapServiceInfo mapServiceInfo = null;

				// Service info supplied before initialization is reused; otherwise it is fetched
				// synchronously with the credentials, which is why initialization runs on an
				// executor.
				if (serviceInfo != null)
					mapServiceInfo = (MapServiceInfo) serviceInfo;
				else {
					MapServiceInfoTask msL = new MapServiceInfoTask(this.getUrl(),
					        this.credentials);

					mapServiceInfo = msL.execute();
				}

				if (serviceInfo == null)
					serviceInfo = mapServiceInfo;

				if (mapServiceInfo != null) {

					// The service's map name is used only when no name has been set.
					if ((getName() == null) || (getName().length() < 1))
						setName(mapServiceInfo.getMapName());

					this.capabilities = mapServiceInfo.getCapabilities();

					setFullExtent(mapServiceInfo.getFullExtent());
					setDefaultSpatialReference(mapServiceInfo
					        .getSpatialReference());

					// Must come before createDynamicLayerInfos, which falls back to allLayerInfos
					// when no visible ids were given.
					buildLayerInfos(mapServiceInfo
					        .getMapServiceLayerInfos());

					this.dynamicLayersSupported = mapServiceInfo.isDynamicLayersSupported();
					
					// Dynamic layer infos are seeded only when the caller has not already supplied
					// some.
					if (dynamicLayersSupported && dynamicLayerInfos.isEmpty()) {

						dynamicLayerInfos.addAll(createDynamicLayerInfos());
					}
					initializeMinMaxScale(mapServiceInfo.getMinScale(), mapServiceInfo.getMaxScale());
					
					// An initial extent set before initialization is taken as WGS84 (wkid 4326)
					// and projected into the service's spatial reference.
					if (getInitialExtent() == null)
						setInitialExtent(mapServiceInfo.getInitialExtent());
					else
						setInitialExtent((Envelope) GeometryEngine.project(getInitialExtent(), SpatialReference.create(4326) , getDefaultSpatialReference()));
					
					this.timeInfo = mapServiceInfo.getTimeInfo();

					// Runs last, after extents, spatial reference, scales and time info are in
					// place.
					super.initLayer();

				} else {

					// A null result is turned into an exception so the catch below reports a
					// failed status.
					throw new Exception("layer initialization failed due to invalid URL or credential");
				}
			} catch (Exception e) {
				Log.e("ArcGIS", "url ="
				        + getUrl(), e);
				
				// Security exceptions carry their own status code; any other failure maps to the
				// generic dynamic-layer init failure.
				if (e instanceof EsriSecurityException) {
					changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e).getCode()));
				} else
					changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_DYNAMIC_LAYER));
			}
		}
	}

	/**
	 * Null before service info is set, or when it holds another type.
	 */
	public MapServiceInfo getMapServiceInfo() {
		if (serviceInfo instanceof MapServiceInfo)
			return (MapServiceInfo) serviceInfo;
		else
			return null;
	}

	/**
	 * Null input leaves allLayerInfos untouched and makes layerInfos empty.
	 */
	void buildLayerInfos(LayerServiceInfo[] LayerServiceInfos) {
		if (LayerServiceInfos != null) {
			ArrayList<ArcGISLayerInfo> lst = new ArrayList<ArcGISLayerInfo>();
			this.allLayerInfos = buildLayerTree(LayerServiceInfos, lst, visibleLayerIds, invisibleLegendLayerIds);
			this.layerInfos = lst.toArray(new ArcGISLayerInfo[0]);
		} else
			this.layerInfos = new ArcGISLayerInfo[0];
	}

	/**
	 * Works in two passes so that children listed before their parent still link. Example: ids 0
	 * (parent -1), 1 and 2 (parent 0) give lst = [0], a returned array [0, 1, 2], and layer 0
	 * holding children 1 and 2. A parent id matching no sublayer leaves the child unlinked and out
	 * of lst.
	 */
	static ArcGISLayerInfo[] buildLayerTree(LayerServiceInfo[] layerServiceInfos,
			List<ArcGISLayerInfo> lst, int[] visibleLayerIds, int[] invisibleLegendLayerIds) {
		List<ArcGISLayerInfo> layerInfoList = new ArrayList<ArcGISLayerInfo>();
		Map<Integer, ArcGISLayerInfo> layerInfoMap = new LinkedHashMap<Integer, ArcGISLayerInfo>();
		Map<ArcGISLayerInfo, Integer> toAssignParents = new LinkedHashMap<ArcGISLayerInfo, Integer>();
		for (LayerServiceInfo layerServiceInfo : layerServiceInfos) {
			ArcGISLayerInfo layerInfo = createLayerInfo(layerServiceInfo, null, visibleLayerIds, invisibleLegendLayerIds);
			layerInfoMap.put(layerServiceInfo.getId(), layerInfo);
			layerInfoList.add(layerInfo);
			if (layerServiceInfo.getParentLayerId() >= 0) {
				toAssignParents.put(layerInfo, layerServiceInfo.getParentLayerId());
			} else {
				lst.add(layerInfo);
			}
		}
		// link each child layer to its parent once all layers exist
		for (Map.Entry<ArcGISLayerInfo, Integer> assignParent : toAssignParents
				.entrySet()) {
			if (assignParent.getKey() != null) {
				ArcGISLayerInfo parentLayerInfo = layerInfoMap.get(assignParent
						.getValue());
				if (parentLayerInfo != null) {
					ArcGISLayerInfo layerInfo = assignParent.getKey();
					parentLayerInfo.layers.add(layerInfo);
					layerInfo.parentLayer = parentLayerInfo;
				}
			}
		}
		return layerInfoList.toArray(new ArcGISLayerInfo[0]);
	};

	/**
	 * Reports false before initialization even if time info is already present.
	 */
	@Override
	public boolean isTimeAware() {
		if (this.isInitialized())
			return timeInfo != null;
		return false;
	}

	public Map<Integer, TimeOptions> getTimeOptions() {
		return timeOptions;
	}

	/**
	 * Null or empty clears the options; otherwise entries are merged, keeping those for ids not in
	 * the argument.
	 */
	public void setTimeOptions(Map<Integer, TimeOptions> timeOptions) {
		if (timeOptions == null || timeOptions.isEmpty())
			this.timeOptions.clear();
		else
			this.timeOptions.putAll(timeOptions);
	}

	@Override
	public TimeExtent getTimeExtent() {
		if (isTimeAware())
			return timeInfo.getTimeExtent();
		return null;
	}

	@Override
	public TimeExtent getTimeInterval() {
		return timeInterval;
	}

	@Override
	public void setTimeInterval(TimeExtent value) {
		timeInterval = value;
		// The refresh makes the next images use the new interval.
		refresh();
	}
	
	@Override
	public TimeInfo getTimeInfo() {
		return timeInfo;
	}

	public MapServiceCapabilities getCapabilities() {
		return capabilities;
	}

	public ArcGISLayerInfo[] getLayers() {
		return layerInfos;
	}

	public ArcGISLayerInfo[] getAllLayers() {
		return allLayerInfos;
	}

	@Override
	protected byte[] getImage(int width, int height, Envelope extent) throws Exception {

		// All sublayers are passed so nested leaves appear in the hidden-layer list.
		return exportMapImage(width, height, extent, this.getAllLayers());
	}

	byte[] exportMapImage(int width, int height, Envelope extent,
	        ArcGISLayerInfo[] layers) throws Exception {

		MapExportParams mapParams = new MapExportParams(extent, getSpatialReference(),
		        width, height);
		mapParams.setLayerDefs(getLayerDefinitions());
		mapParams.setWrapAroundEnabled(isWrapAroundEnabled());
		mapParams.setCenterMeridian(getCenterMeridan());
		mapParams.setCrossDateline(isCrossDateline());
		// Dynamic layers are sent only after initialization and when the service supports them;
		// createStatusHandler keeps only visible ones.
		if (isDynamicLayersSupported() && dynamicLayerInfos != null) {

			mapParams.setDynamicLayers(createStatusHandler());
		}

		ExportMapTask mapTask = new ExportMapTask(mapParams,
		        getUrl(), getCredentials());

		// Only leaf layers are listed, and a leaf is hidden when it or any ancestor is invisible.
		// Example: hidden group 0 with visible children 1 and 2, plus hidden top-level leaf 3,
		// gives "1,2,3"; group 0 itself is not listed.
		if ((layers != null) && (layers.length > 0)) {

			// comma-separated ids of leaf layers that are not visible
			StringBuilder layerVisible = new StringBuilder();
			// Stays false until the first id is written; after that a comma goes before each later
			// id.
			boolean first = false;

			for (ArcGISLayerInfo layer : layers) {

				if (((layer.getLayers() == null) || (layer.getLayers().length < 1))
						&& !isLayerEffectivelyVisible(layer)) {

					if (first) {

						layerVisible.append(",");
					} else {

						first = true;
					}
					layerVisible.append(layer.id);
				}
			}

			mapParams.setHiddenLayers(layerVisible.toString());
		}

		mapParams.setDpi(getDpi());
		mapParams.setImageSR(getSpatialReference());

		// Time options and the interval are sent only for time-aware layers; a null interval sends
		// no time.
		if (isTimeAware()) {
			mapParams.setLayerTimeOptions(timeOptions);
			if (timeInterval != null)
				mapParams.setTime(timeInterval);
		}

		return mapTask.execute();

	}

	/**
	 * Walks up the parent chain, so one invisible ancestor hides the whole branch.
	 */
	private boolean isLayerEffectivelyVisible(ArcGISLayerInfo info) {
		if (info.getParentLayer() != null)
			return info.visible & isLayerEffectivelyVisible(info.getParentLayer());
		return info.visible;
	}

	/**
	 * Both id arrays must be sorted for the binary searches. Example: visible ids [2, 5] make id 5
	 * visible and id 3 invisible, whatever the service default says. showLegend is false only for
	 * ids in the invisible-legend array.
	 */
	static ArcGISLayerInfo createLayerInfo(LayerServiceInfo layerServiceInfo, ArcGISLayerInfo parent,
			int[] visibleLayerIds, int[] invisibleLegendLayerIds) {
		ArcGISLayerInfo layer = new ArcGISLayerInfo(layerServiceInfo.getName(), layerServiceInfo.getId());
		layer.setMinScale(layerServiceInfo.getMinScale());
		layer.setMaxScale(layerServiceInfo.getMaxScale());
		layer.visible = visibleLayerIds != null && visibleLayerIds.length > 0 ?
				Arrays.binarySearch(visibleLayerIds, layer.id) >= 0 : layerServiceInfo
				.isDefaultVisibility();
		layer.showLegend = invisibleLegendLayerIds != null && invisibleLegendLayerIds.length > 0 ?
				Arrays.binarySearch(invisibleLegendLayerIds, layer.id) < 0 : true;
		// buildLayerTree passes null here and links parents in its second pass.
		if (parent != null)
			parent.addLayer(layer);
		layer.layerServiceInfo = layerServiceInfo;
		return layer;
	}

	public Map<Integer, String> getLayerDefinitions() {
		return layerDefinitions;
	}

	/**
	 * A URL from the superclass wins. Otherwise only a leaf sublayer, one with no sublayer ids,
	 * gets "<service url>/<id>", e.g. id 3 gives ".../3"; group and unknown ids give null.
	 */
	@Override
	public final String getQueryUrl(int layerId) {

		String queryUrl = super.getQueryUrl(layerId);
		if (queryUrl != null)
			return queryUrl;

		String url = null;
		MapServiceInfo mapServiceInfo = this.getMapServiceInfo();
		if (mapServiceInfo == null)
			return null;
		LayerServiceInfo[] lyrs = mapServiceInfo.getMapServiceLayerInfos();
		if (lyrs != null) {
			for (LayerServiceInfo lyr : lyrs) {
				if (lyr.getId() == layerId
						&& (lyr.getSubLayerIds() == null
						|| lyr.getSubLayerIds() != null
						&& lyr.getSubLayerIds().size() == 0)) {
					url = getUrl() + "/" + layerId;
					break;
				}
			}
		}
		return url;
	}

	public void setLayerDefinitions(Map<Integer, String> layerDefs) {
		this.layerDefinitions = layerDefs;
	}

	@Override
	@Deprecated
	public ArcGISPopupInfo getPopupInfo(int layerId) {
		// Completes a configured popup with its sublayer info on the calling thread; on failure
		// the error is logged and the popup is returned without it.
		ArcGISPopupInfo popupInfo = super.getPopupInfo(layerId);
		if (popupInfo != null && popupInfo.layerServiceInfo == null) {
			try {
				popupInfo.fetchLayerInfo(popupInfo.layerUrl, this.credentials);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + this.getUrl(), e);
			}
		}
		return popupInfo;
	}

	/**
	 * Blocking variant of {@link ArcGISDynamicMapServiceLayer#createPopupInfo(int, CallbackListener)};
	 * fetches the sub-layer info on the calling thread.
	 */
	@Deprecated
	public ArcGISPopupInfo createPopupInfo(int layerId) {
		// With no configured popup, builds one listing every field of the sublayer with its alias
		// as the label; if the fetch fails, the returned popup has no field infos.
		ArcGISPopupInfo popupInfo = getPopupInfo(layerId);
		if (popupInfo == null) {
			popupInfo = new ArcGISPopupInfo(new PopupInfo());
			try {
				popupInfo.fetchLayerInfo(this.getUrl() + "/" + layerId, this.credentials);
				Map<String, PopupFieldInfo> lookup = new LinkedHashMap<String, PopupFieldInfo>();
				for (Field field:popupInfo.layerServiceInfo.getFields()) {
					PopupFieldInfo fieldInfo = new PopupFieldInfo();
					fieldInfo.setFieldName(field.getName());
					fieldInfo.setLabel(field.getAlias());
					lookup.put(field.getName(), fieldInfo);
				}
				popupInfo.setFieldInfos(lookup);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + this.getUrl(), e);
			}
		}
		return popupInfo;
	}

	/**
	 * Asynchronously creates an ArcGISPopupInfo for the given sub-layer id.
	 *
	 * @param layerId sub-layer id
	 * @param callback Callback for async task
	 * @return a Future holding the popup info
	 */
	public Future<ArcGISPopupInfo> createPopupInfo(final int layerId, CallbackListener<ArcGISPopupInfo> callback) {
		// Same result as the blocking overload, but it reads and fills the shared cache. On
		// failure the callback gets onError and then onCallback with null, and the Future
		// rethrows; on success onCallback gets the popup once.
		return ThreadPools.executor.submit(new Callable() {
			public ArcGISPopupInfo loadPopupInfo() throws Exception {
				ArcGISPopupInfo popupInfo = ArcGISDynamicMapServiceLayer.super.getPopupInfo(layerId);
				try {
					// Checked before any network work, so a task interrupted before it starts goes
					// through the error path.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}

					if (popupInfo == null) {
						popupInfo = new ArcGISPopupInfo(new PopupInfo());
						popupInfo.layerServiceInfo = sublayerServiceInfos.get(layerId);
						if (popupInfo.layerServiceInfo == null) {
							LayerServiceInfoTask lsL = new LayerServiceInfoTask(getUrl() + "/" + layerId, credentials);

							popupInfo.layerServiceInfo = lsL.execute();
							sublayerServiceInfos.put(layerId, popupInfo.layerServiceInfo);
						}
						// The fields come from the sub-layer info, fetched now or kept from before.
						if (popupInfo.layerServiceInfo != null) {
							Map<String, PopupFieldInfo> lookup = new LinkedHashMap<String, PopupFieldInfo>();
							for (Field field : popupInfo.layerServiceInfo.getFields()) {
								PopupFieldInfo fieldInfo = new PopupFieldInfo();
								fieldInfo.setFieldName(field.getName());
								fieldInfo.setLabel(field.getAlias());
								lookup.put(field.getName(), fieldInfo);
							}
							popupInfo.setFieldInfos(lookup);
						}
					}
					else if (popupInfo.layerServiceInfo == null) {
						popupInfo.layerServiceInfo = sublayerServiceInfos.get(layerId);
						if (popupInfo.layerServiceInfo == null) {
							LayerServiceInfoTask lsL = new LayerServiceInfoTask(getUrl() + "/" + layerId, credentials);

							popupInfo.layerServiceInfo = lsL.execute();
							sublayerServiceInfos.put(layerId, popupInfo.layerServiceInfo);
						}
					}
				} catch (Exception k) {
					popupInfo = null;

					if (callback != null)
						callback.onError(k);

					throw k;
				} finally {
					if (callback != null)
						callback.onCallback(popupInfo);
				}

				return popupInfo;
			}

			@Override
			public Object call() throws Exception {
				return loadPopupInfo();
			}
		});
	}

	/**
	 * Asynchronously completes the existing ArcGISPopupInfo of the given sub-layer id
	 * with its layer service info.
	 *
	 * @param layerId sub-layer id
	 * @param callback Callback for async task
	 * @return a Future holding the popup info, or null if the sub-layer has none
	 */
	public Future<ArcGISPopupInfo> fetchPopupInfo(final int layerId, CallbackListener<ArcGISPopupInfo> callback) {
		// Never creates a popup: it only attaches sublayer info to a configured one and yields
		// null when the sublayer has none.
		return ThreadPools.executor.submit(new Callable() {
			public ArcGISPopupInfo loadPopupInfo() throws Exception {
				ArcGISPopupInfo popupInfo = ArcGISDynamicMapServiceLayer.super.getPopupInfo(layerId);

				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					if (popupInfo != null && popupInfo.layerServiceInfo == null) {
						popupInfo.layerServiceInfo = sublayerServiceInfos.get(layerId);

						if (popupInfo.layerServiceInfo == null) {
							LayerServiceInfoTask lsL = new LayerServiceInfoTask(getUrl() + "/" + layerId, credentials);

							popupInfo.layerServiceInfo = lsL.execute();
							sublayerServiceInfos.put(layerId, popupInfo.layerServiceInfo);
						}
					}
				} catch (Exception k) {
					popupInfo = null;

					if (callback != null)
						callback.onError(k);

					throw k;
				} finally {
					if (callback != null)
						callback.onCallback(popupInfo);
				}

				return popupInfo;
			}

			@Override
			public Object call() throws Exception {
				return loadPopupInfo();
			}
		});
	}

	/**
	 * Reads only the cache; returns null until one of the fetch methods has stored the id.
	 */
	public LayerServiceInfo getLayerServiceInfo(int layerId) {
		return sublayerServiceInfos == null ? null : sublayerServiceInfos.get(layerId);
	}

	/**
	 * Returns the cached info when present; otherwise fetches it and caches it, with the same
	 * callback order as createPopupInfo.
	 */
	public Future<LayerServiceInfo> fetchLayerServiceInfo(final int layerId, CallbackListener<LayerServiceInfo> callback) {
		return ThreadPools.executor.submit(new Callable() {
			public LayerServiceInfo loadLayerServiceInfo() throws Exception {

				LayerServiceInfo layerServiceInfo = sublayerServiceInfos.get(layerId);

				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					if (layerServiceInfo == null) {

						LayerServiceInfoTask lsL = new LayerServiceInfoTask(getUrl() + "/" + layerId, credentials);

						layerServiceInfo = lsL.execute();
						sublayerServiceInfos.put(layerId, layerServiceInfo);
					}
				} catch (Exception k) {
					layerServiceInfo = null;

					if (callback != null)
						callback.onError(k);

					throw k;
				} finally {
					if (callback != null)
						callback.onCallback(layerServiceInfo);
				}

				return layerServiceInfo;
			}

			@Override
			public Object call() throws Exception {
				return loadLayerServiceInfo();
			}
		});
	}

	/**
	 * Fetches only while not yet retrieved and when the legend is shown; expects the service info
	 * to be a MapServiceInfo.
	 */
	public boolean retrieveLegendInfo() {
		if (legendRetrieved == false && isShowLegend()) {
			legendRetrieved = fetchLegendInfo((MapServiceInfo) serviceInfo, allLayerInfos, getCredentials());
		}
		return legendRetrieved;
	}

	/**
	 * Any exception becomes false, which lets retrieveLegendInfo try again later.
	 */
	static boolean fetchLegendInfo(MapServiceInfo sinfo,
			ArcGISLayerInfo[] layerInfos, UserCredentials credentials) {
		boolean b = false;

		try {
			com.esri.core.internal.legend.task.LegendInfoTask task = new com.esri.core.internal.legend.task.LegendInfoTask(layerInfos, sinfo.getUrl(), credentials);

			b = task.execute();

		} catch (Exception e) {
			// any failure is reported as legend not retrieved
		}

		return b;
	}

	public boolean isDynamicLayersSupported() {
		if (isInitialized())
			return dynamicLayersSupported;
		return false;
	}
	
	/**
	 * Null or empty clears the current list; otherwise the caller's list is adopted by reference,
	 * so later changes to it affect exports.
	 */
	public void setDynamicLayerInfos(List<DynamicLayerInfo> dynamicLayerInfos) {
		if (dynamicLayerInfos == null || dynamicLayerInfos.isEmpty()) {
			if (this.dynamicLayerInfos != null)
				this.dynamicLayerInfos.clear();
			else
				this.dynamicLayerInfos = dynamicLayerInfos;
		} else {
			this.dynamicLayerInfos = dynamicLayerInfos;
		}
	}
	
	/**
	 * Visible ids take precedence, e.g. [1, 4] gives infos for 1 and 4 in that order; otherwise
	 * every sublayer whose own flag is visible is used. Returns an empty list when dynamic layers
	 * are unsupported.
	 */
	public List<DynamicLayerInfo> createDynamicLayerInfos() {

		List<DynamicLayerInfo> infos = new ArrayList<DynamicLayerInfo>();
		if (dynamicLayersSupported) {
			if (visibleLayerIds != null && visibleLayerIds.length > 0) {
				for (int id : visibleLayerIds) {
					infos.add(new DynamicLayerInfo(id));
				}
			} else if (allLayerInfos != null && allLayerInfos.length > 0) {
				for (ArcGISLayerInfo info:allLayerInfos) {
					if (info.isVisible())
						infos.add(new DynamicLayerInfo(info.getId()));
				}
			}
		}
		return infos;
	}
	
	public List<DynamicLayerInfo> getDynamicLayerInfos() {
		return dynamicLayerInfos;
	}

	/**
	 * Null or empty clears; otherwise entries are merged over existing ids.
	 */
	public void setDrawingOptions(Map<Integer, DrawingInfo> diOpts) {

		if ((diOpts == null) || diOpts.isEmpty())
			drawingOptions.clear();
		else
			drawingOptions.putAll(diOpts);
	}

	public Map<Integer, DrawingInfo> getDrawingOptions() {

		return drawingOptions;
	}

	/**
	 * For each visible dynamic layer, applies its drawing info, its non-empty definition
	 * expression and its time options. The stored DynamicLayerInfo objects are changed in place,
	 * so settings stay on them after later removals.
	 */
	private List<DynamicLayerInfo> createStatusHandler() {

		List<DynamicLayerInfo> infos = new ArrayList<DynamicLayerInfo>();
		for (DynamicLayerInfo info:dynamicLayerInfos) {
			int id = info.getId();
			if ((this.isSublayerVisible(id))) {
				if (drawingOptions != null) {
					DrawingInfo diOpt = drawingOptions.get(id);
					if (diOpt != null) {
						info.setDrawingInfo(diOpt);
					}
				}
				if (layerDefinitions != null) {
					String exp = layerDefinitions.get(id);
					if (exp != null && exp.length() > 0) {
						info.setDefinitionExpression(exp);
					}	
				}
				if (timeOptions != null) {
					TimeOptions opt = timeOptions.get(id);
					if (opt != null) {
						info.setLayerTimeOptions(opt);
					}
				}
				infos.add(info);
			}
		}
		return infos;
	}

	/**
	 * A linear scan of the sublayer's own flag, ignoring ancestors; ids not found count as
	 * visible.
	 */
	private boolean isSublayerVisible(int layerId) {

		for (ArcGISLayerInfo allLayerInfo : allLayerInfos)
			if (allLayerInfo.getId() == layerId)
				return allLayerInfo.isVisible();

		return true;
	}
}
