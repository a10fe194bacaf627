/*
 * Area unit that converts square meters by dividing by its base units.
 */
package com.esri.core.geometry;

/**
 * A unit of area.
 */
public class AreaUnit extends Unit {

	AreaUnit(int id, double squareMeters) {
		super(id, UnitType.AREA, squareMeters);
	}

	public double convertFromSquareMeters(double squareMeters) {
		// With base units 10000, 20000 square meters gives 2.
		return squareMeters / getBaseUnits();
	}
}
