package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParser;

/**
 * Queries a map or feature service layer (".../query") and reads the reply as a feature set: the
 * features, or only their object ids when the input asks for ids only.
 */
public class QueryTask extends ServiceTask<FeatureSet> {

	private static final long serialVersionUID = 1L;

	public QueryTask(LayerQueryInput input, String url, UserCredentials credentials, TaskListener<FeatureSet> listener) {
		super(input, url, credentials, listener);
	}

	public QueryTask(LayerQueryInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	@Override
	public FeatureSet execute() throws Exception {
		LayerQueryInput input = (LayerQueryInput) actionInput;
		JsonParser parser = ServiceRequestHandler2.sendRequest(
				serviceURL + (input.isDynamicLayer() ? "/dynamicLayer" : "") + "/query", input.generateRequestParams(),
				getServiceCredentials());
		try {
			return FeatureSet.fromJson(parser, !input.isReturnGeometry(), -1);
		} finally {
			parser.close();
		}
	}
}
