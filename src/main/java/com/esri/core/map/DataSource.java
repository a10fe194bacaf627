package com.esri.core.map;

/**
 * The data that a dynamic layer draws when it is not one of the map's own layers, such as a
 * join of two tables. Each kind writes its own JSON with its type first.
 */
public abstract class DataSource {

	/** The kinds of data source; the names are the service's "type" values. */
	public enum DataSourceType {
		table, queryTable, raster, joinTable
	}

	private DataSourceType type;

	public DataSourceType getType() {
		return type;
	}

	void setType(DataSourceType type) {
		this.type = type;
	}

	public abstract String toJson() throws Exception;

	@Override
	public String toString() {
		return "type=" + type;
	}
}
