package com.esri.android.map.bing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.bing.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonParser;

/**
 * This represents a TiledMapServiceLayer containing Bing Maps images. In order
 * to use this layer, you must provide an application ID (a.k.a. a "Bing Key").
 * Please refer to the individual documentation of each constructor for further
 * details.
 * <p>
 * The Bing logo should be displayed together with this layer. To obtain the
 * Bing Logo you may use the {@link #getLogoUrl()} method which provides a URL
 * of where to fetch the logo, or {@link #getBingLogo(int, int)}. Such URL is
 * known after layer initialization is completed, therefore keeping a reference
 * to the layer is recommended instead of using the logo URL directly.
 * </p>
 */
public class BingMapsLayer extends TiledServiceLayer {
	/**
	 * This class enumerates all possible map styles that can be requested to
	 * the Bing Maps REST API.
	 */
	public enum MapStyle {
		AERIAL("Aerial"), 
		AERIAL_WITH_LABELS("AerialWithLabels"),
		ROAD("Road");

		String label;

		private MapStyle(String str) {
			label = str;
		}

		/**
		 * The label is appended to the metadata URL, so it must match the style name the REST API
		 * expects.
		 */
		public String toString() {
			return label;
		}
		
		/**
		 * Returns null for null or unrecognised text; matching uses the exact, case-sensitive
		 * label.
		 */
		public static MapStyle fromString(String mstyleString) {
			MapStyle mstyle = null;
			if (AERIAL.toString().equals(mstyleString))
				mstyle = AERIAL;
			else if (AERIAL_WITH_LABELS.toString().equals(mstyleString))
				mstyle = AERIAL_WITH_LABELS;
			else if (ROAD.toString().equals(mstyleString))
				mstyle = ROAD;
			return mstyle;
		}
	};
	
	/**
	 * The extent of the Bing Maps rendering, in Web Mercator (WKID 102100).
	 */
	public final static double 
		BING_MAPS_XMIN = -20037508.34278,
		BING_MAPS_YMIN = BING_MAPS_XMIN,
		BING_MAPS_XMAX = -BING_MAPS_XMIN,
		BING_MAPS_YMAX = 20037508.342787;
	
	/**
	 * Resolutions of each level
	 */
	private static final double[] resolutions = new double[] {
		78271.5169639999, 
		39135.7584820001, 
		19567.8792409999, 
		9783.93962049996,
		4891.96981024998, 
		2445.98490512499, 
		1222.99245256249, 
		611.49622628138, 
		305.748113140558,
		152.874056570411, 
		76.4370282850732, 
		38.2185141425366, 
		19.1092570712683,
		9.55462853563415, 
		4.77731426794937, 
		2.38865713397468, 
		1.19432856685505, 
		0.597164283559817,
		0.298582141647617, 
		0.149291070823808, 
		0.074645535411904,
		0.037322767705952, 
		0.018661383985268 
		};

	/**
	 * Scales of each level
	 */
	private static final double[] scales = new double[] {
		295828763.795777, 
		147914381.897889,
		73957190.948944,
		36978595.474472, 
		18489297.737236,
		9244648.868618, 
		4622324.434309, 
		2311162.217155,
		1155581.108577, 
		577790.554289, 
		288895.277144, 
		144447.638572,
		72223.819286, 
		36111.909643, 
		18055.954822, 
		9027.977411,
		4513.988705, 
		2256.994353, 
		1128.497176,
		564.248588, 
		282.124294, 
		141.062147,
		70.531074 
	};
	
	/**
	 * the website providing the metadata information about a BingMaps REST API request
	 */
	private static String apiVersion = "V1";
	private static String metadataUrlBase = "https://dev.virtualearth.net/REST/" + apiVersion + "/Imagery/Metadata/";
	
	private MapStyle mapStyle = MapStyle.ROAD; 
	private String mapVersion = "v1";
	private String culture = "en-US";
	private String appId = null;
	private BingMapsResult metadata; 
	
	// the logo that must be displayed (with this layer) is available from this URL
	private URL logoUrl;
	
	/**
	 * Retrieves the URL to the logotype that must be displayed (with this layer).
	 *   
	 * @return the URL where the logo can be retrieved.
	 */
	public URL getLogoUrl() {
		return logoUrl;
	}
	
	/**
	 * Creates a new BingMapsLayer using the given map style and application ID.
	 * 
	 * @param appId
	 *            The Bing Maps Application ID. Cannot be null.
	 * @param mapStyle
	 *            The map style. Cannot be null.
	 */
	public BingMapsLayer(String appId, MapStyle mapStyle) {
		this(appId, mapStyle, true);
	}
	
	public BingMapsLayer(String appId, MapStyle mapStyle, boolean initLayer) {
		// The URL starts as the metadata endpoint; loadMetadata replaces it with the tile URL
		// template.
		super(metadataUrlBase);
		this.appId = appId;
		this.mapStyle = mapStyle;
		isBingMap = true;
		if (initLayer) {
			try {
				getServiceExecutor().submit(new Runnable() {
					public void run() {
						initLayer();
					}
				});
			} catch (RejectedExecutionException e) {
				Log.e("ArcGIS", "initialization of the layer failed.", e);
			}
		}
	}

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
			// fetch imagery information
			loadMetadata();
			
			// set spatial reference of the layer
			this.setDefaultSpatialReference(SpatialReference.create(102100));

			this.setFullExtent(new Envelope(BING_MAPS_XMIN, BING_MAPS_YMIN,
					BING_MAPS_XMAX, BING_MAPS_YMAX));
			
			// set tile information
			TileInfo ti = new TileInfo(new Point(BING_MAPS_XMIN, BING_MAPS_YMAX),
									   scales, resolutions,
									   scales.length, 96,
									   metadata.getImageWidth(),
									   metadata.getImageHeight());
			this.setTileInfo(ti);
			
			// initialize the layer
			super.initLayer();
			
		} catch (Exception e) {
			// Every failure here, a missing application ID included, reports the same status code.
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_BING_LAYER));
			Log.e("ArcGIS", "Bing map url =" + getUrl(), e);
		}
	}
	
	void loadMetadata() throws Exception {
		// prepare and execute request
		JsonParser response = ServiceRequestHandler2.sendRequest(metadataUrlBase + mapStyle.toString(), buildRequestParams(), (AuthenticatedUrl) null);
		// get results
		Response<BingMapsResult> resp = new Response<BingMapsResult>(BingMapsResult.class);
		resp.fromJson(response);
		
		// use first returned image info to get the image information 
		if (resp.getResults() == null || resp.getResults().isEmpty() ) {
			throw new Exception("No Bing Maps information retrieved, unable to create the layer.");
		}
		else {
			// Only the first result is used. An empty or missing result list aborts
			// initialization.
			metadata = resp.getResults().get(0);
			setUrl(metadata.getImageUrl());
		}
		// The logo is reloaded each time metadata is loaded.
		logoUrl = resp.getBrandLogoUri();
		loadLogo();
	}
	
	private Map<String, String> buildRequestParams()
			throws Exception {
		// A null or whitespace-only application ID is rejected before any request is made.
		if (appId == null || appId.trim().length() == 0) {
			throw new Exception("No Bing Maps application ID defined, unable to create the layer.");
		}
		// Insertion order is kept, so "mv" is sent before "key".
		HashMap<String, String> tmpParamsMap = new LinkedHashMap<String, String>();
		// required parameters
		tmpParamsMap.put("mv", mapVersion);
		tmpParamsMap.put("key", appId);

		return tmpParamsMap;
	}
	
	/**
	 * Returns true only when the first X-VE-Tile-Info header is "no-tile", compared without regard
	 * to case.
	 */
	ResponseListener noTileListener = new ResponseListener() {
		public boolean onResponseInterception(HttpResponse response) {
			Header[] header = response.getHeaders("X-VE-Tile-Info");
			if (header == null || header.length <= 0) {
				return false;
			}
			return "no-tile".equalsIgnoreCase(header[0].getValue());
    	}
    };

	@Override
	protected byte[] getTile(int level, int col, int row) throws Exception {
		String tile_url = this.metadata.getImageUrl();
		// A blank culture falls back to "en-US", and the fallback is stored in the field.
		if (culture == null || culture.trim().length() == 0)
			culture = "en-US";
		// replaceFirst swaps only the first occurrence of each placeholder in the URL template.
		tile_url = tile_url.replaceFirst("\\{culture\\}", culture);
        String [] subdomains = this.metadata.getImageUrlSubdomains();
        if (subdomains == null || subdomains.length == 0) {
        	throw new Exception("No subdomains have been retrieved: the tile URL cannot be constituted!");
        }
        else {
            // Subdomains are picked by row, so all tiles in a row share one host. With 4
            // subdomains, row 6 uses subdomains[2].
            String subdomain = subdomains[row % subdomains.length];
            tile_url = tile_url.replaceFirst("\\{subdomain\\}", subdomain);
        }
        
		// build the QuadKey from the tile coordinates, one digit per level
		String quadKey = "";
		// The QuadKey has level + 1 digits, most significant bit first; each digit is colBit + 2 *
		// rowBit. Example: level 1, col 3, row 1 gives mask 2 → "1", then mask 1 → "3", so "13".
		for (int i = (level + 1); i > 0; i--) {
			int digit = 0;
			int mask = 1 << (i - 1);
            if ((col & mask) != 0)
            {
            	digit++;
            }
            if ((row & mask) != 0)
            {
            	digit++;
            	digit++;
            }
            quadKey += digit;
		}
		tile_url = tile_url.replaceFirst("\\{quadkey\\}", quadKey);
		return HttpRequestHandler2.requestBytes(tile_url, null, null, this.noTileListener);
    }
	
	/**
	 * @return the map style managed by this layer. Cannot be null.
	 */
	public MapStyle getMapStyle() {
		return mapStyle;
	}
	
	/**
	 * Sets the map style. Remember that in order to have an effect,
	 * a refresh on the layer must follow immediately after.
	 * <p>
	 * In other words, the method order for performing the changes is the
	 * following:
	 * <p><ol>
	 * <li>Layer creation.
	 * <li>{@link #setCulture(String)}
	 * <li>{@link #setMapStyle(MapStyle)}
	 * <li>{@link #refresh()}
	 * </ol>
	 * @param mapStyle a new map style (cannot be null).
	 */
	public void setMapStyle(MapStyle mapStyle) {
		this.mapStyle = mapStyle;
	}

	/**
	 * @return the current Bing Maps version supported by this layer. Cannot be null.
	 */
	public String getMapVersion() {
		return mapVersion;
	}
	
	/**
	 * Specifies what version if the Bing Maps REST API is supported by this layer. Cannot
	 * be null.
	 * 
	 * @param mapVersion A valid Bing Maps REST API version. Cannot be null.
	 */
	public void setMapVersion(String mapVersion) {
		this.mapVersion = mapVersion;
	}
	
	/**
	 * @return the culture (i.e. "en-US") as currently supported by this layer.
	 * Cannot be null.
	 */
	public String getCulture() {
		return culture;
	}
	
	/** 
	 * Sets the culture to be supported by this layer. 
	 * <p>
	 * Remember that in order to have an effect, a refresh on this class must be
	 * performed immediately after.
	 * <p>
	 * In other words, the method order for performing the changes is the
	 * following:
	 * <p><ol>
	 * <li>Layer creation.
	 * <li>{@link #setCulture(String)}
	 * <li>{@link #setMapStyle(MapStyle)}
	 * <li>{@link #refresh()}
	 * </ol>
	 * @param culture The language and region to use for map labels and user entry. Cannot be null.
	 * Examples: "en-US", "de-de".
	 */
	public void setCulture(String culture) {
		this.culture = culture;
	}
	
	/**
	 * @return the application ID (a.k.a. "Bing Key") used by this Bing Maps Layer.
	 * Cannot be null or empty.
	 */
	public String getAppId() {
		return appId;
	}
	
	/**
	 * Sets the application (a.k.a. "Bing Key") to be used by this 
	 * Bing Maps Layer.
	 * <p>
	 * Remember that in order to have an effect, a refresh on this class must be
	 * performed immediately after. In other words, the method order for
	 * performing the changes is the following:
	 * <p>
	 * <ol>
	 * <li>Layer creation.
	 * <li>{@link #setAppId(String)}
	 * <li>{@link #refresh()}
	 * </ol>
	 * 
	 * @param appId The application ID as a valid String. Cannot be null or empty.
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	/**
	 * Refreshes the layer, i.e. removes its cached tiles and fetches the metadata 
	 * again from the Bing Maps REST API. The main practical use case for this method
	 * is when there have been changes in settings such as map style, app ID... and 
	 * such changes must be properly applied to the layer.
	 */
	public void refresh() {
		try {
			getServiceExecutor().submit(new Runnable() {
				public void run() {
					// Metadata is reloaded before tiles are cleared, so refetched tiles use the
					// new URL template. If the reload fails, the cached tiles stay.
					if (isInitialized()) {
						try {
							// fetch the metadata again
							loadMetadata();
							clearTiles();
						} catch (Exception e) {
							Log.e("ArcGIS", "Re-initialization of the layer failed.", e);
						}
					}
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e("ArcGIS", "refresh of the layer failed.", e);
		}
	}	
	
	private static ByteArrayInputStream logoStream;
	private static Bitmap bingLogo = null;
	/**
	 * The bitmap and stream are static, so all Bing layers share them. The logo is decoded once,
	 * on the first call with both sizes above 1. The stream is then closed and dropped, so later
	 * calls return the cached bitmap whatever size they ask for.
	 */
	public Bitmap getBingLogo(int width, int height) {
		if (bingLogo == null && logoStream != null && width > 1 && height > 1) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.outHeight = height;
			opt.outWidth = width;
			opt.inPurgeable = true;			
			// create bitmap
			Bitmap decoded = BitmapFactory.decodeStream(logoStream, null, opt);
			bingLogo = decoded == null ? null : Bitmap.createScaledBitmap(decoded, width, height, true);
			try {
				logoStream.close();
			} catch (IOException e) {
				Log.e("ArcGIS", "Error while trying to close.", e);
			}
			logoStream = null;
		}
        return bingLogo;
	}

	@Override
	public void reinitializeLayer(UserCredentials userCredentials) {
		// not used
	}
	
	/**
	 * The new application ID must be stored before the base class reinitializes; the credentials
	 * overload here does nothing.
	 */
	public void reinitializeLayer(String appID) {
		this.appId = appID;
		super.reinitializeLayer(null);
	}
	
	/**
	 * With no logo URL, logoStream keeps its previous value. Read errors are logged and not
	 * rethrown.
	 */
	private void loadLogo() {
		byte[] bytes;
		byte[] buffer = new byte[1024];
		InputStream inStream = null;
		try {
			if (getLogoUrl() != null) {
				inStream = getLogoUrl().openStream();
				int bytesRead;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The whole logo is buffered in memory in 1024-byte chunks, so it can be decoded
				// later after the connection is closed.
				while ((bytesRead = inStream.read(buffer)) != -1) {
					bos.write(buffer,0,bytesRead);
				}
				bytes = bos.toByteArray();
				logoStream = new ByteArrayInputStream(bytes);
				Log.i("ArcGIS.LifeCycle", "bingLogo is created...");
			}
		} catch (IOException e) {
			Log.e("ArcGIS", "Error while trying to load the Bing logo.", e);
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				Log.e("ArcGIS", "Error while trying to load the Bing logo.", e);
			}
		}
	}
}
