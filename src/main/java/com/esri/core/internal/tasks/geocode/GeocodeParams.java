package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The input of a geocode or find request: the address fields (or the find
 * parameters) as the service names them, the result fields, the output spatial
 * reference and the extent to search in.
 */
public class GeocodeParams extends TaskParams {
	private static final long serialVersionUID = 1L;

	public Map<String, String> fields;

	public List<String> outFields;

	public SpatialReference inSR;

	public SpatialReference outSR;

	public Envelope searchExtent;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (fields != null) {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (field.getValue() != null)
					params.put(field.getKey(), field.getValue());
			}
		}
		if (outFields != null && !outFields.isEmpty())
			params.put("outFields", JsonUtils.join(outFields.toArray(), ","));
		if (outSR != null)
			params.put("outSR", outSR.toJson());
		if (searchExtent != null && !searchExtent.isEmpty())
			params.put("searchExtent", GeometryEngine.geometryToJson(inSR, searchExtent));
		return params;
	}
}
