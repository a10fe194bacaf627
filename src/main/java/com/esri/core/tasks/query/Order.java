package com.esri.core.tasks.query;

/**
 * The sort order of a field in a query's order-by list. toString gives the SQL keyword.
 */
public enum Order {
	ASC("ASC"), DESC("DESC");

	private final String value;

	Order(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
