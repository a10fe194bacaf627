package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.features.AgsFeature;
import com.esri.core.internal.tasks.features.FeatureResultImpl;
import com.esri.core.internal.tasks.features.FeatureResultParser;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs a layer query and gives its features as a feature result. An ids-only query gives one
 * feature per id, with the object id as its only attribute.
 */
public class QueryExecutor {

	private final QueryTask task;

	public QueryExecutor(LayerQueryInput input, String url, UserCredentials credentials) {
		task = new QueryTask(input, url, credentials);
	}

	public FeatureResult execute() throws Exception {
		FeatureSet set = task.execute();
		Graphic[] graphics = set.getGraphics();
		if (set.getObjectIds() != null) {
			graphics = new Graphic[set.getObjectIds().length];
			for (int i = 0; i < graphics.length; i++)
				graphics[i] = new Graphic(null, null,
						Collections.<String, Object> singletonMap(set.getObjectIdFieldName(), set.getObjectIds()[i]));
		}
		return toResult(graphics, set.getSpatialReference(), set.getFields(), set.getObjectIdFieldName(), set.getDisplayFieldName(),
				set.isExceededTransferLimit());
	}

	/**
	 * The graphics as features whose ids are the object id field's values, with the attribute
	 * values converted to their fields' types and their geometries in the given spatial reference.
	 */
	static FeatureResult toResult(Graphic[] graphics, SpatialReference sr, List<Field> fields, String objectIdField, String displayField,
			boolean exceededTransferLimit) {
		String oidField = objectIdField;
		if (oidField == null && fields != null) {
			for (Field field : fields)
				if (field.getFieldType() == Field.esriFieldTypeOID)
					oidField = field.getName();
		}
		ArrayList<AgsFeature> features = new ArrayList<AgsFeature>();
		for (Graphic graphic : graphics)
			features.add(new AgsFeature(graphic, oidField, sr));
		FeatureResultParser.convertAttributeTypes(features, fields);
		return new FeatureResultImpl(features, fields, exceededTransferLimit, displayField, oidField);
	}
}
