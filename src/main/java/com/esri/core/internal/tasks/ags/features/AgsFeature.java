package com.esri.core.internal.tasks.ags.features;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.util.Map;

/**
 * A feature as a map or feature service returns it: its object id, geometry and attributes.
 */
public class AgsFeature implements Feature, Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final Geometry geometry;
	private final SpatialReference spatialReference;
	private final Map<String, Object> attributes;

	/**
	 * The feature that a service's graphic stands for, its geometry in the given spatial reference;
	 * its id is the value of the object id field, or -1 when the graphic has none.
	 */
	public AgsFeature(Graphic graphic, String objectIdField, SpatialReference spatialReference) {
		Object oid = objectIdField == null ? null : graphic.getAttributeValue(objectIdField);
		this.id = oid instanceof Number ? ((Number) oid).longValue() : -1;
		this.geometry = graphic.getGeometry();
		this.spatialReference = spatialReference;
		this.attributes = graphic.getAttributes();
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	@Override
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	@Override
	public Symbol getSymbol() {
		return null;
	}

	@Override
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	@Override
	public Object getAttributeValue(String attributeName) {
		return attributes.get(attributeName);
	}

	@Override
	public String toString() {
		return "AgsFeature [id=" + id + ", attributes=" + attributes + "]";
	}
}
