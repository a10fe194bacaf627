package host;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the location-trigger API, which can't be had here: a small working replacement
 * that keeps each device's tags and answers from what it holds. Requests carry the device's
 * access token as "Authorization: Bearer ..."; an unknown or expired token gets the API's
 * invalid-header error with code 498 in a 200 reply.
 */
public final class TriggerApi {

    private static final Map<String, Set<String>> TAGS = new HashMap<>();

    private TriggerApi() {
    }

    public static void install() throws Exception {
        DevicePortal.install();
        LocalServer.route("/device/update", (request, exchange) -> {
            DevicePortal.Device device = authorized(request);
            if (device == null) {
                LocalServer.sendJson(exchange, 200, INVALID_TOKEN);
                return;
            }
            JSONObject body = new JSONObject(request.bodyText());
            Set<String> tags = tags(device.id);
            synchronized (tags) {
                if (body.has("setTags")) {
                    tags.clear();
                    tags.add("device:" + device.id);
                }
                for (String key : new String[] {"setTags", "addTags"}) {
                    JSONArray add = body.optJSONArray(key);
                    for (int i = 0; add != null && i < add.length(); i++) {
                        tags.add(add.getString(i));
                    }
                }
                JSONArray remove = body.optJSONArray("removeTags");
                for (int i = 0; remove != null && i < remove.length(); i++) {
                    tags.remove(remove.getString(i));
                }
                LocalServer.sendJson(exchange, 200, new JSONObject().put("deviceId", device.id)
                        .put("tags", new JSONArray(tags)).toString());
            }
        });
    }

    /** The tags the server holds for a device; each device has its own device:{id} tag. */
    public static Set<String> tags(String deviceId) {
        synchronized (TAGS) {
            return TAGS.computeIfAbsent(deviceId, id -> new LinkedHashSet<>(Set.of("device:" + id)));
        }
    }

    static DevicePortal.Device authorized(LocalServer.Request request) {
        String authorization = request.header("Authorization");
        return authorization == null || !authorization.startsWith("Bearer ") ? null
                : DevicePortal.deviceFor(authorization.substring(7));
    }

    static final String INVALID_TOKEN;

    static {
        try {
            JSONObject invalid = new JSONObject().put("type", "invalid").put("message", "Invalid token.");
            INVALID_TOKEN = new JSONObject().put("error", new JSONObject().put("type", "invalidHeader")
                    .put("code", 498).put("message", "Invalid token.")
                    .put("headers", new JSONObject().put("Authorization", new JSONArray().put(invalid))))
                    .toString();
        } catch (JSONException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
