package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.wms.SpatialRefUtils;
import com.esri.core.internal.tasks.wmts.WMTSTileParams;
import com.esri.core.internal.tasks.wmts.WMTSTileTask;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.ogc.ResourceUrlInfo;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSServiceMode;
import com.esri.core.ogc.wmts.WMTSStyle;
import com.esri.core.ogc.wmts.WMTSTileMatrix;
import com.esri.core.ogc.wmts.WMTSTileMatrixLimits;
import com.esri.core.ogc.wmts.WMTSTileMatrixSet;
import com.esri.core.ogc.wmts.WMTSTileMatrixSetLink;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Tiled layer backed by a WMTS service. Tiles come from one tile matrix set, whose levels map by
 * index to the levels of the tile info built in initTileInfo.
 */
public class WMTSLayer extends TiledServiceLayer {

	private WMTSServiceMode serviceMode = WMTSServiceMode.REST;
	private Envelope cachedExtent;
	private String layerId, style, format, tileMatrixSetId;
	private WMTSTileMatrixSet tileMatrixSet;
	private WMTSTileMatrixSetLink tileMatrixSetLink;
	private WMTSServiceInfo serviceInfo;
	private WMTSLayerInfo layerInfo;
	private SpatialReference spatialReference;

	/**
	 * These three constants convert a scale denominator into map units per pixel; see
	 * computeScaleFactor.
	 */
	private static final double INCHES_PER_METER = 39.37;
	private static final double METERS_PER_DEGREE = 111319.491;
	private static final double SCREEN_DPI = 90.71446714322002;
	/**
	 * Set by the template constructor, or by applyFormat when the layer offers a tile resource URL
	 * for the chosen format.
	 */
	private String templateUrl;
	private boolean useTemplate;

	/**
	 * Construct WMTS layer out of service URL.
	 * 
	 * @param wmtsServiceURL
	 *            URL to WMTS tiled service.
	 */
	public WMTSLayer(String wmtsServiceURL) {
		this(wmtsServiceURL, null, true);
	}

	/**
	 * Construct WMTS layer out of service URL with provided credentials.
	 * 
	 * @param wmtsServiceURL
	 *            URL to WMTS tiled service.
	 * @param credentials
	 *            is a combination for user name and password.
	 */
	public WMTSLayer(String wmtsServiceURL, UserCredentials credentials) {
		this(wmtsServiceURL, credentials, true);
	}

	/**
	 * Construct WMTS layer out of service URL.
	 * 
	 * @param wmtsServiceURL
	 *            URL to WMTS tiled service.
	 * @param credentials
	 *            is a combination for user name and password.
	 * @param initLayer
	 *            whether to initialize the layer on creation.
	 */
	public WMTSLayer(String wmtsServiceURL, UserCredentials credentials, boolean initLayer) {
		super(wmtsServiceURL);
		this.credentials = credentials;
		// Without initLayer, the caller has to call layerInitialise before the layer can draw.
		if(initLayer){
		  layerInitialise();
		}
	}

	/**
	 * Construct WMTS tiled layer based on single layer WMTS service.
	 * 
	 * @param layerInfo
	 *            is the WMTS object pointing to single layer.
	 * @param spatialReference
	 *            indicates the projection for the service.
	 */
	public WMTSLayer(WMTSLayerInfo layerInfo,
			SpatialReference spatialReference) {
		// This constructor never starts initialization. The service URL comes from the layer's
		// service info. A null spatialReference leaves the choice of tile matrix set to the id or
		// the first link.
		super(false);

		if (layerInfo == null)
			throw new IllegalArgumentException(
					"Parameter layerInfo must not be null");

		this.layerInfo = layerInfo;
		this.spatialReference = spatialReference;
		setUrl(layerInfo.getServiceInfo().getServiceUrl());
	}

	/**
	 * Construct WMTS tiled layer based on single layer WMTS service URL.
	 * 
	 * @param layerInfo
	 *            is the WMTS object pointing to single layer.
	 * @param spatialReference
	 *            indicates the projection for the service. Has to match
	 *            spatialReference of one of the tiled matrices in the layer
	 *            configuration.
	 * @param templateUrl
	 *            of the tile image request.
	 */
	public WMTSLayer(WMTSLayerInfo layerInfo,
			SpatialReference spatialReference, String templateUrl) {
		// Both arguments are required here, because the tile matrix set is chosen only by matching
		// this spatial reference. Tiles are requested through templateUrl.
		super(true);

		if (layerInfo == null)
			throw new IllegalArgumentException(
					"Parameter layerInfo must not be null");
		if (spatialReference == null)
			throw new IllegalArgumentException(
					"Parameter spatialReference must not be null");

		this.layerInfo = layerInfo;
		this.spatialReference = spatialReference;
		this.templateUrl = templateUrl;
		this.useTemplate = true;
	}

	public void layerInitialise() {
		try {
			// Runs initLayer on the service executor. A rejected task is reported as status -1000
			// instead of being dropped.
			getServiceExecutor().submit(new Runnable() {
				@Override
				public void run() {
					initLayer();
				}
			});
		} catch (RejectedExecutionException e) {
			changeStatus(com.esri.android.map.event.OnStatusChangedListener.STATUS
					.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
		}
	}

	/**
	 * 
	 * @return the WMTS service info.
	 */
	public WMTSServiceInfo getWmtsServiceInfo() {
		return serviceInfo;
	}

	/**
	 * Gets name of the resolved WMTS layer.
	 * @return name of layer.
	 */
	@Override
	public String getName() {
		String name = super.getName();
		// When StringUtils.isEmpty accepts the current name, the resolved layer's title replaces it and is stored,
		// so later calls skip resolution. Any failure is swallowed and the current name is
		// returned.
		if (StringUtils.isEmpty(name)) {
			try {
                WMTSLayerInfo layerInfo = resolveLayerInfo();
                if (layerInfo != null) {
                	name = layerInfo.getTitle();
                	setName(name);
                }
           } catch (Exception e) {
            }
		}
		return name;
	}

	/**
	 * Gets title of the layer, falling back to the title of the WMTS service.
	 * @return title of layer.
	 */
	@Override
	public String getTitle() {
		String title = super.getTitle();
		if (StringUtils.isEmpty(title) && serviceInfo != null) {
			title = serviceInfo.getTitle();
		}
		return title;
	}

	/**
	 * Gets layer ID of the resolved WMTS layer.
	 * @return layer ID of layer.
	 */
	public String getLayerId() {
		// The id is resolved lazily. If resolution fails, the exception is swallowed and null may
		// be returned.
		if (layerId == null || layerId.isEmpty()) {
			try {
				WMTSLayerInfo layerInfo = resolveLayerInfo();
				if (layerInfo != null)
					this.layerId = layerInfo.getIdentifier();
			} catch (Exception e) {
			}
		}
		return layerId;
	}

	/**
	 * Set WMTS layer ID for this layer, layer ID must be one of those available in
	 * {@link WMTSServiceInfo#getLayerInfos()} objects and may also be referenced
	 * via {@link WMTSServiceInfo#getLayerInfo(String)}.
	 * 
	 * @param layerId
	 *            of this WMTS layer.
	 */
	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	/**
	 * Curerent WMTS layer style selected.
	 * 
	 * @return identifier of preferred style for this WMTS layer.
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * Set preferred rendering style for this WMTS layer. Style must be one the
	 * styles listed in
	 * {@link com.esri.core.ogc.wmts.WMTSLayerInfo#getStyleIds()}. If
	 * none set WMTS layer will try to get default style from WMTS service.
	 * 
	 * @param style
	 *            of the WMTS layer.
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * Gets currently selected format identifier.
	 * 
	 * @return format
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Specify tile image format for this layer. Format may be specified for REST
	 * service mode and there it is essentially an entry in the
	 * <tt>resourceURL</tt> object {@link com.esri.core.ogc.wmts.WMTSLayerInfo#getResourceUrlByTypeAndFormat(String, String)}, but not a
	 * request parameter. For KVP service mode {@code format} get passed to WMTS
	 * service as parameter in tile image request, such as image/png and so on.
	 * 
	 * @param format
	 *            tile image format.
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Get current service mode. If service mode was not set explicitly REST is
	 * chosen as default mode of WMTS service communication
	 * 
	 * @return service mode.
	 */
	public WMTSServiceMode getServiceMode() {
		return serviceMode;
	}

	/**
	 * Set WMTS service mode to use for tile requests, REST or KVP.
	 * 
	 * @param serviceMode
	 *            Default mode is REST.
	 * @see com.esri.core.ogc.wmts.WMTSServiceMode
	 */
	public void setServiceMode(WMTSServiceMode serviceMode) {
		this.serviceMode = serviceMode;
	}

	/**
	 * Sets the identifier of the tile matrix set to use for this layer.
	 * 
	 * @param tileMatrixSet
	 *            identifier of the tile matrix set.
	 */
	public void setTileMatrixSet(String tileMatrixSet) {
		// Clearing the cached set and link lets resolveTileMatrixSet pick again by this id. A
		// spatial reference given to a constructor still takes precedence over the id.
		this.tileMatrixSet = null;
		this.tileMatrixSetLink = null;
		this.tileMatrixSetId = tileMatrixSet;
	}

	/**
	 * Fetches bitmap data of the tile.
	 * 
	 * @param level
	 *            - level to which this tile belongs.
	 * @param col
	 *            - column of the tile.
	 * @param row
	 *            - row of the tile.
	 * @return byte array representing the bitmap of the tile.
	 */
	@Override
	protected byte[] getTile(int level, int col, int row) throws Exception {
		byte[] tileData = null;
		WMTSTileTask tileTask = null;
		WMTSTileParams params = null;

		// Requires a prior successful initLayer, which sets tileMatrixSet and tileMatrixSetLink.
		// level is used as an index into the matrix list.
		WMTSTileMatrix tileMatrix = tileMatrixSet.getTileMatrices()
				.get(level);
		String matrixId = tileMatrix.getIdentifier();

		// Tiles outside the limits are not requested, and null is returned for them.
		boolean tileAvailable = isTileAvailable(matrixId, col, row);
		if (tileAvailable) {
			switch (serviceMode) {
			// KVP sends the layer id and format as request parameters. Both modes pass row before
			// column, the reverse of this method's signature.
			case KVP:
				params = new WMTSTileParams(layerInfo.getIdentifier(), style,
						format, tileMatrixSet.getIdentifier(),
						matrixId, row,
						col);
				break;
			// REST builds the request from templateUrl, which already carries the format chosen in
			// applyFormat.
			case REST:
				params = new WMTSTileParams(templateUrl, style,
						tileMatrixSet.getIdentifier(), matrixId,
						row, col);
				params.setRestUsesLevels(useTemplate);
				break;
			}

			// KVP tiles go to the GetTile URL that the capabilities name, if they name one.
			String kvpUrl = serviceInfo.getKVPTileRequestURL();
			tileTask = new WMTSTileTask(params, serviceMode == WMTSServiceMode.KVP
					&& kvpUrl != null ? kvpUrl : getUrl(), getCredentials());
			if (tileTask != null)
				tileData = tileTask.fetchTile();
		}

		return tileData;
	}

	private boolean isTileAvailable(String matrixId, int col, int row) {
		boolean tileOnServer = true;
		// Limits are inclusive. Example: with columns 0 to 3, column 4 is skipped. A matrix with
		// no limits is treated as fully available.
		WMTSTileMatrixLimits tileMatrixLimits = tileMatrixSetLink
				.getTileMatrixLimitsById(matrixId);
		if (tileMatrixLimits != null) {
			if (col < tileMatrixLimits.getMinTileCol()
					|| col > tileMatrixLimits.getMaxTileCol()
					|| row < tileMatrixLimits.getMinTileRow()
					|| row > tileMatrixLimits.getMaxTileRow()) {
				tileOnServer = false;
			}
		}
		return tileOnServer;
	}

	/**
	 * Performs initialization of the layer, making sure we have tile matrix
	 * model properly defined and then chose preferable spatial reference system
	 * to request tiles in.
	 */
	@Override
	protected void initLayer() {
		// A failure to create the handle reports status -1000 without contacting the service.
		if (getID() == 0)
			nativeHandle = create();

		if (getID() == 0) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));

			Log.e("ArcGIS", "url =" + getUrl());
			return;

		}
		try {
			// Order matters here. Layer info needs the service info, and the extent needs the tile
			// matrix set. initTileInfo converts scales with the default spatial reference, so that
			// reference must be set first.
			fetchServiceInfo();
			WMTSLayerInfo layerInfo = resolveLayerInfo();
			WMTSTileMatrixSet tileMatrixSet = resolveTileMatrixSet();
			applyStyle(layerInfo);
			applyFormat(layerInfo);
			SpatialReference mapSpatialReference = tileMatrixSet
					.getSupportedCRS();
			Envelope fullExtent = computeExtent(layerInfo, tileMatrixSet,
					mapSpatialReference);
			setInitialExtent(fullExtent);
			setFullExtent(fullExtent);
			setDefaultSpatialReference(mapSpatialReference);
			initTileInfo();
			super.initLayer();
		} catch (Exception e) {
			Log.e("ArcGIS", "url =" + getUrl(), e);
			// Security failures keep their code. Every other failure, including a null tile matrix
			// set, becomes status -1000.
			if (e instanceof EsriSecurityException) {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(((EsriSecurityException) e).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
			}
		}
	}

	private void applyFormat(WMTSLayerInfo layerInfo) {
		// Without a requested format, the first listed one is used. An explicit format must be
		// listed, or initialization fails.
		if (StringUtils.isEmpty(format)) {
			format = layerInfo.getFormats().get(0);
		} else {
			if (!layerInfo.getFormats().contains(format)) {
				throw new IllegalStateException("Requested format " + format
						+ " is unsupported");
			}
		}
		// this.layerInfo is the same object as the parameter when called from initLayer. The
		// template is replaced only if a tile resource URL exists for the format; otherwise a
		// template given to the constructor stays.
		ResourceUrlInfo restTemplate = this.layerInfo.getResourceUrlByTypeAndFormat(
				"tile", format);
		if (restTemplate != null)
			templateUrl = restTemplate.getTemplate();
	}

	private void applyStyle(WMTSLayerInfo layerInfo) {
		// If the layer has no default style, style stays as it was.
		if (StringUtils.isEmpty(style)) {
			WMTSStyle defaultStyle = layerInfo.getDefaultStyle();
			if (defaultStyle != null)
				style = defaultStyle.getIdentifier();
		} else {
			if (!layerInfo.getStyleIds().contains(style)) {
				throw new IllegalStateException("Requested style " + style
						+ " is invalid");
			}
		}
	}

	private Envelope computeExtent(WMTSLayerInfo layerInfo,
			WMTSTileMatrixSet tileMatrixSet, SpatialReference mapSR) {
		// The extent is computed once. Later calls return the cached envelope whatever arguments
		// they get.
		if (cachedExtent == null) {
			cachedExtent = new Envelope();
			// Sources are tried in order: the layer's extent for the matrix set's CRS id, then the
			// matrix set's own extent, then an estimate from level 0.
			SpatialRefUtils extent2D = layerInfo
					.getExtentByWkid(tileMatrixSet.getSupportedCRS().getID());

			if (extent2D != null) {
				cachedExtent = extent2D.getExtent();
			} else {
                cachedExtent = tileMatrixSet.getExtent();
			}

			// estimation of the extent from the first zoom level,
			// this assumes "nested" pyramid where lesser zoom levels cover
			// bigger area
			if (cachedExtent == null || cachedExtent.isEmpty()) {
				WMTSTileMatrix firstLevel = tileMatrixSet.getTileMatrices()
						.get(0);
				double scaleRes = scaleToResolution(
						firstLevel.getScaleDenominator(), mapSR);

				Point fistLevelTLC = firstLevel.getTopLeftCorner();
				double xMin = fistLevelTLC.getX();
				double yMax = fistLevelTLC.getY();
				// Example: 256 px tiles, 2 tiles across and 100 units per pixel give xMax = xMin +
				// 51200.
				double xMax = xMin + firstLevel.getTileWidth()
						* firstLevel.getMatrixWidth() * scaleRes;
				double yMin = yMax - firstLevel.getTileHeight()
						* firstLevel.getMatrixHeight() * scaleRes;
				cachedExtent = new Envelope(xMin, yMin, xMax, yMax);
			}
		}
		return cachedExtent;
	}

	/**
	 * Set layerInfo for this layer based on layer identifier. Method will
	 * return the first knowingly ok layer information that could be determined
	 * from the rest of the
	 * {@link com.esri.core.ogc.wmts.WMTSLayerInfo} and
	 * {@link com.esri.core.ogc.wmts.WMTSServiceInfo} passed
	 * to the constructor or set explicitly later.
	 */
	private WMTSLayerInfo resolveLayerInfo() {
		// attempt to get layerInfo after a call to fetchServiceInfo
		if (this.layerInfo == null && serviceInfo != null) {
			// if layer identifier was given use it, otherwise use the first layer
			if (layerId != null) {
				// An unknown layerId throws rather than falling back to the first layer.
				this.layerInfo = serviceInfo.getLayerInfo(layerId);
				if (layerInfo == null) {
					throw new IllegalStateException("Requested layer "
							+ layerId + " is invalid");
				}
			} else {
				this.layerInfo = serviceInfo.getLayerInfos().get(0);
			}
		}

		// Never returns null. Callers that treat absence as normal catch the exception.
		if (this.layerInfo == null) {
			throw new IllegalStateException(
					"Unable to get layer information");
		}
		return this.layerInfo;
	}

	/**
	 * Initialize WMTS service
	 * 
	 * @throws Exception
	 */
	private WMTSServiceInfo fetchServiceInfo() throws Exception {
		// The service info is fetched at most once. With layerInfo from a constructor, its own
		// service info is used and no request is sent.
		if (serviceInfo == null) {
			if (layerInfo != null) {
				serviceInfo = layerInfo.getServiceInfo(); 
			} else {
				serviceInfo = WMTSServiceInfo.fetch(getUrl(), getCredentials(),
						serviceMode);
			}
		}
		return serviceInfo;
	}

	/**
	 * Returns WMTS tile matrix set object to apply. Searches collection of tile
	 * matrix sets based on identifier.
	 * 
	 * @return the tile matrix set, or null if no link was found.
	 */
	private WMTSTileMatrixSet resolveTileMatrixSet() {
		if (this.tileMatrixSet == null) {
			WMTSLayerInfo layerInfo = resolveLayerInfo();
			WMTSServiceInfo serviceInfo = getWmtsServiceInfo();
			WMTSTileMatrixSetLink tileMatrixSetLink = null;
			// The link is chosen in order of precedence: the constructor's spatial reference, then
			// tileMatrixSetId, then the layer's first link.
			if (spatialReference != null) {
				for (WMTSTileMatrixSetLink superSetLink : layerInfo
						.getTileMatrixSetLinks()) {
					WMTSTileMatrixSet superSet = serviceInfo
							.getTileMatrixSet(superSetLink
									.getTileMatrixSetIdentifier());
					if (superSet != null
							&& spatialReference
									.equals(superSet.getSupportedCRS())) {
						tileMatrixSetLink = superSetLink;
						break;
					}
				}
				if (tileMatrixSetLink == null) {
					throw new IllegalStateException("Given spatial reference: "
							+ spatialReference.getID()
							+ ", is not supported");
				}
			} else if (tileMatrixSetId != null && !tileMatrixSetId.isEmpty()) {
				// An unknown id gives a null link, and this method then returns null.
				tileMatrixSetLink = layerInfo
						.getTileMatrixSetLinkById(tileMatrixSetId);
			} else {
				tileMatrixSetLink = layerInfo.getTileMatrixSetLinks().get(0);
			}

			if (tileMatrixSetLink != null) {
				tileMatrixSet = serviceInfo
						.getTileMatrixSet(tileMatrixSetLink
								.getTileMatrixSetIdentifier());
				// Validation happens before the link is stored.
				validateTileMatrices(this.tileMatrixSet);
				this.tileMatrixSetLink = tileMatrixSetLink;
			}
		}
		return this.tileMatrixSet;
	}

	/**
	 * Simplistic sanity check for matrix, asserts all the sub-sets have the
	 * same top-left corners and tile sizes
	 * 
	 * @param tileMatrixSet
	 */
	private void validateTileMatrices(WMTSTileMatrixSet tileMatrixSet) {
		// All levels must share level 0's top-left corner and tile size, because initTileInfo
		// takes the origin and tile size from level 0 only. Zero or one level always passes.
		List<WMTSTileMatrix> matrices = tileMatrixSet.getTileMatrices();
		int levels = matrices == null ? 0 : matrices.size();
		if (levels > 1) {
			WMTSTileMatrix firstLevel = matrices.get(0);
			for (int level = 1; level < levels; level++) {
				WMTSTileMatrix nextLevel = matrices.get(level);
				if (!firstLevel.getTopLeftCorner().equals(
						nextLevel.getTopLeftCorner())
						|| firstLevel.getTileHeight() != nextLevel
								.getTileHeight()
						|| firstLevel.getTileWidth() != nextLevel
								.getTileWidth()) {
					throw new IllegalStateException(
							"Unsupported WMTS tile matrix");
				}
			}
		}
	}

	/**
	 * Initialize the tile information in terms of resolutions, origin, etc.
	 */
	private void initTileInfo() {
		// get tile matrixset metadata
		List<WMTSTileMatrix> tileMatrices = null;
		WMTSTileMatrixSet tileMatrixSet = resolveTileMatrixSet();
		if (tileMatrixSet != null) {
			tileMatrices = tileMatrixSet.getTileMatrices();
		}

		// initialize metadata
		if (tileMatrices != null) {
			int levelCount = tileMatrices.size();
			double[] scales = new double[levelCount];
			double[] resolutions = new double[levelCount];

			int level = 0;
			// scales and resolutions keep the matrix order, so the array index equals the level
			// passed to getTile.
			for (WMTSTileMatrix tileMatrix : tileMatrices) {
				scales[level] = tileMatrix.getScaleDenominator();
				resolutions[level] = scaleToResolution(scales[level],
						getDefaultSpatialReference());
				level++;
			}

			WMTSTileMatrix firstLevel = tileMatrices.get(0);
			Point tlc = firstLevel.getTopLeftCorner();
			int tileWidth = firstLevel.getTileWidth(), tileHeight = firstLevel
					.getTileHeight();
			// The cast truncates to 90, while the resolutions were computed with the unrounded
			// value.
			int dpi = (int) SCREEN_DPI;
			TileInfo tileInfo = new TileInfo(tlc, scales, resolutions,
					levelCount, dpi, tileWidth, tileHeight);
			setTileInfo(tileInfo);
		}
	}

	/**
	 * Returns resolution value for the given scaleDenominator using the
	 * screen dpi.
	 * 
	 * @param scaleDenominator
	 * @param spatialReference
	 * 
	 * @return resolution for the scale denominator.
	 */

	private static double scaleToResolution(double scaleDenominator,
			SpatialReference spatialReference) {
		// Example for a metre-based reference: factor = 39.37 × 90.714... ≈ 3571.43, so a scale
		// denominator of 1,000,000 gives about 280 metres per pixel.
		double factor = computeScaleFactor(spatialReference, 1.0,
				SCREEN_DPI);
		return scaleDenominator / factor;
	}

	/**
	 * Calculates the change (affect) that a unit has upon the scale of a map.
	 * Used to calculate scale from resolution.
	 * 
	 * @param spatialReference
	 * @param resolution
	 *            - resolution value to convert
	 * @param dpi
	 *            - dpi to convert with
	 * @return calculated scale factor
	 */
	private static double computeScaleFactor(SpatialReference spatialReference,
			double resolution, double dpi) {
		// Stays NaN for a null spatial reference, or for a unit that is neither angular nor
		// linear. Every resolution derived from it is then NaN too.
		double scale = Double.NaN;
		if (spatialReference != null) {
			// 'unit' -> inches -> dots
			Unit unit = spatialReference.getUnit();
			Unit.UnitType unitType = unit.getUnitType();
			if (unitType == Unit.UnitType.ANGULAR
					|| unitType == Unit.UnitType.LINEAR) {
				// conversion factor for the given unit
				double unitsToMeters = METERS_PER_DEGREE; // for unit = Decimal
															// Degrees
				if (unitType == Unit.UnitType.ANGULAR) {
					unitsToMeters = Unit.convertUnits(1.0, unit,
							Unit.create(9102)) * METERS_PER_DEGREE;
				} else if (unitType == Unit.UnitType.LINEAR) {
					unitsToMeters = ((LinearUnit) unit).convertToMeters(1.0);
				}

				// Converts one pixel's resolution from map units to metres, then inches, then
				// dots.
				scale = (resolution * unitsToMeters * INCHES_PER_METER * dpi);
			}
		}
		return scale;
	}

}
