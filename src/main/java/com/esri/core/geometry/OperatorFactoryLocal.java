/*
 * One shared factory returns a new operator for each request. Any type not matched by an earlier
 * case, EXPORT_TO_ESRI_SHAPE included, falls to the default branch.
 */
package com.esri.core.geometry;

/**
 * Hands out the geometry operators, which keep no state.
 */
public class OperatorFactoryLocal {
	private static final OperatorFactoryLocal instance = new OperatorFactoryLocal();

	private OperatorFactoryLocal() {
	}

	public static OperatorFactoryLocal getInstance() {
		return instance;
	}

	/**
	 * A null type makes the switch throw.
	 */
	public Operator getOperator(Operator.Type type) {
		switch (type) {
		case IMPORT_MAP_GEOMETRY_FROM_JSON:
			return new OperatorImportFromJson();
		case EXPORT_TO_JSON:
			return new OperatorExportToJson();
		case IMPORT_FROM_ESRI_SHAPE:
			return new OperatorImportFromESRIShape();
		default:
			return new OperatorExportToESRIShape();
		}
	}
}
