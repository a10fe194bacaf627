package com.esri.core.geometry;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * What a serialized SpatialReference is written as: its ID, or its text when
 * it has no ID. Read back, it becomes the spatial reference again.
 */
final class SpatialReferenceSerializer implements Serializable {
	private static final long serialVersionUID = 1L;

	private int wkid = -1;
	private String wkt;

	void setSpatialReferenceByValue(SpatialReference spatialReference) {
		wkid = spatialReference.getID();
		if (wkid <= 0)
			wkt = spatialReference.getText();
	}

	Object readResolve() throws ObjectStreamException {
		if (wkid > 0)
			return SpatialReference.create(wkid);
		if (wkt != null)
			return SpatialReference.create(wkt);
		return SpatialReference.createLocal();
	}
}
