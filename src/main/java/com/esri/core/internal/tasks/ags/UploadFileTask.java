/*
 * Uploads the file named in an UploadInput to the service URL plus "/uploads/upload?f=json" as a
 * form part named "file" and parses the reply into a PublishResult. If the file does not exist, no
 * request is made and a new, unfilled PublishResult is returned. Nested finally blocks close the
 * parser first and then the file stream, each even when the inner step throws.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.FileInputStream;

import org.codehaus.jackson.JsonParser;

public class UploadFileTask extends ServiceTask {

	private static final long serialVersionUID = 1L;



	public UploadFileTask(UploadInput input, String url,
			UserCredentials credentials) {
		super(input, url, credentials);
	}

	public UploadFileTask(UploadInput input, String url,
			UserCredentials credentials, TaskListener<PublishResult> listener) {
		super(input, url, credentials, listener);
	}

	public PublishResult upload() throws Exception {

		UploadInput input = (UploadInput) getActionInput();
		
		// f=json goes in the query string because UploadInput supplies no parameter map.
		String url = getServiceURL() + "/uploads/upload?f=json";

		PublishResult result = null;
		
		File file = input.getFile();
		
		// A missing file does not raise an error; the caller gets a default PublishResult.
		if (file.exists()) {

			FileInputStream fileStream = new FileInputStream(file);
			try {
				JsonParser jsonparser = ServiceRequestHandler2.uploadStream(url, fileStream,
						"file", input.getFileName(), null, getServiceCredentials());

				try {
					result = PublishResult.parse(jsonparser);
				} finally {
					jsonparser.close();
				}
			} finally {
				fileStream.close();
			}

		} else {
			result = new PublishResult();
		}
		
		return result;
	}
	
	@Override
	public Object execute() throws Exception {
		return upload();
	}


	
}
