/*
 * POSTs the AttachmentInput parameters to the service URL plus "/<attachmentId>/deleteAttachments"
 * and returns each entry of the reply's deleteAttachmentResults array as a FeatureEditResult.
 * Other top-level keys are skipped. The parser is closed in a finally block, and a reply that is
 * not a JSON object raises EsriServiceException.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class DeleteAttachmentsTask extends ServiceTask<FeatureEditResult[]> {

	private static final long serialVersionUID = 1L;

    public DeleteAttachmentsTask(AttachmentInput input, String url, UserCredentials credentials,
            TaskListener<FeatureEditResult[]> listener) {
        super(input, url, credentials, listener);
	}
	
    public DeleteAttachmentsTask(AttachmentInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}
	
	public FeatureEditResult[] deleteAttachments() throws Exception {
        // Both constructors take an AttachmentInput, so this cast matches what the task was built
        // with.
        AttachmentInput input = (AttachmentInput) actionInput;
        StringBuilder url = new StringBuilder(serviceURL);
        url.append('/');
        url.append(input.getAttachmentId());
        url.append("/deleteAttachments");

        JsonParser jparser = ServiceRequestHandler2.sendPostRequest(url.toString(), input.generateRequestParams(), false, getServiceCredentials());		
				
		ArrayList<FeatureEditResult> results = new ArrayList<>();
		
		try {
		if (JsonUtils.isObjectStart(jparser)) {
			
			while (jparser.nextToken() != JsonToken.END_OBJECT) {
				
				String fieldName = jparser.getCurrentName();
				jparser.nextToken();
				
				if ("deleteAttachmentResults".equals(fieldName)) {
					if (jparser.getCurrentToken() == JsonToken.START_ARRAY) {
						// Clearing first means that if the key appears more than once, the last
						// array wins.
						results.clear();
						while (jparser.nextToken() != JsonToken.END_ARRAY) {
							FeatureEditResult element = FeatureEditResult
									.fromJson(jparser);
							results.add(element);
						}
					}
				} else {
					jparser.skipChildren();
				}
			}
		} else {
			throw new EsriServiceException(
                    "Unable to parse the result response.");
		}
				
		} finally {
			jparser.close();
		}

        // Returns an empty array, not null, when the key is missing or its value is not an array.
        return results.toArray(new FeatureEditResult[0]);

	}
	
	@Override
	public Object execute() throws Exception {
		return deleteAttachments();
	}
	
}
