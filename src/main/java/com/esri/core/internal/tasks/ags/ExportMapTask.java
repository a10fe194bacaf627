/*
 * Fetches an exported map as raw bytes by sending the MapExportParams request parameters to the
 * service's export endpoint, either synchronously through exportMap or through execute when run as
 * a task.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportMapTask extends ServiceTask<byte[]> {

	private static final long serialVersionUID = 1L;

    public ExportMapTask(MapExportParams params, String url, UserCredentials credentials,
            TaskListener<byte[]> listener) {
        super(params, url, credentials, listener);
		
	}

	public ExportMapTask(MapExportParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	/**
	 * Fetches <serviceURL>/export and returns the response body as bytes. The parameters come from
	 * MapExportParams.generateRequestParams.
	 */
	public byte[] exportMap() throws Exception {

        // The parameters are generated again on every call, so changes made to the params object
        // before a run are sent.
        return HttpRequestHandler2.requestBytes(serviceURL + "/export", actionInput.generateRequestParams(),
                getServiceCredentials(), null);
	}

	/**
	 * Returns byte[] rather than Object, so callers holding this class get the bytes without a
	 * cast.
	 */
	@Override
	public byte[] execute() throws Exception {

		return exportMap();
	}

}
