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
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/**
 * Dynamic layer whose images are fetched as whole-map requests from a WMS service. initLayer reads
 * the service capabilities to fill the layer list, image formats, request URL and spatial
 * reference names.
 */
public class WMSLayer extends DynamicLayer {

	private String[] visibleLayers = null;
	private String[] defaultLayerNames = null;
	private boolean transparent = true;
	private String imageFormat = "image/png";
	private String[] supportedImageFormats = null;
	/**
	 * Spatial reference names in the server's listed order. LinkedHashSet drops duplicates but
	 * keeps that order, and the order decides the first match in updateSpatialReferenceStatus.
	 */
	private Set<String> srNames = new LinkedHashSet<String>();
	private String version = null;
	private List<WMSLayerInfo> layerInfos = null;
	private String requestUrl = null;
	private boolean checkSupportedSRs = true;
	private boolean hasExplicitSR = false;
	/**
	 * Name of the spatial reference sent with each image request. It is set in initLayer and may
	 * be replaced in updateSpatialReferenceStatus.
	 */
	private String requestSR;

	/**
	 * 
	 * WMS layer constructor
	 * 
	 * @param mapServiceURL
	 *            - url of the wms service
	 */
	public WMSLayer(String mapServiceURL) {
		this(mapServiceURL, null, true, null, null, true);
	}

	/**
	 * 
	 * WMS layer constructor
	 * 
	 * @param mapServiceURL
	 *            - url of the wms service
	 * @param visibleLayers
	 *            - array of visible leaf layers.
	 */
	public WMSLayer(String mapServiceURL, String[] visibleLayers) {
		this(mapServiceURL, null, true, visibleLayers, null, true);
	}

	/**
	 * 
	 * WMS layer constructor
	 * 
	 * @param mapServiceURL
	 *            - url of the wms service
	 * @param sr
	 *            - SpatialReference that the extent displayed in.
	 */
	public WMSLayer(String mapServiceURL, SpatialReference sr) {
		this(mapServiceURL, sr, true, null, null, true);
	}

	/**
	 * 
	 * WMS layer constructor
	 * 
	 * @param mapServiceURL
	 *            - url of the wms service
	 * @param checkSupportedSRs
	 *            - whether to populate the 'supportedSpatialReferences' with
	 *            the ones supported by the map server.
	 */
	public WMSLayer(String mapServiceURL, boolean checkSupportedSRs) {
		this(mapServiceURL, null, checkSupportedSRs, null, null, true);
	}
	
	/**
	 * 
	 * WMS layer constructor
	 * 
	 * @param mapServiceURL
	 *            - url of the wms service
	 * @param sr
	 *            - SpatialReference that the extent displayed in.
	 * @param checkSupportedSRs
	 *            - whether to populate the 'supportedSpatialReferences' with
	 *            the ones supported by the map server.
	 * @param visibleLayers
	 *            - array of visible leaf layers.
	 * @param crendentials
	 *           - user name and password   
	 * @param initLayer
	 *           - initialize on creation
	 */
	public WMSLayer(String mapServiceURL, SpatialReference sr,
			boolean checkSupportedSRs, String[] visibleLayers, UserCredentials crendentials, boolean initLayer) {
		super(mapServiceURL);
		
		setCredentials(crendentials);
		this.visibleLayers = visibleLayers;
		this.checkSupportedSRs = checkSupportedSRs;
		setDefaultSpatialReference(sr);
		// Only a non-null sr counts as explicit. In that case initLayer keeps it and derives the
		// extents for it, instead of taking them from the service.
		if (sr != null)
			hasExplicitSR = true;
		if (initLayer) {
			try
            {
                // Initialization runs asynchronously, so the layer info is not available when the
                // constructor returns. If the pool rejects the task, the layer stays uninitialized
                // and no status change is sent.
                getPoolExecutor().submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        initLayer();
                    }
                });
            }
            catch (RejectedExecutionException ex)
            {
               // the thread pool is shutting down
               // nothing to do
            }
		}
	}
	
	/**
	 * Returns null, never an empty array, when no layers were read. Otherwise it returns a fresh
	 * array, so changes to it do not reach the layer.
	 */
	public WMSLayerInfo[] getLayers() {
		return layerInfos == null || layerInfos.size() == 0 ? null
				: layerInfos.toArray(new WMSLayerInfo[0]);
	}

	/**
	 * 
	 * Get visible layers defined for the wms layer.
	 * 
	 * @return array of visible leaf layers.
	 */
	public String[] getVisibleLayers() {
		return visibleLayers;
	}

	/**
	 * 
	 * Set visible layers of the wms layer.
	 * 
	 * @param fLayerNames
	 *            - array of layer names that are to be made visible.
	 */
	public void setVisibleLayer(String[] fLayerNames) {
		visibleLayers = fLayerNames;
	}

	/**
	 * 
	 * Get the image formats supported by the wms service.
	 * 
	 * @return Array of image mimetypes.
	 */
	public String[] getSupportedImageFormats() {
		return supportedImageFormats;
	}

	/**
	 * 
	 * Get spatial references supported by wms layer.
	 * 
	 * @return spatial reference supported by wms layer.
	 */
	public SpatialReference[] getSupportedSpatialReferences() {
		return supportedSRs;

	}

	@Override
	protected byte[] getImage(int width, int height, Envelope env)
			throws Exception {
		// With no visible layers set, all named layers found at initialization are requested.
		GetMapRequest req = new GetMapRequest(
				getVersion(),
				visibleLayers == null ? defaultLayerNames
						: visibleLayers, requestSR, env, width, height,
				imageFormat != null ? imageFormat : null, transparent);
		return new MapImageTask(req, requestUrl, this.credentials).execute();
	}

	/**
	 * Sets the image format for the wms layer.
	 * 
	 * @param format
	 *            - format of the image as supported by the server.
	 */
	public void setImageFormat(String format) {
		this.imageFormat = format;
	}

	/**
	 * Determines if the image returned should have transparent.
	 * 
	 * @return Flag to see transparency.
	 */
	public boolean isTransparent() {
		return transparent;
	}

	/**
	 * Set transparency of the wms layer.
	 * 
	 * @param isTransparent
	 *            - Flag to see transparency.
	 */
	public void setTransparent(boolean isTransparent) {
		this.transparent = isTransparent;
	}
	
	/**
	 * Get image format for the wms layer.
	 * 
	 * @return imageFormat
	 */
	public String getImageFormat() {
		return imageFormat;
	}

	/**
	 * Get version of the wms service.
	 * 
	 * @return String representing the version.
	 */
	public String getVersion() {
		return version;
	}

	@Override
	protected void updateSpatialReferenceStatus(int nativeStatus) {
		// This runs only when the map, not the caller, chose the spatial reference, and only for
		// native status 2. Names are tried in server order and the first match wins.
		if (!hasExplicitSR && nativeStatus == 2 && srNames != null) {
			boolean hasMatchedSR = false;
			Iterator<String> itr = srNames.iterator();

			while (itr.hasNext()) {
				String srName = itr.next();
				int wkid = SpatialRefUtils.toWkid(srName);
				if (getSpatialReference().getLatestID() == 3857) {
					// For a map in 3857, any of these four wkids is accepted as the same
					// projection.
					if (wkid == 3857 || wkid == 3785 || wkid == 102100
							|| wkid == 102113) {
						hasMatchedSR = true;
						requestSR = srName;
						break;
					}
				} else {
					if (wkid == getSpatialReference().getLatestID()) {
						hasMatchedSR = true;
						requestSR = srName;
						break;
					}
				}
			}

			// No listed name matched, so toSrsName builds the request name from the map's spatial
			// reference alone.
			if (!hasMatchedSR) {
				requestSR = SpatialRefUtils.toSrsName(
						getSpatialReference(), null);
			}

		}

		// requestSR has to be final before the base class handles the status.
		super.updateSpatialReferenceStatus(nativeStatus);
	}

	@Override
	protected void initLayer() {
		// The handle is created only once. If creation still yields 0, the layer reports status
		// -1000 and stops without fetching anything.
		if (nativeHandle == 0)
			nativeHandle = create();

		if (nativeHandle == 0) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
			Log.e("ArcGIS", "initialize fail : "
					+ OnStatusChangedListener.STATUS
							.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
			return;

		}

		try {
			SpatialReference spatialReferenceToUse = getDefaultSpatialReference();
			// An explicit spatial reference with id -1 fails here, before any network request, and
			// ends in status -1002.
			if (spatialReferenceToUse != null
					&& spatialReferenceToUse.getID() == -1) {
				throw new RuntimeException(
						"The Spatial reference has to have a valid id");
			}
			WmsServiceConfig servInfo = null;
			// A service info already held by the layer is reused. Only without one is a discovery
			// request sent.
			if (serviceInfo != null)
				servInfo = (WmsServiceConfig) serviceInfo;
			else {
				WmsServiceTask discTask = new WmsServiceTask(new RequestConfig(), getUrl(), credentials);
				servInfo = discTask.execute();
			}

			version = servInfo.getVersion();
			requestUrl = servInfo.getMapUrl();
			// Falls back to the service URL when the capabilities give no request URL.
			if (requestUrl == null)
				requestUrl = getUrl();
			srNames.addAll(servInfo.getSrsNames());
			supportedImageFormats = servInfo.getImageFormats().toArray(new String[0]);
			// if no SR has been set in the constructor, use the initial extent,
			// full extent and spatial reference from the service info to
			// initialize the wms layer.
			if (!hasExplicitSR) {
				setDefaultSpatialReference(servInfo.getSpatialReference());
				setFullExtent(servInfo.getExtent());
				setInitialExtent(servInfo.getExtent());
				requestSR = servInfo.getDefaultSrs().getName();
			} else {
				// With an explicit SR, both the full and the initial extent come from the first
				// entry of servInfo.getRootLayers(). An empty list throws and ends in status -1002.
				requestSR = SpatialRefUtils.toSrsName(
						getDefaultSpatialReference(), servInfo.getSrsNames());
				Envelope extent = servInfo.getLayerExtent(
						servInfo.getRootLayers().get(0), requestSR,
						getDefaultSpatialReference(), version);
				setFullExtent(extent);
				setInitialExtent(extent);
			}

			if (checkSupportedSRs) {
				int[] wkids = SpatialRefUtils.toWkids(srNames);
				// supportedSRs is replaced only when at least one wkid comes back. With none, the
				// earlier value stays.
				if (wkids != null && wkids.length > 0) {
					supportedSRs = new SpatialReference[wkids.length];
					for (int i = 0; i < wkids.length; i++)
						supportedSRs[i] = SpatialReference.create(wkids[i]);
				}
			}
			// When getLayers() is non-null it is used as a flat list and getRootLayers() is ignored.
			// This holds even when getLayers() is empty, and then layerInfos stays null.
			if (servInfo.getLayers() != null) {
				if (servInfo.getLayers().size() > 0) {
					layerInfos = new ArrayList<WMSLayerInfo>();
					for (WmsLayerInfoData layerInfo : servInfo.getLayers()) {
						WMSLayerInfo gsLayerInfo = new WMSLayerInfo();
						gsLayerInfo.setName(layerInfo.getName());
						gsLayerInfo.setTitle(layerInfo.getTitle());
						gsLayerInfo.setDescription(layerInfo.getDescription());
						layerInfos.add(gsLayerInfo);
					}
				}
			} else {
				// Otherwise each root of the tree in getRootLayers() is flattened, roots in order, into one
				// list.
				for (WmsLayerInfoData layerInfo : servInfo.getRootLayers()) {
					if (layerInfos == null)
						layerInfos = new LinkedList<WMSLayerInfo>();
					layerInfos.addAll(flattenLayerInfos(layerInfo));
				}
			}
			// compile the array of default layer names for later use
			if (layerInfos != null && layerInfos.size() > 0) {
				List<String> namesList = new ArrayList<String>();
				for (WMSLayerInfo layerInfo : layerInfos) {
					// Layers without a name are left out of the default names.
					if (layerInfo.getName() != null)
						namesList.add(layerInfo.getName());
				}
				defaultLayerNames = namesList.toArray(new String[0]);
			}
			super.initLayer();

		} catch (Exception e) {
			Log.e("ArcGIS", "url =" + getUrl(), e);
			// Security failures keep their own status code. Every other failure becomes status
			// -1002.
			if( e instanceof EsriSecurityException){
				changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException)e).getCode()));
			}
			else{
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
			}
		}
	}

	// flattens the layer tree into a list, breadth first
	private List<WMSLayerInfo> flattenLayerInfos(WmsLayerInfoData rootLayerInfo) {

		// Returns null only for a null root.
		if (rootLayerInfo == null)
			return null;

		List<WMSLayerInfo> flattenLayerInfos = new ArrayList<WMSLayerInfo>();
		// The two queues stay in lockstep: the model polled from infoModelsConverted belongs to
		// the info polled from infosToE.
		Queue<WmsLayerInfoData> infosToE = new LinkedList<WmsLayerInfoData>();
		Queue<WMSLayerInfo> infoModelsConverted = new LinkedList<WMSLayerInfo>();

		infosToE.add(rootLayerInfo);
		infoModelsConverted.add(new WMSLayerInfo());

		WmsLayerInfoData infoToE = null;
		while ((infoToE = infosToE.poll()) != null) {
			WMSLayerInfo gsLayerInfo = infoModelsConverted.poll();
			gsLayerInfo.setName(infoToE.getName());
			gsLayerInfo.setTitle(infoToE.getTitle());
			gsLayerInfo.setDescription(infoToE.getDescription());
			gsLayerInfo.setExtent(infoToE.getExtent());
			gsLayerInfo.setSpatialReferences(infoToE.getSpatialReferences());

			if (infoToE.getSubLayers() != null && infoToE.getSubLayers().size() > 0) {

				// Child models are created and attached to the parent now, then filled in when
				// their own turn comes. The parent therefore holds the same objects that appear
				// later in the result.
				List<WMSLayerInfo> nestedInfos = new ArrayList<WMSLayerInfo>();
				for (WmsLayerInfoData nestedA : infoToE.getSubLayers()) {
					WMSLayerInfo nestedInfoA = new WMSLayerInfo();
					nestedInfos.add(nestedInfoA);
					infosToE.add(nestedA);
					infoModelsConverted.add(nestedInfoA);
				}
				gsLayerInfo.setSubLayers(nestedInfos);
			}
			// Example: root R with children A and B, where A has child C, gives [R, A, B, C].
			flattenLayerInfos.add(gsLayerInfo);
		}
		return flattenLayerInfos;
	}
}
