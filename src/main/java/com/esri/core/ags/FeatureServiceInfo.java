package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.EditorTrackingInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Service-level metadata of a feature service, read from its JSON by fromJson. It has no public
 * setters, so its values only come from parsing.
 */
public class FeatureServiceInfo implements Serializable
{

	private static final long serialVersionUID = 1L;

	String serviceDescription;

	String description;

	String copyrightText;

	List<LayerServiceInfo> layerInfos;

	List<Table> tables;

	SpatialReference spatialReference;

	Envelope initialExtent;

	/**
	 * Spatial reference given inside the initialExtent JSON. It may differ from spatialReference,
	 * and getInitialExtent projects across that difference.
	 */
	SpatialReference initialExtentSpatialReference;

	MapGeometry fullExtent;

	String units;

	String url;

	FeatureServiceCapabilities capabilities;

	int maxRecordCount;

	boolean hasVersionedData;

	private String currentVersion;

	private boolean disconnectedEditingSupported;

	private boolean hasStaticData;

	private String supportedQueryFormats;

	private boolean allowGeometryUpdates;

	private boolean syncEnabled;

	private double defaultZ;

	private boolean enableZDefaults;

	private SyncCapabilities syncCapabilities;

	private EditorTrackingInfo editorTrackingInfo;


	/*
	 * package access
	 */
	FeatureServiceInfo(String url)
	{
		// Package-private, so instances come from fromJson. Every field except url keeps its
		// default until the JSON sets it.
		this.url = url;

		this.hasVersionedData = false;
	}

	/**
	 * Gets the service description.
	 * 
	 * @return the service description.
	 */
	public String getServiceDescription()
	{
		return serviceDescription;
	}

	/**
	 * Gets the description for the feature service.
	 * 
	 * @return the description.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Gets the copyright text for the feature service.
	 * 
	 * @return the copyright text
	 */
	public String getCopyrightText()
	{
		return copyrightText;
	}

	/**
	 * Gets the ids of the feautre layers.
	 * 
	 * @return the ids of the feature layers.
	 */
	public int[] getLayerIds()
	{
		// Ids follow the order of the "layers" array. The result is an empty array, never null,
		// when no layers were parsed.
		int[] layerIds;
		if (layerInfos == null)
		{
			layerIds = new int[0];
		} else
		{
			layerIds = new int[layerInfos.size()];
			int i = 0;
			for (LayerServiceInfo layerInfo : layerInfos)
			{
				layerIds[i++] = layerInfo.getId();
			}
		}
		return layerIds;
	}

	/**
	 * Gets the layer service info of the feature layers.
	 * 
	 * @return the layer service info of the feature layers.
	 */
	public List<LayerServiceInfo> getFeatureServiceLayerInfos()
	{
		// May be null when the JSON had no "layers" array, unlike getLayerIds, which returns an
		// empty array.
		return layerInfos;
	}

	/**
	 * @return the available tables
	 */
	public List<Table> getTables()
	{
		return this.tables;
	}

	/**
	 * Gets the ids of the tables.
	 * 
	 * @return the id of the table
	 */
	public int[] getTableIds()
	{
		int[] tableIds;
		if (tables == null)
		{
			tableIds = new int[0];
		} else
		{
			tableIds = new int[tables.size()];
			int i = 0;
			for (Table table : tables)
			{
				tableIds[i++] = table.getId();
			}
		}
		return tableIds;
	}

	/**
	 * Gets the spatial reference of the feature service.
	 * 
	 * @return the spatial reference.
	 */
	public SpatialReference getSpatialReference()
	{
		return spatialReference;
	}

	/**
	 * Gets the initial extent of the service. If the initial extent's spatial reference differs from the service's, the returned
	 * geometry is projected to the spatial reference of the service.
	 * 
	 * @return the initial extent.
	 */
	public Envelope getInitialExtent()
	{
		// Target spatial reference is spatialReference if set, otherwise fullExtent's. Projection
		// happens only when the extent has its own spatial reference and it differs from the
		// target. Null, empty or unprojected extents come back as parsed.
		Envelope g = initialExtent;
		if (g == null)
		{
			// no intial extent defined
		} else if (g.isEmpty())
		{
			// no intial extent defined
		} else if (spatialReference != null)
		{
			if (initialExtentSpatialReference != null)
			{
				if (!JsonUtils.sameSpatialReference(spatialReference, initialExtentSpatialReference))
				{
					g = (Envelope) GeometryEngine.project(initialExtent, initialExtentSpatialReference, spatialReference);
				}
			}
		} else if (fullExtent == null || fullExtent.getSpatialReference() == null)
		{
			// no spatial reference defined
		} else if (initialExtentSpatialReference != null)
		{
			if (!JsonUtils.sameSpatialReference(fullExtent.getSpatialReference(), initialExtentSpatialReference))
			{
				g = (Envelope) GeometryEngine.project(initialExtent, initialExtentSpatialReference, fullExtent.getSpatialReference());
			}
		}
		return g;
	}

	/**
	 * Gets the full extent of the service.
	 * 
	 * @return the full extent.
	 */
	public Envelope getFullExtent()
	{
		// The cast assumes the parsed full extent is an Envelope, and any other geometry throws
		// ClassCastException.
		return fullExtent == null ? null : (Envelope) fullExtent.getGeometry();
	}

	/**
	 * Gets the spatial reference of the initial extent. Falls back to the spatial reference of the service if the initial extent
	 * has none.
	 * 
	 * @return the spatial reference.
	 */
	public SpatialReference getInitialExtentSpatialReference()
	{
		// Falls back to the service's spatial reference when the initial extent JSON carried none.
		return initialExtentSpatialReference == null ? spatialReference : initialExtentSpatialReference;
	}

	/**
	 * Gets the units .
	 * 
	 * @return the units.
	 */
	public String getUnits()
	{
		return units;
	}

	/**
	 * Gets the URL of the feature service.
	 * 
	 * @return the URL of the feature service.
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Gets the maximum record count for the feature service.
	 * 
	 * @return the maximum record count.
	 * @deprecated use {@link #getMaxRecordCount() getMaxRecordCount} instead.
	 */
	@Deprecated
	public int getMaximumRecordCount()
	{
		// Deprecated alias that reads the same field as getMaxRecordCount.
		return maxRecordCount;
	}

	/**
	 * Determines wether this service has versioning enabled.
	 * 
	 * @return true if versioning is enabled, false otherwise.
	 */
	public boolean hasVersionedData()
	{
		return hasVersionedData;
	}

	/**
	 * Gets the capabilities of the feature service.
	 * 
	 * @return the capabilities.
	 */
	public FeatureServiceCapabilities getCapabilities()
	{
		return this.capabilities;
	}

	/**
	 * Gets the maximum record count for the feature service.
	 * 
	 * @return the maximum record count.
	 * @deprecated use {@link #getMaxRecordCount() getMaxRecordCount} instead.
	 */
	@Deprecated
	public int getMaxRecords()
	{
		return this.maxRecordCount;

	}

	/**
	 * @return the current version
	 */
	public String getVersion()
	{
		return currentVersion;
	}

	/**
	 * Returns 0 when the JSON had no maxRecordCount.
	 */
	public int getMaxRecordCount()
	{
		return this.maxRecordCount;
	}

	public boolean isDisconnectedEditingSupported()
	{
		return disconnectedEditingSupported;
	}

	/**
	 * @return True if the service has static data
	 */
	public boolean hasStaticData()
	{
		return hasStaticData;
	}

	/**
	 * @return the supported query formats
	 */
	public String getSupportedQueryFormats()
	{
		return supportedQueryFormats;
	}

	/**
	 * @return the syncEnabled
	 */
	public boolean isSyncEnabled()
	{
		return syncEnabled;
	}

	/**
	 * @return the defaultZ
	 */
	public double getDefaultZ()
	{
		return defaultZ;
	}

	/**
	 * @return the enableZDefaults
	 */
	public boolean isZDefaultEnabled()
	{
		return enableZDefaults;
	}

	/**
	 * @return the syncCapabilities
	 */
	public SyncCapabilities getSyncCapabilities()
	{
		return syncCapabilities;
	}

	/**
	 * @return the editorTrackingInfo
	 */
	public EditorTrackingInfo getEditorTrackingInfo()
	{
		return editorTrackingInfo;
	}

	/**
	 * @return the allowGeometryUpdates
	 */
	public boolean isAllowGeometryUpdates()
	{
		return allowGeometryUpdates;
	}

	/**
	 * Static method for constructing FeatureServiceInfo from JsonParser.
	 * 
	 * @param jsonParser
	 *            json parser to read the json
	 * @param url
	 *            url of the service
	 * @return the FeatureServiceInfo or null
	 * @throws Exception
	 *             if something goes wrong while parsing the JSON
	 */
	public static FeatureServiceInfo fromJson(JsonParser jsonParser, String url) throws Exception
	{
		// Precondition: the parser must sit on the object's START_OBJECT. Any other token returns
		// null without consuming input.
		JsonToken currentJsonToken = jsonParser.getCurrentToken();
		if (currentJsonToken == JsonToken.START_OBJECT)
		{
			FeatureServiceInfo featureServiceInfo = new FeatureServiceInfo(url);
			while (jsonParser.nextToken() != JsonToken.END_OBJECT)
			{
				String currentName = jsonParser.getCurrentName();
				// Moves onto the field's value. Each branch must consume the whole value, through
				// its end token for objects and arrays, so the next nextToken lands on the
				// following field name.
				currentJsonToken = jsonParser.nextToken();
				if ("currentVersion".equals(currentName))
				{
					featureServiceInfo.currentVersion = jsonParser.getText();
				} else if ("serviceDescription".equals(currentName))
				{
					featureServiceInfo.serviceDescription = jsonParser.getText();
				} else if ("description".equals(currentName))
				{
					featureServiceInfo.description = jsonParser.getText();
				} else if ("copyrightText".equals(currentName))
				{
					featureServiceInfo.copyrightText = jsonParser.getText();
				} else if ("spatialReference".equals(currentName))
				{
					featureServiceInfo.spatialReference = SpatialReference.fromJson(jsonParser);
				} else if ("units".equals(currentName))
				{
					featureServiceInfo.units = jsonParser.getText();
				} else if ("supportedQueryFormats".equals(currentName))
				{
					featureServiceInfo.supportedQueryFormats = jsonParser.getText();
				} else if ("fullExtent".equals(currentName))
				{
					MapGeometry mapGeometry = JsonUtils.parseMapGeometry(jsonParser);
					featureServiceInfo.fullExtent = mapGeometry;
				} else if ("initialExtent".equals(currentName))
				{
					MapGeometry mapGeometry = JsonUtils.parseMapGeometry(jsonParser);
					// A null parse result leaves both initialExtent and its spatial reference
					// null.
					if (mapGeometry != null)
					{
						featureServiceInfo.initialExtent = (Envelope) mapGeometry.getGeometry();
						featureServiceInfo.initialExtentSpatialReference = mapGeometry.getSpatialReference();
					}
				} else if ("layers".equals(currentName))
				{
					currentJsonToken = jsonParser.getCurrentToken();
					// A null "layers" value leaves layerInfos null rather than empty.
					if (currentJsonToken == JsonToken.START_ARRAY)
					{
						featureServiceInfo.layerInfos = new ArrayList<LayerServiceInfo>();
						while (jsonParser.nextToken() != JsonToken.END_ARRAY)
						{
							LayerServiceInfo layerServiceInfo = LayerServiceInfo.fromJson(jsonParser);
							featureServiceInfo.layerInfos.add(layerServiceInfo);
						}
					}
				} else if ("tables".equals(currentName))
				{
					currentJsonToken = jsonParser.getCurrentToken();
					if (currentJsonToken == JsonToken.START_ARRAY)
					{
						featureServiceInfo.tables = new ArrayList<Table>();
						while (jsonParser.nextToken() != JsonToken.END_ARRAY)
						{
							Table table = Table.fromJson(jsonParser);
							featureServiceInfo.tables.add(table);
						}
					}
				} else if ("capabilities".equals(currentName))
				{
					// The raw capabilities text is passed unparsed to FeatureServiceCapabilities.
					featureServiceInfo.capabilities = new FeatureServiceCapabilities(jsonParser.getText());
				} else if ("maxRecordCount".equals(currentName))
				{
					// Jackson throws if this value is not numeric. The boolean fields below
					// likewise require JSON true or false.
					featureServiceInfo.maxRecordCount = jsonParser.getIntValue();
				} else if ("supportsDisconnectedEditing".equals(currentName))
				{
					featureServiceInfo.disconnectedEditingSupported = jsonParser.getBooleanValue();
				} else if ("hasVersionedData".equals(currentName))
				{
					featureServiceInfo.hasVersionedData = jsonParser.getBooleanValue();
				} else if ("hasStaticData".equals(currentName))
				{
					featureServiceInfo.hasStaticData = jsonParser.getBooleanValue();
				} else if ("allowGeometryUpdates".equals(currentName))
				{
					featureServiceInfo.allowGeometryUpdates = jsonParser.getBooleanValue();
				} else if ("syncEnabled".equals(currentName))
				{
					featureServiceInfo.syncEnabled = jsonParser.getBooleanValue();
				} else if ("zDefault".equals(currentName))
				{
					// The JSON key "zDefault" maps to the defaultZ field.
					featureServiceInfo.defaultZ = jsonParser.getDoubleValue();
				} else if ("enableZDefaults".equals(currentName))
				{
					featureServiceInfo.enableZDefaults = jsonParser.getBooleanValue();
				} else if ("syncCapabilities".equals(currentName))
				{
					SyncCapabilities syncCapabilities = SyncCapabilities.fromJson(jsonParser);
					featureServiceInfo.syncCapabilities = syncCapabilities;
				} else if ("editorTrackingInfo".equals(currentName))
				{
					EditorTrackingInfo editorTrackingInfo = EditorTrackingInfo.fromJson(jsonParser);
					featureServiceInfo.editorTrackingInfo = editorTrackingInfo;
				} else
				{
					// not a property we care about so skip
					jsonParser.skipChildren();
				}
			}
			return featureServiceInfo;
		}
		return null;
	}

	/**
	 * Must cover the same fields as equals, so add any new field to both. 1231 and 1237 are the
	 * values Boolean.hashCode uses.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (allowGeometryUpdates ? 1231 : 1237);
		result = prime * result + ((capabilities == null) ? 0 : capabilities.hashCode());
		result = prime * result + ((copyrightText == null) ? 0 : copyrightText.hashCode());
		long temp;
		temp = Double.doubleToLongBits(defaultZ);
		// Folds the 64-bit pattern into an int the same way Double.hashCode does.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + (disconnectedEditingSupported ? 1231 : 1237);
		result = prime * result + ((editorTrackingInfo == null) ? 0 : editorTrackingInfo.hashCode());
		result = prime * result + ((fullExtent == null) ? 0 : fullExtent.hashCode());
		result = prime * result + (hasStaticData ? 1231 : 1237);
		result = prime * result + (hasVersionedData ? 1231 : 1237);
		result = prime * result + ((initialExtent == null) ? 0 : initialExtent.hashCode());
		result = prime * result + ((initialExtentSpatialReference == null) ? 0 : initialExtentSpatialReference.hashCode());
		result = prime * result + (enableZDefaults ? 1231 : 1237);
		result = prime * result + ((layerInfos == null) ? 0 : layerInfos.hashCode());
		result = prime * result + maxRecordCount;
		result = prime * result + ((serviceDescription == null) ? 0 : serviceDescription.hashCode());
		result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
		result = prime * result + ((supportedQueryFormats == null) ? 0 : supportedQueryFormats.hashCode());
		result = prime * result + ((syncCapabilities == null) ? 0 : syncCapabilities.hashCode());
		result = prime * result + (syncEnabled ? 1231 : 1237);
		result = prime * result + ((tables == null) ? 0 : tables.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((currentVersion == null) ? 0 : currentVersion.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		// getClass rather than instanceof, so a subclass instance never equals a
		// FeatureServiceInfo.
		if (getClass() != obj.getClass()) return false;
		FeatureServiceInfo other = (FeatureServiceInfo) obj;
		if (allowGeometryUpdates != other.allowGeometryUpdates) return false;
		if (capabilities == null)
		{
			if (other.capabilities != null) return false;
		} else if (!capabilities.equals(other.capabilities)) return false;
		if (copyrightText == null)
		{
			if (other.copyrightText != null) return false;
		} else if (!copyrightText.equals(other.copyrightText)) return false;
		// Compares bit patterns, so NaN equals NaN and 0.0 differs from -0.0, as with
		// Double.equals.
		if (Double.doubleToLongBits(defaultZ) != Double.doubleToLongBits(other.defaultZ)) return false;
		if (description == null)
		{
			if (other.description != null) return false;
		} else if (!description.equals(other.description)) return false;
		if (disconnectedEditingSupported != other.disconnectedEditingSupported) return false;
		if (editorTrackingInfo == null)
		{
			if (other.editorTrackingInfo != null) return false;
		} else if (!editorTrackingInfo.equals(other.editorTrackingInfo)) return false;
		if (fullExtent == null)
		{
			if (other.fullExtent != null) return false;
		} else if (!fullExtent.equals(other.fullExtent)) return false;
		if (hasStaticData != other.hasStaticData) return false;
		if (hasVersionedData != other.hasVersionedData) return false;
		if (initialExtent == null)
		{
			if (other.initialExtent != null) return false;
		} else if (!initialExtent.equals(other.initialExtent)) return false;
		if (initialExtentSpatialReference == null)
		{
			if (other.initialExtentSpatialReference != null) return false;
		} else if (!initialExtentSpatialReference.equals(other.initialExtentSpatialReference)) return false;
		if (enableZDefaults != other.enableZDefaults) return false;
		if (layerInfos == null)
		{
			if (other.layerInfos != null) return false;
		} else if (!layerInfos.equals(other.layerInfos)) return false;
		if (maxRecordCount != other.maxRecordCount) return false;
		if (serviceDescription == null)
		{
			if (other.serviceDescription != null) return false;
		} else if (!serviceDescription.equals(other.serviceDescription)) return false;
		if (spatialReference == null)
		{
			if (other.spatialReference != null) return false;
		} else if (!spatialReference.equals(other.spatialReference)) return false;
		if (supportedQueryFormats == null)
		{
			if (other.supportedQueryFormats != null) return false;
		} else if (!supportedQueryFormats.equals(other.supportedQueryFormats)) return false;
		if (syncCapabilities == null)
		{
			if (other.syncCapabilities != null) return false;
		} else if (!syncCapabilities.equals(other.syncCapabilities)) return false;
		if (syncEnabled != other.syncEnabled) return false;
		if (tables == null)
		{
			if (other.tables != null) return false;
		} else if (!tables.equals(other.tables)) return false;
		if (units == null)
		{
			if (other.units != null) return false;
		} else if (!units.equals(other.units)) return false;
		if (url == null)
		{
			if (other.url != null) return false;
		} else if (!url.equals(other.url)) return false;
		if (currentVersion == null)
		{
			if (other.currentVersion != null) return false;
		} else if (!currentVersion.equals(other.currentVersion)) return false;
		return true;
	}

	@Override
	public String toString()
	{
		// Leaves out layers, tables, extents and spatial references.
		return "FeatureServer [serviceDescription=" + serviceDescription + ", description=" + description + ", copyrightText=" + copyrightText + ", units=" + units
				+ ", url=" + url + ", capabilities=" + capabilities + ", maxRecords=" + maxRecordCount + ", hasVersionedData=" + hasVersionedData + ", version="
				+ currentVersion + ", disconnectedEditingSupported=" + disconnectedEditingSupported + ", hasStaticData=" + hasStaticData + ", supportedQueryFormats="
				+ supportedQueryFormats + ", allowGeometryUpdates=" + allowGeometryUpdates + ", syncEnabled=" + syncEnabled + ", defaultZ=" + defaultZ
				+ ", isZDefaultEnabled=" + enableZDefaults + ", syncCapabilities=" + syncCapabilities + ", editorTrackingInfo=" + editorTrackingInfo + "]";
	}

}
