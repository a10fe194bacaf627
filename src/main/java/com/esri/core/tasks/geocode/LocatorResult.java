package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

/**
 * What every result of a locator holds: the location that was found and the
 * spatial reference it is in.
 */
public abstract class LocatorResult {

	protected Point location;

	protected SpatialReference spatialreference;

	/**
	 * Returns the location of the result.
	 * 
	 * @return the location of the result.
	 */
	public Point getLocation() {
		return location;
	}

	/**
	 * Returns the spatial reference of the location, or null when the locator
	 * did not name one.
	 * 
	 * @return the spatial reference of the location.
	 */
	public SpatialReference getSpatialReference() {
		return spatialreference;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result
				+ ((spatialreference == null) ? 0 : spatialreference.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LocatorResult other = (LocatorResult) obj;
		if (location == null ? other.location != null : !location.equals(other.location))
			return false;
		return spatialreference == null ? other.spatialreference == null
				: spatialreference.equals(other.spatialreference);
	}
}
