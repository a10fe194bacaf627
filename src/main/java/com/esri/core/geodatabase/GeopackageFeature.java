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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Feature of a GeopackageFeatureTable. The public constructors create new features with id -1 and
 * check them against the table schema.
 */
public final class GeopackageFeature implements Feature {

  private Geometry geometry;

  /**
   * Synchronized and kept in insertion order. getAttributes hands out copies.
   */
  protected final Map<String, Object> mAttributes = Collections
      .synchronizedMap(new LinkedHashMap<String, Object>());

  private GeopackageFeatureTable table;

  private long id;

  void validate(Map<String, Object> attributes, Geometry geometry,
      GeopackageFeatureTable table) throws TableException {
    // Every attribute key must name a field of the table, and the first unknown key throws. Only
    // names are checked, not value types.
    if (attributes != null) {
      Set<String> keys = attributes.keySet();
      for (String key : keys) {
        Field attributeField = table.getField(key);
        if (attributeField == null) {
          throw new TableException(key + " not found in schema.");
        }
      }
    }

    // A null geometry passes; otherwise its type must equal the table's geometry type.
    if (geometry != null) {
      if (geometry.getType() != table.getGeometryType()) {
        throw new TableException("Geometry type of " + geometry.getType()
            + " does not match table geometry type of "
            + table.getGeometryType() + ".");
      }
    }
  }

  GeopackageFeature(long objectID, Map<String, Object> attributes,
      Geometry geometry, GeopackageFeatureTable table) throws TableException {
    this.id = objectID;
    if (attributes != null) {
      // Keys are copied with their case unchanged.
      Map<String, Object> lowerAttrs = new HashMap<String, Object>();
      Set<String> keys = attributes.keySet();
      for (String key : keys) {
        Object value = attributes.get(key);
        lowerAttrs.put(key, value);
        setAttributes(lowerAttrs);
      }
    } else {
      // Null attributes leave the map empty.
      setAttributes(attributes);
    }
    setGeometry(geometry);
    this.table = table;
  }

  /**
   * Constructs a new instance of GeopackageFeature without a geometry. This
   * feature represents a new feature to be added to the table.
   * 
   * @param attributes may be null.
   * @param table the table the feature belongs to.
   * @throws TableException If attribute or geometry do not match the table's
   *           schema.
   */
  public GeopackageFeature(Map<String, Object> attributes,
      GeopackageFeatureTable table) throws TableException {
    // Validation runs after the fields are set. If it fails, the constructor throws and no feature
    // is returned.
    this(-1, attributes, null, table);
    validate(attributes, geometry, table);
  }

  /**
   * Constructs a new instance of GeopackageFeature. This feature represents a
   * new feature to be added to the table.
   * 
   * @param attributes may be null.
   * @param geometry the location of the feature.
   * @param table the table the feature belongs to.
   * @throws TableException If attribute or geometry do not match the table's
   *           schema.
   */
  public GeopackageFeature(Map<String, Object> attributes, Geometry geometry,
      GeopackageFeatureTable table) throws TableException {
    this(-1, attributes, geometry, table);
    validate(attributes, geometry, table);
  }

  @Override
  public Map<String, Object> getAttributes() {
    // Returns a copy, so changes to it do not alter this feature.
    return mAttributes == null ? null : new LinkedHashMap<String, Object>(
        mAttributes);
  }

  public Object getAttributeValue(Field field) {
    // The lookup uses the exact field name, including case.
    return mAttributes.get(field.getName());
  }

  @Override
  public Object getAttributeValue(String attributeName) {
    return mAttributes.get(attributeName);
  }

  @Override
  public Geometry getGeometry() {
    return geometry == null ? null : geometry;
  }

  @Override
  public Symbol getSymbol() {
    return null;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public SpatialReference getSpatialReference() {
    return null;
  }

  public FeatureTable getTable() {
    return table;
  }

  private void setGeometry(Geometry geom) {
    geometry = geom;
  }

  private void setAttributes(Map<String, Object> attributes) {
    // A non-empty map is merged into the existing attributes, while a null or empty map clears
    // them.
    if (attributes != null && attributes.size() > 0) {
      mAttributes.putAll(attributes);
    } else {
      mAttributes.clear();
    }
  }

  @Override
  public String toString() {
    return "GeopackageFeature [geometry=" + geometry + ", attributes="
        + mAttributes + ", table=" + table + ", oid=" + id + "]";
  }
}
