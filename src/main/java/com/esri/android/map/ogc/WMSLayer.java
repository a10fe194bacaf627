/*
 * Connects a map layer to a WMS service. The constructors store the caller's options and, when
 * initSync is true, run initLayer on the layer's pool, so the constructor returns before the
 * service is read. initLayer reads the capabilities, chooses the SRS name and extents, optionally
 * replaces supportedSRs, builds the layer list and defaultLayerNames, and calls the superclass
 * initLayer only once all of this is set. updateSpatialReferenceStatus may then replace requestSrs
 * to match the map. getImage sends one GetMap request per call using the current field values.
 */
package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.wms.GetMapRequest;
import com.esri.core.internal.tasks.wms.MapImageTask;
import com.esri.core.internal.tasks.wms.RequestConfig;
import com.esri.core.internal.tasks.wms.SpatialRefUtils;
import com.esri.core.internal.tasks.wms.WmsLayerInfoData;
import com.esri.core.internal.tasks.wms.WmsServiceConfig;
import com.esri.core.internal.tasks.wms.WmsServiceTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/**
 * WMS-backed dynamic layer. initLayer reads the service capabilities into the version, GetMap
 * URL, SRS names, extents and layer list, and getImage builds each GetMap request from those
 * fields.
 */
public class WMSLayer extends DynamicLayer {
	/**
	 * Holds either the flat list from config.getLayers() or the breadth-first flattening of the
	 * root layer tree. It is null when neither produced anything.
	 */
	private List<WMSLayerInfo> layerInfos;

	/**
	 * A LinkedHashSet keeps the service's order and drops duplicates, and that order decides which
	 * name updateSpatialReferenceStatus picks first.
	 */
	private Set<String> srsNames = new LinkedHashSet<String>();
	/**
	 * The SRS name sent in GetMap. initLayer sets it, and updateSpatialReferenceStatus can replace
	 * it.
	 */
	private String requestSrs;
	private String[] visibleLayers = null;
	private boolean transparent = true;
	/**
	 * The named layers from initLayer, requested whenever visibleLayers is null.
	 */
	private String[] defaultLayerNames = null;
	private String imageFormat = "image/png";
	private String version2 = null;
	private boolean checkSupportedSRs = true;
	/**
	 * True only when the constructor received a spatial reference. It stops initLayer and
	 * updateSpatialReferenceStatus from overriding that choice.
	 */
	private boolean spatialRefSpecified = false;
	private String mapUrl = null;
	private String[] supportedImageFormats = null;

	/**
	 * Each shorter constructor passes initSync true, so initialization starts in the background.
	 */
	public WMSLayer(String serviceUrl) {
		this(serviceUrl, null, true, null, null, true);
	}

	public WMSLayer(String serviceUrl, String[] visibleLayers) {
		this(serviceUrl, null, true, visibleLayers, null, true);
	}

	public WMSLayer(String serviceUrl, SpatialReference sr) {
		this(serviceUrl, sr, true, null, null, true);
	}

	public WMSLayer(String serviceUrl, boolean checkSupportedSRs) {
		this(serviceUrl, null, checkSupportedSRs, null, null, true);
	}

	public WMSLayer(String serviceUrl, SpatialReference spatialReference,
			boolean checkSupportedSRs, String visibleLayers[],
			UserCredentials credentials, boolean initSync) {
		super(serviceUrl);
		setCredentials(credentials);
		this.visibleLayers = visibleLayers;
		this.checkSupportedSRs = checkSupportedSRs;
		this.setDefaultSpatialReference(spatialReference);
		if (spatialReference != null)
			this.spatialRefSpecified = true;
		
		// With initSync false nothing here starts initialization. A rejected submission is
		// ignored, which leaves the layer uninitialized.
		if (initSync) {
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
	 * Returns null rather than an empty array when no layers were found.
	 */
	public WMSLayerInfo[] getLayers() {
		if (layerInfos == null || layerInfos.size() == 0)
			return null;
		else {
			return layerInfos.toArray(new WMSLayerInfo[] {});
		}

	}

	public String[] getVisibleLayers() {

		return this.visibleLayers;
	}

	public void setVisibleLayer(String[] visibleLayers) {
		this.visibleLayers = visibleLayers;
	}

	public String[] getSupportedImageFormats() {
		return this.supportedImageFormats;
	}

	public SpatialReference[] getSupportedSpatialReferences() {
		return supportedSRs;
	}

	@Override
	protected byte[] getImage(int width, int height, Envelope env)
			throws Exception {
		// When no visible layers were set, every named layer found by initLayer is requested.
		GetMapRequest request = new GetMapRequest(getVersion(), visibleLayers == null? defaultLayerNames:visibleLayers,
				requestSrs, env, width, height, imageFormat == null ? null
						: imageFormat, transparent);
		MapImageTask task = new MapImageTask(request, mapUrl, credentials);
		return task.execute();
	}

	public void setImageFormat(String imageFormat) {
		this.imageFormat = imageFormat;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public String getImageFormat() {
		return this.imageFormat;
	}

	public String getVersion() {
		return version2;
	}
	
	@Override
	protected void updateSpatialReferenceStatus(int SRStatus) {

		// This only runs when the caller gave no spatial reference and the status is 2. It
		// searches the service's SRS names for one matching the map.
		if(!spatialRefSpecified && SRStatus == 2 && srsNames != null ){
			boolean found = false;
			for (String item : srsNames) {
				int id = SpatialRefUtils.toWkid(item);
				int latestId = this.getSpatialReference().getLatestID();
				// For a Web Mercator map, any of the four listed ids counts as a match. For
				// example, a name that toWkid maps to 102100 is chosen when the map's latest ID is
				// 3857.
				if (latestId == 3857) {
					// any of the Web Mercator ids is accepted
					if (id == 3857 || id == 3785 || id == 102100
							|| id == 102113) {
						found = true;
						requestSrs = item;
						break;
					}
				} else if (id == latestId) {
					found = true;
					requestSrs = item;
					break;
				}
			}

			// When no listed name matches, the name is built from the map's spatial reference
			// alone.
			if (!found) {
				requestSrs = SpatialRefUtils.toSrsName(
						this.getSpatialReference(), null);
			}
		}
		super.updateSpatialReferenceStatus(SRStatus);
	}
	
	@Override
	protected void initLayer() {
		// The native handle is created only once. If it is still 0, the status becomes INIT_FAILED
		// and the service is never contacted.
		if (nativeHandle == 0)
			nativeHandle = create();

		if (nativeHandle == 0) {

			OnStatusChangedListener.STATUS status = OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED);
			changeStatus(status);
			String msg = "initialize fail : " + status;
			Log.e("ArcGIS", msg);
		} else {
			try {
				SpatialReference sr = this.getDefaultSpatialReference();
				// A default spatial reference with id -1 is rejected. The catch below turns that
				// into status -1002.
				if (sr != null && sr.getID() == -1)
					throw new RuntimeException(
							"The Spatial reference has to have a valid id");

				WmsServiceConfig config = null;
				// Existing serviceInfo is reused; otherwise the capabilities are fetched
				// synchronously on the current thread.
				if (this.serviceInfo != null) {
					config = (WmsServiceConfig) this.serviceInfo;
				} else {
					config = new WmsServiceTask(
							new RequestConfig(), getUrl(), this.credentials)
							.execute();
				}

				this.version2 = config.getVersion();
				this.mapUrl = config.getMapUrl();
				// Falls back to the service URL when the capabilities give no GetMap URL.
				if (this.mapUrl == null)
					this.mapUrl = getUrl();
				this.srsNames.addAll(config.getSrsNames());
				this.supportedImageFormats = config.getImageFormats().toArray(
						new String[] {});

				// Without a caller spatial reference, the service's spatial reference, extent and
				// default SRS are adopted. Otherwise the SRS name is matched from the service's
				// list, and the root layer's extent in that SRS becomes both the full and the
				// initial extent.
				if (!spatialRefSpecified) {

					this.setDefaultSpatialReference(config.getSpatialReference());
					this.setFullExtent(config.getExtent());
					this.setInitialExtent(config.getExtent());
					requestSrs = config.getDefaultSrs().getName();
				} else {
					requestSrs = SpatialRefUtils.toSrsName(
							this.getDefaultSpatialReference(),
							config.getSrsNames());

					Envelope envelope = config.getLayerExtent(
							config.getRootLayer(), requestSrs,
							this.getDefaultSpatialReference(), version2);
					setFullExtent(envelope);
					setInitialExtent(envelope);
				}

				// supportedSRs is replaced only when checkSupportedSRs is true.
				if (checkSupportedSRs) {
						int[] ids = SpatialRefUtils.toWkids(this.srsNames);
						// supportedSRs is only replaced when the service lists at least one id.
						if (ids != null && ids.length > 0) {
							supportedSRs = new SpatialReference[ids.length];
							for (int i = 0; i < ids.length; i++) {
								supportedSRs[i] = SpatialReference
										.create(ids[i]);
							}
						}
				} 

				// The flat list is used whenever getLayers() is not null; an empty list leaves
				// layerInfos unchanged. The root tree is flattened only when getLayers() is null.
				if (config.getLayers() != null) {
					if (config.getLayers().size() > 0) {
						layerInfos = new ArrayList<WMSLayerInfo>();
						for (WmsLayerInfoData layerinfo : config.getLayers()) {
							WMSLayerInfo info = new WMSLayerInfo();
							info.setName(layerinfo.getName());
							info.setTitle(layerinfo.getTitle());
							info.setDescription(layerinfo.getDescription());
							layerInfos.add(info);
						}
					}
				} else {
					if (config.getRootLayer() != null) {
						layerInfos = buildLayerInfos(config.getRootLayer());
					}
				}

				if (layerInfos != null && layerInfos.size() > 0) {
					ArrayList<String> names = new ArrayList<String>();
					for (WMSLayerInfo layerinfo : layerInfos) {
						// Layers without a name are left out, because a GetMap request names its
						// layers.
						if (layerinfo.getName() != null)
							names.add(layerinfo.getName());
					}
					defaultLayerNames = names.toArray(new String[] {});
				}

				// The superclass initLayer runs only after every field above is set. Any exception
				// skips it and sets an error status instead.
				super.initLayer();
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + this.getUrl(), e);
				// Security failures report their own code as the status; every other failure
				// reports -1002.
				if(e instanceof EsriSecurityException){
					EsriSecurityException ee = (EsriSecurityException) e;
					OnStatusChangedListener.STATUS status = OnStatusChangedListener.STATUS.fromInt(ee.getCode());
					changeStatus(status);
				}else {
					OnStatusChangedListener.STATUS status = OnStatusChangedListener.STATUS
							.fromInt(-1002);
					changeStatus(status);
				}
			}
		}
	}

	// flattens the layer tree breadth-first
	private List<WMSLayerInfo> buildLayerInfos(WmsLayerInfoData root) {
		if (root == null)
			return null;
		ArrayList<WMSLayerInfo> infos = new ArrayList<WMSLayerInfo>();

		// The two queues advance together, so each data node is paired with the WMSLayerInfo
		// object its parent already holds in its children list. For example, a root with children
		// A and B, where A has child C, yields root, A, B, C, with root's sublayers [A, B] and A's
		// [C].
		LinkedList<WmsLayerInfoData> infoQueue = new LinkedList<WmsLayerInfoData>();
		LinkedList<WMSLayerInfo> infoparentQueue = new LinkedList<WMSLayerInfo>();
		infoQueue.add(root);

		// The root has no parent, so an empty placeholder is queued for it.
		infoparentQueue.add(new WMSLayerInfo());
		WmsLayerInfoData cur = null;
		while ((cur = infoQueue.poll()) != null) {
			WMSLayerInfo parent = infoparentQueue.poll();
			parent.setName(cur.getName());
			parent.setTitle(cur.getTitle());
			parent.setDescription(cur.getDescription());
			parent.setExtent(cur.getExtent());
			parent.setSpatialReferences(cur.getSpatialReferences());
			if (cur.getSubLayers() != null && cur.getSubLayers().size() > 0) {
				ArrayList<WMSLayerInfo> children = new ArrayList<WMSLayerInfo>();
				Iterator<WmsLayerInfoData> it = cur.getSubLayers().iterator();
				while (it.hasNext()) {
					WmsLayerInfoData child = it.next();
					WMSLayerInfo layerinfo = new WMSLayerInfo();
					children.add(layerinfo);
					infoQueue.add(child);
					infoparentQueue.add(layerinfo);
				}
				parent.setSubLayers(children);
			}

			infos.add(parent);
		}

		return infos;
	}
}
