/*
 * Requests the service URL plus "/<attachmentId>/attachments" with the AttachmentInput parameters
 * and returns the response body as an InputStream. Nothing in this class reads or closes that
 * stream. execute simply runs downloadAttachment.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

public class DownloadAttachmentTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

    public DownloadAttachmentTask(AttachmentInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	public InputStream downloadAttachment() throws Exception {

        StringBuilder url = new StringBuilder(serviceURL);
        url.append('/');
        url.append(((AttachmentInput) actionInput).getAttachmentId());
        url.append("/attachments");

        // Unlike the query task, which parses the JSON reply from the same path, this passes the
        // raw response stream back without reading it.
        return HttpRequestHandler2.requestStream(url.toString(), actionInput.generateRequestParams(), getServiceCredentials());
	}

	@Override
	public Object execute() throws Exception {
		return downloadAttachment();
	}

}
