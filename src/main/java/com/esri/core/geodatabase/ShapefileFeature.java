package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.TableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A feature of a shapefile feature table.
 */
public class ShapefileFeature implements Feature
{

	private ShapefileFeatureTable table;
	private long id;
	/**
	 * Insertion-ordered map, but the constructor fills it from a HashMap, so key order follows
	 * that map.
	 */
	private Map<String, Object> attributes = Collections
			.synchronizedMap(new LinkedHashMap<String, Object>());

	private Geometry geometry;

	/**
	 * Constructs a new ShapefileFeature object from attributes, a geometry and
	 * an object id.
	 * 
	 * @param oid
	 *            Object ID.
	 * @param attribs
	 *            Attributes for the ShapefileFeature object.
	 * @param geometry
	 *            Spatial object for the ShapefileFeature.
	 * @param table
	 *            ShapefileFeatureTable containing the ShapefileFeature object.
	 */
	ShapefileFeature(long oid, Map<String, Object> attribs, Geometry geometry,
			ShapefileFeatureTable table) throws TableException
	{
		// Builds the feature without validation. The public constructors validate afterwards.
		// Attributes are copied, so later changes to the caller's map do not reach this feature.
		id = oid;

		if (attribs != null)
		{
			Map<String, Object> attributesCopy = new HashMap<String, Object>();
			Set<String> keys = attribs.keySet();
			for (String key : keys)
			{
				attributesCopy.put(key, attribs.get(key));
				setAttributes(attributesCopy);
			}
		}
		else
		{
			// Null attributes leave the map empty, never null.
			setAttributes(attribs);
		}

		setGeometry(geometry);
		this.table = table;
	}

	/**
	 * Constructs a new ShapefileFeature object with a null geometry.
	 * 
	 * @param attribs
	 *            Attributes for the ShapefileFeature object.
	 * @param table
	 *            ShapefileFeatureTable containing the ShapefileFeature object.
	 */
	public ShapefileFeature(Map<String, Object> attribs, ShapefileFeatureTable table)
			throws TableException
	{
		// Validation runs after construction and checks the geometry field, which is null here, so
		// only the attributes are checked.
		this(-1, attribs, null, table);

		// Validate Feature
		validate(attribs, geometry, table);
	}

	/**
	 * Constructs a new ShapefileFeature object. The geometry may be null.
	 * 
	 * @param attribs
	 *            Attributes of the ShapefileFeature.
	 * @param geometry
	 *            The geometry to apply to the ShapefileFeature.
	 * @param table
	 *            This ShapefileFeature's table.
	 */
	public ShapefileFeature(Map<String, Object> attribs, Geometry geometry,
			ShapefileFeatureTable table) throws TableException
	{
		this(-1, attribs, geometry, table);

		// Validate Feature
		validate(attribs, geometry, table);
	}

	@Override
	public Object getAttributeValue(String field)
	{
		return attributes == null ? null : attributes.get(field);
	}

	@Override
	public Map<String, Object> getAttributes()
	{
		// Returns a copy. Changes to it do not reach the feature.
		return attributes == null ? null : new LinkedHashMap<String, Object>(
				attributes);
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public Geometry getGeometry()
	{
		return geometry;
	}

	@Override
	public SpatialReference getSpatialReference()
	{
		// This feature never reports a spatial reference.
		return null;
	}

	@Override
	public Symbol getSymbol()
	{
		return null;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ShapefileFeature [geometry=");
		builder.append(geometry);
		builder.append(", attributes=");
		builder.append(attributes);
		builder.append(", table=");
		builder.append(table);
		builder.append(", oid=");
		builder.append(id);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Every attribute key must resolve through table.getField, and a non-null geometry must match
	 * the table's geometry type exactly. An empty map passes. Non-null attributes with a null
	 * table throw NullPointerException.
	 */
	void validate(Map<String, Object> attribs, Geometry geometry,
			ShapefileFeatureTable table) throws TableException
	{

		if (attribs != null)
		{
			Set<String> keys = attribs.keySet();
			for (String key : keys)
			{
				if (table.getField(key) == null)
				{
					throw new TableException(key + " not found in schema.");
				}
			}
		}

		if (geometry != null && geometry.getType() != table.getGeometryType())
		{
			throw new TableException("Geometry type of " + geometry.getType()
					+ " does not match table geometry type of "
					+ table.getGeometryType() + ".");
		}
	}

	private void setGeometry(Geometry geometry)
	{
		this.geometry = geometry;
	}

	private void setAttributes(Map<String, Object> attributes)
	{
		// Null or empty input clears the map. Otherwise entries are merged, and keys already
		// present but missing from the input are kept.
		if (attributes != null && attributes.size() > 0)
		{
			this.attributes.putAll(attributes);
		}
		else
		{
			this.attributes.clear();
		}
	}
}
