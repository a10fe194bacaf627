/*
 * Exports a map image as raw bytes. It overrides ExportMapTask's exportMap so that the response
 * body is fetched through HttpRequestHandler2, using the parameters built by the MapExportParams
 * input.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportImageTask2 extends ExportMapTask {

	private static final long serialVersionUID = 1L;

	public ExportImageTask2(MapExportParams actionInput, String serviceURL,
			UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	}

	public ExportImageTask2(MapExportParams actionInput, String serviceURL,
			UserCredentials credentials, TaskListener<byte[]> listener) {
		super(actionInput, serviceURL, credentials, listener);
	}

	@Override
	public byte[] exportMap() throws Exception {
		return HttpRequestHandler2.requestBytes(getServiceURL(),
				actionInput.generateRequestParams(), getServiceCredentials(),
				null);
	}

	/**
	 * Delegates to exportMap and narrows the return type to byte[], so callers get the image bytes
	 * without a cast.
	 */
	@Override
	public byte[] execute() throws Exception {
		return exportMap();
	}

}
