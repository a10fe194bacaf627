/*
 * Fetches a list of portal items from the given URL with the input's parameters. fetchItems walks
 * the JSON response, turns each element of the items array into a PortalItem linked to the input's
 * portal, and skips every other field. It returns an empty list when the object has no items
 * field, and null when the response does not start with an object.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalItemsTask extends ServiceTask {
    private static final long serialVersionUID = 1L;

    public PortalItemsTask(PortalActionInput actionInput, String serviceURL, UserCredentials credentials) {
        super(actionInput, serviceURL, credentials);
    }

    public PortalItemsTask(PortalActionInput actionInput, String serviceURL, UserCredentials credentials,
            TaskListener<List<PortalItem>> listener) {
        super(actionInput, serviceURL, credentials, listener);
    }

    public List<PortalItem> fetchItems() throws Exception {
        List<PortalItem> items = new ArrayList<PortalItem>();
        JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL, getActionInput().generateRequestParams(),
                getServiceCredentials());
        try {
        // The two outcomes differ: a non-object response yields null, while an object without
        // items yields an empty list, so callers must check for null.
        if (JsonUtils.isObjectStart(parser)) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                // Each iteration stands on a field name, and the following nextToken moves onto
                // its value.
                String name = parser.getCurrentName();
                // move to value
                parser.nextToken();
                if (name.equals("items")) {
                    // Each nextToken lands on the start of an item. The loop relies on
                    // PortalItem.fromJson leaving the parser on that item's last token, so the
                    // next call reaches the following element or the array end.
                    while(parser.nextToken() != JsonToken.END_ARRAY) {
                        PortalItem item = PortalItem.fromJson(parser, ((PortalActionInput)getActionInput()).portal);
                        items.add(item);
                    }
                } else {
                    // Other fields, including nested objects and arrays, are skipped whole so the
                    // loop stays on field names.
                    parser.skipChildren();
                }
            }
        } else {
            items = null;
        }
        } finally {
            if (parser != null) {
                parser.close();
            }
        }

        return items;
    }

    @Override
    public Object execute() throws Exception {
        return fetchItems();
    }

}
