package com.esri.core.geometry;

/**
 * The base of the geometry operators that {@link OperatorFactoryLocal} hands
 * out.
 */
public abstract class Operator {

	public enum Type {
		IMPORT_MAP_GEOMETRY_FROM_JSON, EXPORT_TO_JSON, IMPORT_FROM_ESRI_SHAPE, EXPORT_TO_ESRI_SHAPE
	}
}
