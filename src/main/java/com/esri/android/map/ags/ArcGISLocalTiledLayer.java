package com.esri.android.map.ags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Provides access to local tiled map sources in your application.
 * <p>
 * The layer is created from a path or a file URL pointing to the local tile
 * source. When initialized, status events report whether layer
 * initialization was successful or not.
 * 
 * 
 */

public class ArcGISLocalTiledLayer extends TiledLayer {

	/**
	 * Size in pixels of the bitmap that getThumbnail asks the native source to fill.
	 */
	static final int TILE_WIDTH = 200;
	static final int TILE_HEIGHT = 133;

	/**
	 * Constructs an <code>ArcGISLocalTiledLayer</code> layer for the local tiled
	 * map source.
	 * 
	 * @param path
	 *            url or local path.
	 */
	public ArcGISLocalTiledLayer(String path) {
		this(path, true);

	}

	/**
	 * Constructs an <code>ArcGISLocalTiledLayer</code> layer for the local tiled
	 * map source.
	 * 
	 * @param path
	 *            url or local path.
	 * @param initlayer
	 *            whether to initialize the layer immediately.
	 */
	public ArcGISLocalTiledLayer(String path, boolean initlayer) {
		super(path, true);
		// Unlike the image service layer, initialization here runs synchronously on the caller's
		// thread.
		if (initlayer)
			initLayer();
	}

	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	@Override
	protected void initLayer() {
		if (nativeHandle == 0L) {
			nativeHandle = create();
		}

		if (nativeHandle == 0L)
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
		else {

			String filename = getUrl();
			try {
				if (filename.startsWith("file://")) {
					// get raw url string.
					filename = new URL(getUrl()).getFile();
				}
				boolean bInit = false;
				// A path that does not exist fails with status -1001 without calling native
				// initialization.
				if (new File(filename).exists()) {
					bInit = nativeInitialize(nativeHandle, filename);
				}
				if (bInit) {
					// The default spatial reference is built from the numeric ID the native source
					// reports.
					setDefaultSpatialReference(SpatialReference.create(nativeGetSpatialReference(nativeHandle)));
					setFullExtent(getFullExtent());
					changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
				} else {
					Log.e("ArcGIS", "url =" + getUrl() + " is invalid path.");
					changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_TILE_LAYER));
				}
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
				changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_TILE_LAYER));
			}
		}
	}

	/**
	 * Reinitializes the layer with the given credentials.
	 * 
	 * @param userCredentials
	 */
	@Override
	public void reinitializeLayer(UserCredentials userCredentials) {
		super.reinitializeLayer(userCredentials);
	}

	/**
	 * Reinitializes an ArcGISLocalTiledLayer object with a new filesystem URL.
	 * 
	 * @param localTileUrl
	 *            the filesystem URL that points to the location of the local tile source.
	 */

	public void reinitializeLayer(String localTileUrl) {
		// The URL is set before the base reinitialization so the initialization that follows reads
		// the new path.
		setUrl(localTileUrl);
		super.reinitializeLayer(null);
	}

	/**
	 * Get the layer information from the local tile source
	 * 
	 * @return a list of ArcGISLayerInfo
	 * @see ArcGISLayerInfo
	 */
	public List<ArcGISLayerInfo> getLayers() {

		final List<ArcGISLayerInfo> layerInfos = new ArrayList<ArcGISLayerInfo>();
		JsonParser jsonParser = null;
		try {
			// A file URL is reduced to its raw path here; any exception in this method ends it with
			// the list built so far, possibly empty.
			String filename = getUrl();
			if (filename.startsWith("file://")) {
				filename = new URL(getUrl()).getFile();
			}
			File lpkFile = new File(filename);
			// For a tile directory, the metadata lies two levels up, e.g. /sdcard/pkg/v101/Layers
			// reads /sdcard/pkg/servicedescriptions/mapserver/mapserver.json.
			if (lpkFile.isDirectory()) {
				File lpkMetaFile = new File(lpkFile.getParentFile()
						.getParentFile().getAbsolutePath()
						+ "/servicedescriptions/mapserver/mapserver.json");
				if (lpkMetaFile.exists()) {
					jsonParser = JsonUtils.createParser(new FileInputStream(
							lpkMetaFile));
					// Advances onto the first token because parseResources expects to start on
					// START_OBJECT.
					jsonParser.nextToken();
					parseResources(jsonParser, layerInfos);
				}
			} else {
				// For a single file, the layer list comes from the legend JSON reported by the
				// native handle.
				String jsonString = nativeGetLegendJson(nativeHandle);
				if (jsonString != null && jsonString.length() > 0) {

					jsonParser = JsonUtils.createParser(jsonString);
					parseLayers(jsonParser, layerInfos);
				}
			}
		} catch (Exception e) {
		} finally {
			if (jsonParser != null) {
				try {
					jsonParser.close();
				} catch (IOException e1) {
				}
			}
		}
		return layerInfos;
	}

	/**
	 * Returns the local tiled layer thumbnail.
	 * 
	 * @return a Bitmap for the thumbnail or null if the thumbnail is not available.
	 */
	public Bitmap getThumbnail() {
        try {
            String filename = getUrl();
            if (filename.startsWith("file://"))
            {
              //get raw url string.
              filename = new URL(getUrl()).getFile();
            }
            File lpkFile = new File(filename);  
            if (lpkFile.isDirectory()) {
                // try to get from /esriinfo/thumbnail/thumbnail.png
                String strThumbFile = lpkFile.getParentFile().getParentFile().getAbsolutePath() + "/esriinfo/thumbnail/thumbnail.png";
                File file2 = new File(strThumbFile);
                if (file2.exists()) {
                    return BitmapFactory.decodeFile(strThumbFile);
                }
                else
                    return null;
            } else {
                if (nativeHandle == 0L)
                {
                    return null;
                }
                // The bitmap is allocated at the fixed thumbnail size and filled in place by the
                // native call.
                Bitmap imageBitmap = Bitmap.createBitmap(TILE_WIDTH, TILE_HEIGHT,Bitmap.Config.ARGB_8888);
                nativeGetThumbnail(nativeHandle, imageBitmap);
                return imageBitmap;
            }
        } catch (Exception e) {
            // Logs the cause's message when there is one; the thumbnail then falls back to null.
            Log.w("ArcGIS", e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                return null;
        }
	}

	/**
	 * Keeps only entries that fromJson parsed to a non-null layer info; all other keys are
	 * skipped.
	 */
	private static void parseLayers(JsonParser jp,
			final List<ArcGISLayerInfo> layerInfos) throws Exception {
		if (jp == null || !JsonUtils.isObjectStart(jp))
			return;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			jp.nextToken();

			if ("layers".equals(key)) {
				JsonToken t = jp.getCurrentToken();
				if (t == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						ArcGISLayerInfo newInfo = ArcGISLayerInfo.fromJson(jp);
						if (newInfo != null)
							layerInfos.add(newInfo);
					}
				}
			} else {
				jp.skipChildren();
			}
		}
	}

	/**
	 * Expects the shape {"resources":[{"contents":{"layers":[...]}}]} and hands each resources
	 * element to parseContents.
	 */
	private static void parseResources(JsonParser jp,
			final List<ArcGISLayerInfo> layerInfos) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			jp.nextToken();

			if ("resources".equals(key)) {
				JsonToken t = jp.getCurrentToken();
				if (t == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						parseContents(jp, layerInfos);
					}
				}
			} else {
				jp.skipChildren();
			}
		}
	}

	/**
	 * The contents object is parsed with the same rules as the legend JSON, as an object with a
	 * layers array.
	 */
	private static void parseContents(JsonParser jp,
			final List<ArcGISLayerInfo> layerInfos) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			jp.nextToken();

			if ("contents".equals(key)) {
				parseLayers(jp, layerInfos);
			} else {
				jp.skipChildren();
			}
		}
	}

	native long nativeCreateLayer();

	native boolean nativeInitialize(long nativeHandle, String fullPath);

	native double[] nativeGetLODScales(long nativeHandle);

	native int nativeGetSpatialReference(long nativeHandle);

	native String nativeGetLegendJson(long nativeHandle);

	native void nativeGetThumbnail(long nativeHandle, Object ibitmap);

}
