package com.esri.core.map;

import java.util.Iterator;
import java.util.List;

/**
 * This class is a result or response from a query on the server. It contains an
 * array of Graphic objects or attribute information. The Graphic objects
 * represent geometries with symbology and attribute information. The attribute
 * information contains information about the features only.
 */
public abstract class FeatureResult implements Iterable<Object> {

	/**
	 * Creates a result over the given rows.
	 * 
	 * @param rows
	 *            iterator over the result rows.
	 */
	public FeatureResult(Iterator<Object> rows) {
		// The iterator is stored as given and becomes the only source of rows.
		this.rows = rows;
	}

	private Iterator<Object> rows;
	private String displayFieldName;
	private String objectIdFieldName;
	private List<Field> fields;
	private boolean exceededTransferLimit;

	/**
	 * The count is defined by each subclass and need not match what the rows iterator yields.
	 */
	public abstract long featureCount();
	/**
	 * Leaves rows null, so iterator() returns null for instances built this way.
	 */
	public FeatureResult(){
		
	}
	/**
	 * Gets the list of fields.
	 */
	public List<Field> getFields() {
		return fields;
	}

	protected void setFields(List<Field> fields) {
		this.fields = fields;
	}

	@Override
	public Iterator<Object> iterator() {
		// Returns the same iterator instance on every call, so the rows can be walked only once
		// across all callers.
		return rows;
	}

	/**
	 * Returns the name of the displayed field.
	 */
	public String getDisplayFieldName() {
		return displayFieldName;
	}

	protected void setDisplayFieldName(String displayFieldName) {
		this.displayFieldName = displayFieldName;
	}

	/**
	 * Returns the name of the Object ID field.
	 */
	public String getObjectIdFieldName() {
		return objectIdFieldName;
	}

	protected void setObjectIdFieldName(String objectIdFieldName) {
		this.objectIdFieldName = objectIdFieldName;
	}

	/**
	 * Indicates whether the resource is limiting the number of records that
	 * may be returned in a query.
	 */
	public boolean isExceededTransferLimit() {
		return exceededTransferLimit;
	}

	protected void setExceededTransferLimit(boolean exceededTransferLimit) {
		this.exceededTransferLimit = exceededTransferLimit;
	}
}
