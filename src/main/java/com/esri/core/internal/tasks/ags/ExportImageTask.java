/*
 * Requests the service URL plus "/exportImage" with the parameters from an ExportImageInput and
 * returns the response body as a byte array. Because that input always sets f=image, the body is
 * the image itself rather than JSON. execute simply runs exportImage.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportImageTask extends ServiceTask<byte[]> {

	private static final long serialVersionUID = 1L;

    public ExportImageTask(ExportImageInput input, String url, UserCredentials credentials,
            TaskListener<byte[]> listener) {
        super(input, url, credentials, listener);
		
	}

	public ExportImageTask(ExportImageInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}


	public byte[] exportImage() throws Exception {
		
        // The parameters are generated when this call is made, so the input's current state
        // decides the request.
        return HttpRequestHandler2.requestBytes(serviceURL + "/exportImage", actionInput.generateRequestParams(),
                getServiceCredentials());
	}

	@Override
	public Object execute() throws Exception {

		return exportImage();
	}

}
