/*
 * Requests the service URL plus "/<attachmentId>/attachments" with the AttachmentInput parameters
 * through sendRequest, not the POST call the other tasks use. It returns the reply's
 * attachmentInfos entries as AttachmentInfo objects. Other top-level keys are skipped, and the
 * parser is closed in a finally block.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class QueryAttachmentsTask extends ServiceTask<AttachmentInfo[]> {

	private static final long serialVersionUID = 1L;

    public QueryAttachmentsTask(AttachmentInput input, String url, UserCredentials credentials,
            TaskListener<AttachmentInfo[]> listener) {
        super(input, url, credentials, listener);
	}
	
    public QueryAttachmentsTask(AttachmentInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}
	
	public AttachmentInfo[] queryAttachments() throws Exception {
        StringBuilder url = new StringBuilder(serviceURL);
        url.append('/');
        url.append(((AttachmentInput) actionInput).getAttachmentId());
        url.append("/attachments");

        JsonParser jparser = ServiceRequestHandler2.sendRequest(url.toString(), actionInput.generateRequestParams(),
                getServiceCredentials());		

		ArrayList<AttachmentInfo> results = new ArrayList<>();
		
		try {
		if (JsonUtils.isObjectStart(jparser)) {
			
			while (jparser.nextToken() != JsonToken.END_OBJECT) {
				
				String fieldName = jparser.getCurrentName();
				jparser.nextToken();
				
				// Only this key is read. If it is missing or not an array, the method returns an
				// empty array.
				if ("attachmentInfos".equals(fieldName)) {
					if (jparser.getCurrentToken() == JsonToken.START_ARRAY) {
						results.clear();
						// Each step expects AttachmentInfo.fromJson to consume one array element.
						while (jparser.nextToken() != JsonToken.END_ARRAY) {
							AttachmentInfo element = AttachmentInfo
									.fromJson(jparser);
							results.add(element);
						}
					}
				} else {
					jparser.skipChildren();
				}
			}
		} else {
			// A reply that does not start with a JSON object raises this exception after the
			// parser is closed.
			throw new EsriServiceException(
                    "Unable to parse the result response.");
		}
				
		} finally {
			jparser.close();
		}

        return results.toArray(new AttachmentInfo[0]);
	}
	
	@Override
	public Object execute() throws Exception {
		return queryAttachments();
	}
	
}
