package com.esri.core.table;

/**
 * Thrown when a feature table can't take a feature or an edit, for example an attribute that is
 * not in the table's schema.
 */
public class TableException extends Exception {

	private static final long serialVersionUID = 1L;

	public TableException(String message) {
		super(message);
	}
}
