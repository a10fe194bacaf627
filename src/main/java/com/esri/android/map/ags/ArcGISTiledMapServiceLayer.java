package com.esri.android.map.ags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LOD;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceCapabilities;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.tasks.ags.GetTileTask;
import com.esri.core.internal.tasks.ags.TileInput;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Field;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * This layer displays an ArcGIS map service using tiles. It also gives access
 * to layer information and popup information.
 */
public class ArcGISTiledMapServiceLayer extends TiledServiceLayer {
	private ArcGISLayerInfo[] layers = null;
	private ArcGISLayerInfo[] allLayers = null;

	private MapServiceCapabilities capabilities = null;

	private boolean legendInfoLoaded;

	String noDataTileETag = "";

	private boolean exportTilesAllowed = false;

	/**
	 * Create an ArcGISTiledMapServiceLayer instance using URL to the service
	 * layer.
	 * 
	 * @param url
	 *            map service layer resource URL.
	 */
	public ArcGISTiledMapServiceLayer(String url) {
		this(url, null, true);
	}

	/**
	 * Create an ArcGISTiledMapServiceLayer instance using URL to the service
	 * layer and user credentials for an AGS site and the services running
	 * thereon. It is recommended to use HTTPS protocol to prevent
	 * man-in-the-middle attacks.
	 * 
	 * @param url
	 *            map service layer resource URL.
	 * @param usercredentials
	 *            the credentials to apply to requests related to this instance.
	 */
	public ArcGISTiledMapServiceLayer(String url, UserCredentials usercredentials) {
		this(url, usercredentials, true);
	}

	/**
	 * Create an ArcGISTiledMapServiceLayer instance using URL to the service
	 * layer and user credentials for an AGS site and the services running
	 * thereon. It is recommended to use HTTPS protocol to prevent
	 * man-in-the-middle attacks. When initLayer is false, the layer is not
	 * initialized by this constructor, so the caller <strong>must</strong>
	 * invoke {@link ArcGISTiledMapServiceLayer#initLayer()} in a background
	 * thread before using the layer.
	 * 
	 * @param url url of the service
	 * @param userCredentials user credentials
	 * @param initLayer whether to initialize the layer.
	 */
	public ArcGISTiledMapServiceLayer(String url,
			UserCredentials userCredentials, boolean initLayer) {
		super(url);
		this.credentials = userCredentials;
		// If the executor rejects the task, initialization never runs and no status change is
		// made.
		if (initLayer) {
			try {
				getServiceExecutor().submit(new Runnable() {
					public void run() {
						initLayer();
					}
				});
			} catch (RejectedExecutionException e) {
			}
		}
	}

	/**
	 * Initialize the layer.
	 * 
	 * <p>
	 * Fetches the map service information and initializes the layer from it.
	 * </p>
	 * 
	 * <p>
	 * <strong>NOTE:</strong> This is meant as an API internal method and should
	 * not be called by user applications directly.
	 * </p>
	 */
	@Override
	protected void initLayer() {
		// create a new native instance if layer is not registered for a
		// specific ID
		if (getID() == 0)
			nativeHandle = create();

		// return if layer initialization failed.
		if (getID() == 0) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
			Log.e("ArcGIS", "url =" + getUrl());
			return;
		}

		try {
			// A serviceInfo set before initialization is reused and cast to MapServiceInfo;
			// otherwise it is fetched with the layer's credentials.
			MapServiceInfo mapServiceInfo = serviceInfo != null ? (MapServiceInfo) serviceInfo
					: new MapServiceInfoTask(getUrl(),
					this.credentials).fetchMapServiceInfo();
			// serviceInfo may already be set before initialization
			if (serviceInfo == null) {
				serviceInfo = mapServiceInfo;
			}
			if (mapServiceInfo == null) {
				throw new Exception(
						"layer initialization failed due to invalid URL or credential");
			} else {
				// A name the caller has already set is kept; only a null or empty name takes the
				// service's map name.
				if (getName() == null || getName().length() < 1) {
					setName(mapServiceInfo.getMapName());
				}

				// set capabilities of the layer.
				this.capabilities = mapServiceInfo.getCapabilities();

				// whether the server allows exporting tiles
				this.exportTilesAllowed = mapServiceInfo
						.isExportTilesAllowed();

				// set full extent of the layer
				this.setFullExtent(mapServiceInfo.getFullExtent());

				// set spatial reference of the layer
				this.setDefaultSpatialReference(mapServiceInfo
						.getSpatialReference());

				// set min/max scale/resolution of the layer.
				// layer should have correct min/max values to make layer
				// visible at different display map levels
				this.initializeMinMaxScale(mapServiceInfo.getMinScale(),
						mapServiceInfo.getMaxScale());

				initLayerInfos(mapServiceInfo.getMapServiceLayerInfos());

				/*
				 * Only services reporting tile info get tile levels
				 */
				com.esri.core.ags.TileInfo sourcetileinfo = mapServiceInfo
						.getTileInfo();
				// Each LOD supplies one scale and one resolution at the same index, so both arrays
				// have one entry per level.
				if (sourcetileinfo != null) {
					List<LOD> lods = sourcetileinfo.getLODs();
					double[] scales = new double[lods.size()];
					double[] resolutions = new double[lods.size()];

					for (int i = 0; i < lods.size(); i++) {
						scales[i] = lods.get(i).getScale();
						resolutions[i] = lods.get(i).getResolution();
					}

					TileInfo ti = new TileInfo(sourcetileinfo.getOrigin(),
							scales, resolutions, scales.length,
							sourcetileinfo.getDPI(), sourcetileinfo.getCols(),
							sourcetileinfo.getRows());
					this.setTileInfo(ti);
				}
				// An initial extent set before initialization is taken as WGS 84 (4326) and
				// projected into the service's spatial reference. This needs
				// setDefaultSpatialReference to have run above.
				if (this.getInitialExtent() == null)
					this.setInitialExtent(mapServiceInfo.getInitialExtent());
				else
					this.setInitialExtent((Envelope) GeometryEngine
							.project(this.getInitialExtent(), SpatialReference
									.create(4326), this
									.getDefaultSpatialReference()));

				// initialize the layer
				super.initLayer();

				retrieveNoDataTileETag();
			}
		} catch (Exception e) {
			// A security exception passes its own code on as the status; any other failure reports
			// the generic failure status.
			Log.e("ArcGIS", "url =" + getUrl(), e);
			if (e instanceof EsriSecurityException)
				changeStatus(OnStatusChangedListener.STATUS.fromInt((((EsriSecurityException)e).getCode())));
			else
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_TILE_LAYER));
		}
	}

	/**
	 * Parse the layers/subLayers and associate layer ID to layer info.
	 * 
	 * this method is only intended to be used internally and not meant to be
	 * used by applications using this API.
	 * 
	 * @param serviceInfos list of the mapservicelayerinfo.
	 * 				
	 */
	void initLayerInfos(LayerServiceInfo[] serviceInfos) {
		// allLayers is assigned only when serviceInfos is non-null. Otherwise layers becomes empty
		// while allLayers keeps its earlier value.
		if (serviceInfos != null) {

			List<ArcGISLayerInfo> layersList = new ArrayList<ArcGISLayerInfo>();
			this.allLayers = ArcGISDynamicMapServiceLayer.buildLayerTree(serviceInfos,
					layersList, null, null);

			this.layers = layersList.toArray(new ArcGISLayerInfo[0]);
		} else {
			this.layers = new ArcGISLayerInfo[0];
		}
	}

	/**
	 * Get MapServiceInfo of the map service layer from the server
	 * 
	 * @return the object containing metadata for a published MapService
	 */
	public MapServiceInfo getMapServiceInfo() {
		return (serviceInfo instanceof MapServiceInfo) ? (MapServiceInfo) serviceInfo
				: null;
	}

	/**
	 * Get Layers of the map service layer.
	 * 
	 * <p>
	 * <b>NOTE:</b> The method returns only the top level layers. If you are
	 * interested to know all the layers within map service, use
	 * {@link #getAllLayers()} method to get the information.
	 * </p>
	 * 
	 * <p>
	 * The following example shows how to collect all layers and sub layers info
	 * and display the information in a textview.
	 * 
	 * <pre>
	 * <code>
	 * void recursiveLayer(LayerInfo layer, TextView dataview) {
	 *     dataview.append("layerId = " + layer.getID() + ", name = " + layer.getName()
	 *             + ", visible = " + layer.isVisible() + "\n");
	 *     List<Layer> subLayers = layer.getSubLayers();
	 *     if (subLayers != null) {
	 *         for (LayerInfo sub : subLayers) {
	 *             recursiveLayer(sub, dataview);				
	 *         }
	 *     }
	 * }
	 * 
	 * //We recommend to get layers in a background thread.
	 * try {
	 *     LayerInfo[] layers = dynamicLayer.getLayers();
	 *     for(LayerInfo layer : layers) {
	 *         recursiveLayer(layer, textView);
	 *     }
	 * } catch (Exception e) {
	 * 	   Log.e(TAG, e.getLocalizedMessage());
	 * }
	 * </code>
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @return an array of the layers information. Notes: sub layers are not
	 *         included in this array. However, you can get sub layers via using the
	 *         getSubLayers method of LayerInfo object.
	 */
	public ArcGISLayerInfo[] getLayers() {
		return layers;
	}

	/**
	 * Get All Layers of the map service layer including sub layers.
	 * <p>
	 * The following example shows how to collect all layers and sub layers info
	 * and display the information in a textview.
	 * 
	 * <pre>
	 * <code>
	 * void recursiveLayer(LayerInfo layer, TextView dataview) {
	 *     dataview.append("layerId = " + layer.getID() + ", name = " + layer.getName()
	 *             + ", visible = " + layer.isVisible() + "\n");
	 *     List<Layer> subLayers = layer.getSubLayers();
	 *     if (subLayers != null) {
	 *         for (LayerInfo sub : subLayers) {
	 *             recursiveLayer(sub, dataview);				
	 *         }
	 *     }
	 * }
	 * 
	 * //We recommend to get layers in a background thread.
	 * try {
	 *     LayerInfo[] layers = dynamicLayer.getAllLayers();
	 *     for(LayerInfo layer : layers) {
	 *         recursiveLayer(layer, textView);
	 *     }
	 * } catch (Exception e) {
	 * 	   Log.e(TAG, e.getLocalizedMessage());
	 * }
	 * </code>
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @return an array of the layers information.
	 */
	public ArcGISLayerInfo[] getAllLayers() {
		return allLayers;
	}

	/**
	 * Get map service capabilities of the map service layer.
	 *
	 * @return capabilities of this instance.
	 */
	public MapServiceCapabilities getCapabilities() {
		return this.capabilities;
	}

	/**
	 * Returns true only when the response's first etag header equals noDataTileETag. A missing
	 * header or a null noDataTileETag gives false.
	 */
	ResponseListener etagListener = new ResponseListener() {

		public boolean onResponseInterception(HttpResponse response) {
			Header[] header = response.getHeaders("etag");
			if (header == null || header.length <= 0) {
				return false;
			}
			return noDataTileETag != null && noDataTileETag.equals(header[0].getValue());			
    	}
    };

	/**
	 * Gets PopupInfo associated with a given layer. When the layer information
	 * of the PopupInfo has not been loaded yet, it is fetched from the server.
	 * 
	 * @param layerID
	 *            the id (index in the layer list, starting from 0) of the layer
	 *            to fetch PopupInfo for.
	 * @return PopupInfo of the layer having layerID as index in the layer list.
	 *         If PopupInfo is not found, null is returned.
	 */
	public ArcGISPopupInfo getPopupInfo(int layerID) {
		// Layer details are fetched lazily on first request. If that fails, the same PopupInfo is
		// returned with layerServiceInfo still null.
		ArcGISPopupInfo p = super.getPopupInfo(layerID);
		if(p != null && p.layerServiceInfo == null){
	        try {
	        	p.fetchLayerInfo(p.layerUrl, credentials);
	        } catch (Exception e) {
	            Log.e("ArcGIS", "url =" + getUrl(), e);
	        }
		}
		return p;
	}

	/**
	 * Creates and returns PopupInfo associated with a given layer. When no
	 * PopupInfo is found for the layer, a new PopupInfo is generated from the
	 * field information of the layer fetched from the server.
	 * 
	 * @param layerID
	 *            the id (index in the layer list, starting from 0) of the layer
	 *            to fetch PopupInfo for.
	 * @return PopupInfo of the layer having layerID as index in the layer list.
	 */
	public ArcGISPopupInfo createPopupInfo(int layerID) {

		ArcGISPopupInfo p = this.getPopupInfo(layerID);

		if (p == null) {
			p = new ArcGISPopupInfo(new PopupInfo());

			// retrieve layerInfo from server.
			try {
				// The layer resource is the service URL plus "/" and the index, e.g.
				// ".../MapServer" with 3 gives ".../MapServer/3".
				p.fetchLayerInfo(
						((getUrl()) + "/" + layerID), credentials);
				// generate popupinfo from fields data in layerinfo
				
				LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
				// Entries keep the server's field order, keyed by field name; a repeated name
				// keeps only the last field.
				for (Field field : p.layerServiceInfo.getFields()) {
					PopupFieldInfo f = new PopupFieldInfo();
					f.setFieldName(field.getName());
					f.setLabel(field.getAlias());
					fieldInfos.put(field.getName(), f);
				}
				p.setFieldInfos(fieldInfos);

			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}
	}
		return p;
	}

	@Override
	protected byte[] getTile(int level, int col, int row) throws Exception {
		GetTileTask gt = new GetTileTask(new TileInput(level, col, row), this.getUrl(), this.credentials);
		// Every tile request carries etagListener, so responses carrying the no-data tile's ETag
		// can be told apart.
		gt.setResponseListener(etagListener);
		return gt.fetchTile();
	}

	protected void retrieveNoDataTileETag() {
		ResponseListener eTagListener = new ResponseListener() {
			@Override
			public boolean onResponseInterception(HttpResponse response) {
				Header[] header = response.getHeaders("etag");
				if (header != null && header.length > 0) {
					noDataTileETag = header[0].getValue();
				}
				return true;
			}
		};

		// Level -1 asks for the service's no-data tile rather than a real one. The listener stores
		// its ETag and returns true for every response, whatever the headers.
		GetTileTask gt = new GetTileTask(new TileInput(-1,0,0), this.getUrl(), this.credentials);
		gt.setResponseListener(eTagListener);
		try {
			gt.fetchTile();
		} catch (EsriServiceException e) {
			// A null ETag turns off matching in etagListener. An empty ETag is left in place only
			// when the first fetch succeeds without an etag header.
			noDataTileETag = null;
			Log.i("ArcGIS", "No data tile ETag couldn't be retrieved");
		} catch (Exception e) {
			noDataTileETag = null;
			Log.e("ArcGIS", "No data tile ETag couldn't be retrieved", e);
		}
		
		//Check whether the no data tile is fully transparent.
		//If it is, the ETag is dropped.
		try {
			// A second fetch without the listener gets the image bytes. If every pixel has zero
			// alpha (the top byte, masked by 0xFF000000), the ETag is cleared and no tile is
			// matched against it.
			gt.setResponseListener(null);
			byte[] bytesImg =  gt.fetchTile();
			Bitmap img = BitmapFactory.decodeStream(new ByteArrayInputStream(bytesImg));
			boolean isTransparent = true;
			for (int i = 0; i != img.getWidth(); i++) {
				for (int j = 0; j != img.getHeight(); j++) {
					if ((img.getPixel(i, j) & 0xFF000000) != 0) {
						isTransparent = false;
						break;
					}
				}
			}
			img.recycle();
			if (isTransparent) {
				noDataTileETag = null;
			}
		} catch (Exception e) {
			// If fetching or decoding fails, the ETag recorded by the first fetch stays in use.
			Log.e("ArcGIS", "No data tile ETag couldn't be retrieved", e);
		}
	}

	/**
	 * For internal use, part of the legend infocycle.
	 * 
	 * @return should not be used by a developer, ever.
	 */
	public boolean retrieveLegendInfo() {
		// A successful load is cached; a failed one is retried on the next call. With legends
		// hidden nothing is loaded.
		if (this.legendInfoLoaded || !isShowLegend())
			return this.legendInfoLoaded;

		this.legendInfoLoaded = ArcGISDynamicMapServiceLayer.fetchLegendInfo((MapServiceInfo) serviceInfo, allLayers, getCredentials());

		return this.legendInfoLoaded;
	}

	/**
	 * Reports whether Server allows creating a map cache.
	 *
	 * @return true if export map cache is allowed and layer can be exported to
	 *         TPK file, false otherwise.
	 */
	public boolean isExportTilesAllowed() {
		return this.exportTilesAllowed;
	}
}
