package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.ServiceError;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.TimeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Information of a map service.
 * 
 */
public class MapServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String serviceDescription;

	String mapName;

	String description;

	String copyrightText;

	List<LayerServiceInfo> layerServiceInfos;

	List<Table> tables;

	SpatialReference spatialReference;

	boolean singleFusedMapCache;

	TileInfo tileInfo;

	Envelope initialExtent;
	SpatialReference initialExtentSpatialReference;

	MapGeometry fullExtent;

	String units;

	String supportedImageFormatTypes;

	String url;

	MapServiceCapabilities capabilities;

	int maxRecordCount;

	boolean dynamicLayersSupported;
	
	TimeInfo timeInfo;

	/**
	 * NaN means the service gave no minScale. It stays NaN when the field is absent or null.
	 */
	double minScale = Double.NaN;
	
	/**
	 * NaN means the service gave no maxScale, as for minScale.
	 */
	double maxScale = Double.NaN;

	boolean versionedData = false;

	boolean exportTilesAllowed = false;

	int maxExportTilesCount = 0;

	/**
	 * The url is kept as given and is later used in getSpatialReference's image service check.
	 */
	MapServiceInfo(String url) {
		this.url = url;
	}

	/**
	 * Gets the service description.
	 *
	 * @return The service description.
	 */
	public String getServiceDescription() {
		return serviceDescription;
	}

	/**
	 * Gets the map name.
	 *
	 * @return The map name.
	 */
	public String getMapName() {
		return mapName;
	}

	/**
	 * Gets the description.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the copyright.
	 *
	 * @return The copyright text.
	 */
	public String getCopyrightText() {
		return copyrightText;
	}

	/**
	 * Gets the information of layers in the service.
	 *
	 * @return The information of layers in the service.
	 */
	public LayerServiceInfo[] getMapServiceLayerInfos() {
		// Returns a fresh array on each call. It is null when no "layers" array was parsed, and
		// empty when the array had no elements.
		return layerServiceInfos == null ? null : layerServiceInfos
				.toArray(new LayerServiceInfo[0]);
	}

	/**
	 * Gets the information of tables in the service.
	 *
	 * @return The information of tables in the service.
	 */
	public Table[] getTables() {
		// Null when no "tables" array was parsed, and empty for an empty array.
		return tables == null ? null : tables.toArray(new Table[0]);
	}

	/**
	 * Gets the service's spatial reference.
	 *
	 * @return Spatial reference of the service.
	 */
	public SpatialReference getSpatialReference() {
        // The suffix test ignores case, so a URL ending in "ImageServer" qualifies. It also
        // dereferences url, so url must be non-null whenever spatialReference is null and tileInfo
        // is set.
        if(spatialReference == null && tileInfo != null
            && url.toLowerCase().endsWith("imageserver"))
        {
            // image services fall back to the spatial reference of the tile cache
            return tileInfo.getSpatialReference();
        }
		return spatialReference;
	}

	/**
	 * Tells if the service cache is a single fused map cache.
	 *
	 * @return true if the service cache is a single fused map cache.
	 */
	public boolean isSingleFusedMapCache() {
		return singleFusedMapCache;
	}

	/**
	 * Gets the tile information of the service cache.
	 *
	 * @return The tiling information of the service cache.
	 */
	public TileInfo getTileInfo() {
		return tileInfo;
	}

	/**
	 * Gets the initial visible geographic area of the service.
	 *
	 * @return The initial visible geographic area.
	 */
	public Envelope getInitialExtent() {
		// The stored initialExtent is never changed. A projected copy is computed on each call,
		// into the service spatial reference, or else into the full extent's one. Null or empty
		// extents are returned as they are.
		Envelope initExtent = initialExtent;
		if (initExtent != null && !initExtent.isEmpty()) {
			if (spatialReference != null) {
				SpatialReference initExtentSR = initialExtentSpatialReference;
				// Projection happens only when the extent's own spatial reference is known and
				// differs from the target. Otherwise the stored envelope is returned unprojected.
				if (initExtentSR != null
						&& !JsonUtils.sameSpatialReference(spatialReference, initExtentSR))
					initExtent = (Envelope)GeometryEngine.project(initialExtent, initExtentSR,
							spatialReference);
			} else
				if (fullExtent != null && fullExtent.getSpatialReference() != null)
				{
					// This branch is used only when the service has no spatial reference of its
					// own. The full extent's spatial reference then becomes the target.
					SpatialReference initExtentSR = initialExtentSpatialReference;
					if (initExtentSR != null
							&& !JsonUtils.sameSpatialReference(fullExtent.getSpatialReference(), initExtentSR))
						initExtent = (Envelope)GeometryEngine.project(initialExtent, initExtentSR,
								fullExtent.getSpatialReference());
				}
		}
		return initExtent;
	}

	/**
	 * Gets the extent that encompasses the service.
	 *
	 * @return The extent that encompasses the service.
	 */
	public Envelope getFullExtent() {
		// The cast assumes the full extent geometry is an envelope.
		return fullExtent == null ? null : (Envelope) fullExtent.getGeometry();
	}

	/**
	 * Gets the spatial reference for the initial extent.
	 *
	 * @return The spatial reference. If the initial extent does not have an
	 *         associated spatial reference, return the service's own spatial
	 *         reference.
	 */
	public SpatialReference getInitialExtentSpatialReference() {
		// Falls back to the service spatial reference, which may itself be null.
		return initialExtentSpatialReference == null ? spatialReference
				: initialExtentSpatialReference;
	}
	
	/**
	 * Set the spatial reference for the initial extent.
	 * 
	 * @param ser spatial reference to be set.
	 */
	public void setInitialExtentSpatialReference(SpatialReference ser){
		// This value is the source spatial reference that getInitialExtent projects from.
		initialExtentSpatialReference = ser;
	}

	/**
	 * Gets the units of the service.
	 *
	 * @return The units of the service.
	 */
	public String getUnits() {
		return units;
	}

	/**
	 * Gets the URL of the service.
	 *
	 * @return The URL of the service.
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Package-private, so only code in this package can repoint the service URL.
	 */
	void setUrl(String purl){
		url = purl;
	}

	/**
	 * Gets the supported image format types of the service.
	 *
	 * @return The supported image format types of the service.
	 */
	public String getSupportedImageFormatTypes() {
		return supportedImageFormatTypes;
	}

	/**
	 * Gets number of records the server will return.
	 *
	 * @return The maximum record count of the service.
	 */
	public int getMaximumRecordCount() {
		return maxRecordCount;
	}
	
	/**
	 * Tells if dynamic layer is supported for the service.
	 * @return Whether the service supports dynamic layer.
	 */
	public boolean isDynamicLayersSupported() {
		return dynamicLayersSupported;
	}

	/**
	 * Tells if tile export is allowed from server side.
	 * @return true if server-side tile export is allowed. Otherwise false.
	 */
	public boolean isExportTilesAllowed() {
		return exportTilesAllowed;
	}
	
	/**
	 * Maximum number of tiles allowed to export from server.
	 *
	 * @return number of tiles.
	 */
	public int getMaxExportTilesCount() {
		return maxExportTilesCount;
	}
	/**
	 * Get information related to time aware service.
	 * 
	 * @return TimeInfo if the service supports time; null otherwise.
	 */
	public TimeInfo getTimeInfo() {
		return timeInfo;
	}
	public double getMinScale()
	{
		return minScale;
	}
	public double getMaxScale()
	{
		return maxScale;
	}

	/**
	 * Checks if the map service has versioned data. 
	 * @return true for versioned data, otherwise false.
	 */
	public boolean hasVersionedData() {
		return versionedData;
	}
	
	/**
	 * Sets true if the map service has versioned data. 
	 * @param hasVersionedData whether the map service has versioned data.
	 */
	public void setHasVersionedData(boolean hasVersionedData) {
		this.versionedData = hasVersionedData;
	}

	@Override
	public String toString() {
		return "MapServer [serviceDescription="
				+ serviceDescription
				+ ", mapName="
				+ mapName
				+ ", description="
				+ description
				+ ", copyrightText="
				+ copyrightText
				+ ", layers="
				+ Arrays.toString(getMapServiceLayerInfos())
				+ ", tables="
				+ Arrays.toString(getTables())
				+ ", spatialReference="
				+ spatialReference
				+ ", singleFusedMapCache="
				+ singleFusedMapCache
				+ ", tileInfo="
				+ tileInfo
				+ ", initialExtent="
				+ initialExtent
				+ ", fullExtent="
				+ fullExtent
				+ ", units="
				+ units
				+ ", supportedImageFormatTypes="
				+ supportedImageFormatTypes + ", timeInfo=" + timeInfo
				+ ",exportTilesAllowed=" + exportTilesAllowed
				+ ",maxExportTilesCount=" + maxExportTilesCount + "]";
	}

	@Override
	public int hashCode() {
		// Hashes a subset of the fields that equals compares, so equal objects always get equal
		// hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((copyrightText == null) ? 0 : copyrightText.hashCode());
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result
				+ ((fullExtent == null) ? 0 : fullExtent.hashCode());
		result = prime * result
				+ ((initialExtent == null) ? 0 : initialExtent.hashCode());
		result = prime
				* result
				+ ((layerServiceInfos == null) ? 0 : layerServiceInfos
						.hashCode());
		result = prime * result + ((mapName == null) ? 0 : mapName.hashCode());
		result = prime
				* result
				+ ((serviceDescription == null) ? 0 : serviceDescription
						.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (singleFusedMapCache ? 1231 : 1237);
		result = prime * result
				+ ((spatialReference == null) ? 0 : spatialReference.hashCode());
		result = prime
				* result
				+ ((supportedImageFormatTypes == null) ? 0
						: supportedImageFormatTypes.hashCode());
		result = prime * result + ((tables == null) ? 0 : tables.hashCode());
		result = prime * result
				+ ((tileInfo == null) ? 0 : tileInfo.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((timeInfo == null) ? 0 : timeInfo.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance is never equal to a base instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapServiceInfo other = (MapServiceInfo) obj;
		if (copyrightText == null) {
			if (other.copyrightText != null)
				return false;
		} else if (!copyrightText.equals(other.copyrightText))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (fullExtent == null) {
			if (other.fullExtent != null)
				return false;
		} else if (!fullExtent.equals(other.fullExtent))
			return false;
		if (initialExtent == null) {
			if (other.initialExtent != null)
				return false;
		} else if (!initialExtent.equals(other.initialExtent))
			return false;
		if (layerServiceInfos == null) {
			if (other.layerServiceInfos != null)
				return false;
		} else if (!layerServiceInfos.equals(other.layerServiceInfos))
			return false;
		if (mapName == null) {
			if (other.mapName != null)
				return false;
		} else if (!mapName.equals(other.mapName))
			return false;
		if (serviceDescription == null) {
			if (other.serviceDescription != null)
				return false;
		} else if (!serviceDescription.equals(other.serviceDescription))
			return false;
		if (singleFusedMapCache != other.singleFusedMapCache)
			return false;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		if (supportedImageFormatTypes == null) {
			if (other.supportedImageFormatTypes != null)
				return false;
		} else if (!supportedImageFormatTypes
				.equals(other.supportedImageFormatTypes))
			return false;
		if (tables == null) {
			if (other.tables != null)
				return false;
		} else if (!tables.equals(other.tables))
			return false;
		if (tileInfo == null) {
			if (other.tileInfo != null)
				return false;
		} else if (!tileInfo.equals(other.tileInfo))
			return false;
		if (units == null) {
			if (other.units != null)
				return false;
		} else if (!units.equals(other.units))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (timeInfo == null) {
			if (other.timeInfo != null)
				return false;
		} else {
			if (!timeInfo.equals(other.timeInfo))
				return false;
			if (this.exportTilesAllowed != other.exportTilesAllowed)
				return false;
			if (this.maxExportTilesCount != other.maxExportTilesCount)
				return false;
		}
		return true;
	}

	public MapServiceCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Creates a new {@link MapServiceInfo} object from the given JsonParser
	 * <code>parser</code> and the url. The parser point should be on the
	 * {@link JsonToken#START_OBJECT} token, and is positioned on the
	 * {@link JsonToken#END_OBJECT} token when this method returns.
	 *
	 * @param parser
	 *            the parser.
	 * @param url
	 *            the url.
	 * @return the new object.
	 * @throws Exception
	 *             if something goes wrong.
	 */
	public static MapServiceInfo fromJson(JsonParser parser, String url)
			throws Exception {
		// Returns null, without reading further, when JsonUtils.isObjectStart does not report an
		// object start.
		if (!JsonUtils.isObjectStart(parser))
			return null;

		MapServiceInfo serviceInfo = new MapServiceInfo(url);
		// Each pass reads a field name, then steps onto its value. Every branch must leave the
		// parser on the last token of that value, or the next nextToken() lands mid-value.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves from the field name onto its value token.
			parser.nextToken();

			if ("serviceDescription".equals(name))
				serviceInfo.serviceDescription = parser.getText();
			else if ("mapName".equals(name))
				serviceInfo.mapName = parser.getText();
			else if ("description".equals(name))
				serviceInfo.description = parser.getText();
			else if ("copyrightText".equals(name))
				serviceInfo.copyrightText = parser.getText();
			else if ("spatialReference".equals(name))
				serviceInfo.spatialReference = SpatialReference
						.fromJson(parser);
			else if ("singleFusedMapCache".equals(name))
				serviceInfo.singleFusedMapCache = parser.getBooleanValue();
			else if ("units".equals(name))
				serviceInfo.units = parser.getText();
			else if ("exportTilesAllowed".equals(name)) {
				serviceInfo.exportTilesAllowed = parser.getBooleanValue();
			} else if ("supportedImageFormatTypes".equals(name))
				serviceInfo.supportedImageFormatTypes = parser.getText();
			else if ("fullExtent".equals(name)) {
				MapGeometry mgeom = JsonUtils.parseMapGeometry(parser);
				serviceInfo.fullExtent = mgeom;
			}else if ("initialExtent".equals(name)) {
				MapGeometry mgeom = JsonUtils.parseMapGeometry(parser);
				// Both the envelope and its spatial reference are kept only when a geometry was
				// parsed. A null result leaves both unset.
				if (mgeom != null)
				{
					// The cast assumes the server sends the initial extent as an envelope.
					serviceInfo.initialExtent = (Envelope) mgeom.getGeometry();
					serviceInfo.initialExtentSpatialReference = mgeom
							.getSpatialReference();
				}
			} else if ("layers".equals(name)) {
				// Only an array value is read. Any other value leaves the list null.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					serviceInfo.layerServiceInfos = new ArrayList<LayerServiceInfo>();
					// Each element is handed to LayerServiceInfo.fromJson with the parser on that
					// element's first token.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						LayerServiceInfo layerInfo = LayerServiceInfo
								.fromJson(parser);
						serviceInfo.layerServiceInfos.add(layerInfo);
					}
				}
			} else if ("tables".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					serviceInfo.tables = new ArrayList<Table>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						Table table = Table.fromJson(parser);
						serviceInfo.tables.add(table);
					}
				}
			} else if ("tileInfo".equals(name))
				serviceInfo.tileInfo = TileInfo.fromJson(parser);
			else if ("capabilities".equals(name)) {
				// The raw capabilities string is handed over unparsed.
				serviceInfo.capabilities = new MapServiceCapabilities(
						parser.getText());
			} else if ("maxRecordCount".equals(name))
				serviceInfo.maxRecordCount = parser.getIntValue();
			else if ("maxExportTilesCount".equals(name))
				serviceInfo.maxExportTilesCount = parser.getIntValue();
			else if ("supportsDynamicLayers".equals(name))
				serviceInfo.dynamicLayersSupported = parser.getBooleanValue();
			else if ("timeInfo".equals(name))
				serviceInfo.timeInfo = TimeInfo.fromJson(parser);
			else if ("minScale".equals(name))
			{
				// A JSON null leaves the NaN default in place, so callers can tell "no limit
				// given" from a real scale of 0.
				if (parser.getCurrentToken()!=JsonToken.VALUE_NULL)
					serviceInfo.minScale = parser.getDoubleValue();
			}
			else if ("maxScale".equals(name))
			{
				if (parser.getCurrentToken()!=JsonToken.VALUE_NULL)
					serviceInfo.maxScale = parser.getDoubleValue();
			}
			else if ("hasVersionedData".equals(name))
				serviceInfo.versionedData = parser.getBooleanValue();
			else if ("error".equals(name)) {
				// A server "error" member aborts parsing with the server's code and message.
				// Fields read before it are discarded with the unreturned object.
				ServiceError err = ServiceError.fromJson(parser);
				throw new EsriServiceException(err.getCode(), err.getMessage());
			}
			else
				parser.skipChildren();
		}

		return serviceInfo;
	}

}
