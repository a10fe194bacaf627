/*
 * Lists the members of a portal group, split into admins and ordinary users. The constructor
 * builds the group's users URL. fetchUsers sends the input's parameters there, walks the JSON
 * response token by token, and returns a StringListPair built from the two lists. The parser is
 * closed in every case.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GroupUsersTask extends ServiceTask {

    private static final long serialVersionUID = 1L;

    public GroupUsersTask(PortalActionInput actionInput, String portalURL, String groupId, UserCredentials credentials) {
        this(actionInput, portalURL, groupId, credentials, null);
    }

    public GroupUsersTask(PortalActionInput actionInput, String portalURL, String groupId, UserCredentials credentials,
            TaskListener<StringListPair> listener) {
        // Example: portal URL P and group id abc give P/community/groups/abc/users.
        super(actionInput, portalURL + "/community/groups/" + groupId + "/users", credentials, listener);
    }

    public StringListPair fetchUsers() throws Exception {
        List<String> admins = new ArrayList<String>();
        List<String> users = new ArrayList<String>();

        JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL, getActionInput().generateRequestParams(),
                getServiceCredentials());
        try {
        // If the response does not start with an object, both lists stay empty and an empty pair
        // is returned rather than null.
        if (JsonUtils.isObjectStart(parser)) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                // Each loop step lands on a field name, and the following nextToken moves onto
                // that field's value.
                String name = parser.getCurrentName();
                // move to value
                parser.nextToken();
                if (name.equals("users")) {
                    // The users and admins arrays are read element by element as text. Any other
                    // field's value is skipped whole, so nested content cannot throw the loop off
                    // the field names.
                    while(parser.nextToken() != JsonToken.END_ARRAY) {
                        users.add(parser.getText());
                    }
                } else if (name.equals("admins")) {
                    while(parser.nextToken() != JsonToken.END_ARRAY) {
                        admins.add(parser.getText());
                    }
                } else {
                    parser.skipChildren();
                }

            }
        }
        } finally {
            parser.close();
        }

        // Admins are passed first and users second.
        return new StringListPair(admins, users);
    }

    @Override
    public Object execute() throws Exception {
        return fetchUsers();
    }

}
