package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.tasks.TaskParams;

import java.util.Map;

/**
 * Request parameters already in the form the service takes them, such as
 * those of a suggest request.
 */
public class InternalParameters extends TaskParams {
	private static final long serialVersionUID = 1L;

	public Map<String, String> params;

	@Override
	public Map<String, String> generateRequestParams() {
		return params;
	}
}
