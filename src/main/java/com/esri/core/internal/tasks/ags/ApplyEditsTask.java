/*
 * Sends an ApplyEditsInput as a POST to the service URL plus "/applyEdits" and reads the JSON
 * reply into three result arrays. The reply is walked one top-level key at a time. addResults,
 * deleteResults and updateResults each fill a fixed slot, and all other keys are skipped. The
 * parser is closed in a finally block whether parsing finishes or throws. execute simply runs
 * applyEdits.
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

public class ApplyEditsTask extends ServiceTask<FeatureEditResult[][]> {

	private static final long serialVersionUID = 1L;

    public ApplyEditsTask(ApplyEditsInput input, String url, UserCredentials credentials,
            TaskListener<FeatureEditResult[][]> listener) {
        super(input, url, credentials, listener);
	}

	public ApplyEditsTask(ApplyEditsInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}
	
	public FeatureEditResult[][] applyEdits() throws Exception {

        // Parameters are generated here at send time, so later changes to the input object do not
        // affect a request already sent.
        JsonParser jparser = ServiceRequestHandler2.sendPostRequest(serviceURL + "/applyEdits", actionInput.generateRequestParams(), false,
                getServiceCredentials());		
		
        // Slot 0 holds add results, slot 1 delete results and slot 2 update results. A slot whose
        // key is absent from the reply, or whose value is not an array, stays null.
        FeatureEditResult[][] results = new FeatureEditResult[3][];
		// One list is shared by all three keys. It is cleared before each key, and toArray copies
		// it, so an earlier slot is not changed when the list is refilled.
		ArrayList<FeatureEditResult> arrayList = new ArrayList<>();
	
		try {
		if (JsonUtils.isObjectStart(jparser)) {
			
			while (jparser.nextToken() != JsonToken.END_OBJECT) {
				
				// The parser sits on a field name here. The next call moves it to that field's
				// value, which is what the checks below inspect.
				String fieldName = jparser.getCurrentName();
				jparser.nextToken();
				
				if ("addResults".equals(fieldName)) {
					if (jparser.getCurrentToken() == JsonToken.START_ARRAY) {
						arrayList.clear();
						// Each loop step expects FeatureEditResult.fromJson to consume exactly one
						// array element, so the next token is either another element or END_ARRAY.
						while (jparser.nextToken() != JsonToken.END_ARRAY) {
							FeatureEditResult element = FeatureEditResult
									.fromJson(jparser);
							arrayList.add(element);
						}
						results[0] = arrayList.toArray(new FeatureEditResult[0]);
					}
				} else if ("deleteResults".equals(fieldName)) {
					if (jparser.getCurrentToken() == JsonToken.START_ARRAY) {
						arrayList.clear();
						while (jparser.nextToken() != JsonToken.END_ARRAY) {
							FeatureEditResult element = FeatureEditResult
									.fromJson(jparser);
							arrayList.add(element);
						}
						results[1] = arrayList.toArray(new FeatureEditResult[0]);
					}
				} else if ("updateResults".equals(fieldName)) {
					if (jparser.getCurrentToken() == JsonToken.START_ARRAY) {
						arrayList.clear();
						while (jparser.nextToken() != JsonToken.END_ARRAY) {
							FeatureEditResult element = FeatureEditResult
									.fromJson(jparser);
							arrayList.add(element);
						}
						results[2] = arrayList.toArray(new FeatureEditResult[0]);
					}
				} else {
					// Unknown keys are skipped. For object or array values, skipChildren jumps
					// past the whole nested structure, while for scalar values it leaves the
					// parser where it is.
					jparser.skipChildren();
				}
			}
		} else {
			// A reply that does not start with a JSON object is rejected here. The finally block
			// still closes the parser.
			throw new EsriServiceException(
                    "Unable to parse the editing result response.");
		}
		
		} finally {
			jparser.close();
		}

		return results;
	}
	
	@Override
	public Object execute() throws Exception {
		return applyEdits();
	}
	
}
