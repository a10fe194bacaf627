package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The input of a batch geocode request: one map of address fields per address,
 * sent as records numbered from 1 in their order, and the output spatial
 * reference.
 */
public class BatchGeocodeParams extends TaskParams {
	private static final long serialVersionUID = 1L;

	public List<Map<String, String>> addresses;

	public SpatialReference outSR;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		List<Object> records = new ArrayList<Object>();
		for (int i = 0; i < addresses.size(); i++) {
			Map<String, Object> attributes = new LinkedHashMap<String, Object>();
			attributes.put("OBJECTID", i + 1);
			attributes.putAll(addresses.get(i));
			records.add(Collections.singletonMap("attributes", attributes));
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("addresses", JsonUtils.toJson(Collections.singletonMap("records", records)));
		if (outSR != null)
			params.put("outSR", outSR.toJson());
		return params;
	}
}
