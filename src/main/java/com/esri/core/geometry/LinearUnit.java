package com.esri.core.geometry;

/**
 * A unit of length.
 */
public class LinearUnit extends Unit {

	/**
	 * Well-known IDs of linear units.
	 */
	public interface Code {
		int METER = 9001;
	}

	LinearUnit(int id, double meters) {
		super(id, UnitType.LINEAR, meters);
	}

	public double convertToMeters(double value) {
		return value * getBaseUnits();
	}

	public double convertFromMeters(double meters) {
		return meters / getBaseUnits();
	}
}
