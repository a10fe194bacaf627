package com.esri.core.geometry;

/**
 * Thrown when the geometry engine or a geometry codec can't do what it is
 * asked.
 */
public class GeometryException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GeometryException(String message) {
		super(message);
	}
}
