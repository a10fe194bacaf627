/*
 * Uploads new content for one attachment as a multipart POST to the service URL plus
 * "/<objectId>/updateAttachment". The form fields are attachmentId and an optional gdbVersion, and
 * the content goes in a part named "attachment". The reply's updateAttachmentResult is parsed into
 * one FeatureEditResult, and the parser is closed in a finally block.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.FilePart;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.io.FileInputStream;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The raw ServiceTask type lets execute return the single FeatureEditResult from updateAttachment.
 */
public class UpdateAttachmentTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

    public UpdateAttachmentTask(UpdateAttachmentInput input, String url, UserCredentials credentials,
            TaskListener<FeatureEditResult> listener) {
        super(input, url, credentials, listener);
	}

	public UpdateAttachmentTask(UpdateAttachmentInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}
	
	public FeatureEditResult updateAttachment() throws Exception {

		UpdateAttachmentInput input = (UpdateAttachmentInput) actionInput;
		
		StringBuilder url = new StringBuilder(serviceURL);
		url.append('/');
		// The object ID, not the attachment ID, forms the path segment. The attachment ID travels
		// as a form field.
		url.append(input.getObjectId());
		url.append("/updateAttachment");

		// the attachment id goes in as a number, not as text
		HashMap params = new HashMap();
		params.put("attachmentId", input.getAttachmentId());
		
		if (input.getGdbVersion() != null) {
			params.put("gdbVersion", input.getGdbVersion());
		}

		FilePart multipart = null;
		
		// When a file is present, it is used and any stream is ignored. A file part carries no
		// content type.
		if (input.getFile() != null) {

			multipart = new FilePart(new FileInputStream(input.getFile()), input.getFileName(), "attachment", null, params);
		} else {
			multipart = new FilePart(input.getInputStream(), input.getFileName(), "attachment", input.getContentType(), params);			
		}
		
		JsonParser jparser = ServiceRequestHandler2.postMultipart(url.toString(), multipart, 1, getServiceCredentials());
			
		FeatureEditResult editResult = null;
		
		try {
		if (JsonUtils.isObjectStart(jparser)) {
			
			while (jparser.nextToken() != JsonToken.END_OBJECT) {
				
				String fieldName = jparser.getCurrentName();
				jparser.nextToken();
				
				// Any other key is skipped. If this key never appears, the method returns null.
				if ("updateAttachmentResult".equals(fieldName)) {

					editResult = FeatureEditResult.fromJson(jparser);
					
				} else {
					jparser.skipChildren();
				}
				
			}
		
		} else {
            // A reply that does not start with a JSON object raises this exception once the parser
            // is closed.
            throw new EsriServiceException("Unable to parse the Update Attachement result response.");
		}
		
		} finally {
			jparser.close();
		}
				
		return editResult;

	}
	
	@Override
	public Object execute() throws Exception {
		return updateAttachment();
	}
	
}
