package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A feature representing the object in the geodatabase.
 */
public class GeodatabaseFeature implements Feature {

	private Geometry geometry;
	/**
	 * Synchronized and insertion-ordered; getAttributes() hands out a copy, never this map.
	 */
	protected final Map<String, Object> attributes = Collections
			.synchronizedMap(new LinkedHashMap<String, Object>());
	private GeodatabaseFeatureTable table;
	private long id;

	/**
	 * Every attribute key must be a field of the table, and a non-null geometry must have the
	 * table's geometry type. A null map or geometry skips its check.
	 */
	void validate(Map<String, Object> attributes, Geometry geometry,
			GeodatabaseFeatureTable table) throws TableException {
		/* Verify that the attributes are valid. */
		if (attributes != null) {
			Set<String> set = attributes.keySet();
			Iterator<String> iter = set.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (table.getField(key) == null) {
					throw new TableException(key + " not found in schema."); //$NON-NLS-1$
				}
			}
		}

		if (geometry != null && geometry.getType() != table.getGeometryType()) {
			throw new TableException("Geometry type of "
					+ geometry.getType()
					+ " does not match table geometry type of "
					+ table.getGeometryType() + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	GeodatabaseFeature(long id, Map<String, Object> attributes,
			Geometry geometry, GeodatabaseFeatureTable table)
			throws TableException {
		this.id = id;

		// Keys that are not fields of the table are dropped here without error; the public
		// constructors then run validate() on the original map, so for them such keys throw.
		if (attributes != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			Set<String> set = attributes.keySet();
			Iterator<String> iter = set.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				Field field = table.getField(key);
				if (field != null) {
					map.put(key, attributes.get(key));
				}
				mergeAttributes(map);
			}
		} else {
			// A null attribute map leaves the feature with no attributes.
			mergeAttributes(attributes);
		}

		setGeometry(geometry);
		this.table = table;
	}

	/**
	 * Creates a new geodatabase feature.
	 * 
	 * @param attributes
	 *            the attributes of the feature.
	 * @param table
	 *            the table that owns the feature.
	 * @throws TableException
	 *             if an attribute is not found in the table schema.
	 */
	public GeodatabaseFeature(Map<String, Object> attributes,
			GeodatabaseFeatureTable table) throws TableException {
		// -1 marks a feature with no stored id yet. validate() can only run after this(...),
		// because that call must come first.
		this(-1, attributes, null, table);

		// The geometry field is null here, so only the attribute check applies.
		validate(attributes, geometry, table);
	}

	/**
	 * Creates a new geodatabase feature.
	 * 
	 * @param attributes
	 *            the attributes of the feature.
	 * @param geometry
	 *            the geometry of the feature.
	 * @param table
	 *            the table that owns the feature.
	 * @throws TableException
	 *             if an attribute is not found in the table schema or the
	 *             geometry type does not match the table geometry type.
	 */
	public GeodatabaseFeature(Map<String, Object> attributes,
			Geometry geometry, GeodatabaseFeatureTable table)
			throws TableException {
		this(-1, attributes, geometry, table);

		validate(attributes, geometry, table);
	}

	/**
	 * Returns a copy of the attributes map.
	 * 
	 * @return a map containing the attributes of the feature.
	 */
	@Override
	public Map<String, Object> getAttributes() {
		return attributes == null ? null : new LinkedHashMap<String, Object>(
				attributes);
	}

	/**
	 * Returns the attribute value for the given field.
	 * 
	 * @param field
	 *            the field for which the attribute value is needed. The field
	 *            should have been obtained from the getFields method of the
	 *            feature's feature table.
	 * @return the attribute value.
	 */
	public Object getAttributeValue(Field field) {
		return attributes.get(field.getName());
	}

	/**
	 * Returns the attribute value for the given field.
	 * 
	 * @param attributeName
	 *            the attribute name for the attribute.
	 * @return the attribute value.
	 */
	@Override
	public Object getAttributeValue(String attributeName) {
		return attributes.get(attributeName);
	}

	/**
	 * Returns the feature's geometry.
	 * 
	 * @return the geometry of the feature.
	 */
	@Override
	public Geometry getGeometry() {
		return geometry == null ? null : geometry;
	}

	/**
	 * Returns the feature object id
	 * 
	 * @return the feature object id.
	 */
	@Override
	public long getId() {
		return id;
	}

	/**
	 * Returns the spatial reference for the feature; always null here.
	 */
	@Override
	public SpatialReference getSpatialReference() {
		// Always null for this type.
		return null;
	}

	/**
	 * Returns the feature table that contains the geodatabase feature.
	 * 
	 * @return the feature table that contains the geodatabase feature.
	 */
	public FeatureTable getTable() {
		return table;
	}

	private void setGeometry(Geometry g) {
		geometry = g;
	}

	private void mergeAttributes(Map<String, Object> attributes) {
		if (attributes != null && attributes.size() > 0) {
			this.attributes.putAll(attributes);
		}
		/* A null or empty map means we should clear attributes. */
		else
			this.attributes.clear();
	}

	@Override
	public String toString() {
		return "GeodatabaseFeature [geometry=" + geometry + ", attributes="
				+ attributes + ", table=" + table + ", oid=" + id + "]";
	}

	@Override
	public Symbol getSymbol() {
		// Asked from the table on every call; nothing is cached.
		return table.getFeatureSymbol(this);
	}
}
