package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Names one result of a geoprocessing job to fetch: the job, the result's parameter name and
 * whether features come with their z values.
 */
public class GPGetJobResultParameters extends TaskParams {
	private static final long serialVersionUID = 1L;

	private final GPJobResource jobResource;
	private final String paramName;
	private final boolean returnZ;

	public GPGetJobResultParameters(GPJobResource jobResource, String paramName, boolean returnZ) {
		this.jobResource = jobResource;
		this.paramName = paramName;
		this.returnZ = returnZ;
	}

	public GPJobResource getJobResource() {
		return jobResource;
	}

	public String getParamName() {
		return paramName;
	}

	/**
	 * The result's path under the job, as the job lists it, or "results/" and its name.
	 */
	public String getParamUrl() {
		GPJobParameter[] outputs = jobResource.getOutputParameters();
		if (outputs != null) {
			for (GPJobParameter output : outputs) {
				if (paramName.equals(output.getParamName()) && output.getParamURL() != null) {
					return output.getParamURL();
				}
			}
		}
		return "results/" + paramName;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		params.put("returnZ", String.valueOf(returnZ));
		return params;
	}

	@Override
	public boolean validate() {
		return jobResource != null && jobResource.getJobID() != null && paramName != null;
	}
}
