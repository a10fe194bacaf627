package com.esri.core.internal.tasks.features;

import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A feature result held in memory: features, or the attribute maps of a statistics query. Each
 * call of iterator() walks the rows from the start.
 */
public class FeatureResultImpl extends FeatureResult {

	private final List<Object> rows;

	public FeatureResultImpl(List<?> rows, List<Field> fields, boolean exceededTransferLimit) {
		this(rows, fields, exceededTransferLimit, null, null);
	}

	public FeatureResultImpl(List<?> rows, List<Field> fields, boolean exceededTransferLimit, String displayFieldName,
			String objectIdFieldName) {
		this.rows = new ArrayList<Object>(rows);
		setFields(fields);
		setExceededTransferLimit(exceededTransferLimit);
		setDisplayFieldName(displayFieldName);
		setObjectIdFieldName(objectIdFieldName);
	}

	@Override
	public Iterator<Object> iterator() {
		return rows.iterator();
	}

	@Override
	public long featureCount() {
		return rows.size();
	}
}
