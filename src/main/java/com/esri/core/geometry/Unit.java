package com.esri.core.geometry;

/**
 * A unit of measure, known by its well-known ID, with its size in the base
 * unit of its type: meters, radians or square meters.
 */
public class Unit {

	public enum UnitType {
		LINEAR, ANGULAR, AREA
	}

	/**
	 * The units that the network-analysis services name in their parameters.
	 */
	public enum EsriUnit {
		FEET("esriFeet"), METERS("esriMeters"), KILOMETERS("esriKilometers"), MILES("esriMiles"),
		NAUTICAL_MILES("esriNauticalMiles"), DECIMAL_DEGREES("esriDecimalDegrees");

		private final String value;

		EsriUnit(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private final int id;
	private final UnitType unitType;
	private final double baseUnits;

	Unit(int id, UnitType unitType, double baseUnits) {
		this.id = id;
		this.unitType = unitType;
		this.baseUnits = baseUnits;
	}

	/**
	 * Creates the unit of the given well-known ID (the EPSG unit codes).
	 *
	 * @throws IllegalArgumentException
	 *             for an ID that is not known.
	 */
	public static Unit create(int id) {
		switch (id) {
		case LinearUnit.Code.METER:
			return new LinearUnit(id, 1);
		case 9002: // international foot
			return new LinearUnit(id, 0.3048);
		case 9003: // US survey foot
			return new LinearUnit(id, 1200.0 / 3937.0);
		case 9030: // nautical mile
			return new LinearUnit(id, 1852);
		case 9036: // kilometer
			return new LinearUnit(id, 1000);
		case 9093: // statute mile
			return new LinearUnit(id, 1609.344);
		case 9101: // radian
			return new Unit(id, UnitType.ANGULAR, 1);
		case 9102: // degree
			return new Unit(id, UnitType.ANGULAR, Math.PI / 180);
		default:
			throw new IllegalArgumentException("Unknown unit ID " + id);
		}
	}

	public int getID() {
		return id;
	}

	public UnitType getUnitType() {
		return unitType;
	}

	double getBaseUnits() {
		return baseUnits;
	}

	/**
	 * Converts a value between two units of the same type.
	 *
	 * @throws IllegalArgumentException
	 *             when the units are of different types.
	 */
	public static double convertUnits(double value, Unit from, Unit to) {
		if (from.unitType != to.unitType)
			throw new IllegalArgumentException("Can't convert " + from.unitType + " to " + to.unitType + " units.");
		return value * from.baseUnits / to.baseUnits;
	}

	/**
	 * Converts the first count values into result, which may be the input
	 * array.
	 */
	public static void convertUnits(double[] values, int count, Unit from, Unit to, double[] result) {
		for (int i = 0; i < count; i++)
			result[i] = convertUnits(values[i], from, to);
	}

	@Override
	public String toString() {
		return "Unit [id=" + id + ", type=" + unitType + "]";
	}
}
