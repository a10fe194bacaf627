/*
 * Keeps registered devices in one static in-memory map shared by all requests, so they last only
 * as long as the process. Tokens are predictable strings built from one counter. An access token
 * lapses only when expireToken clears it, never with time, whatever expires_in says, and the
 * refresh token still works after that.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the portal's device sign-in, which can't be had here: it registers devices,
 * hands out access and refresh tokens and refreshes them, and takes device updates (the push
 * token). The routes are the ones the device clients post to, below /sharing/oauth2/.
 */
public final class DevicePortal {

    /** A registered device. */
    public static final class Device {
        public final String id;
        public final String clientId;
        public String accessToken;
        public String refreshToken;
        public String pushToken;

        Device(String id, String clientId) {
            this.id = id;
            this.clientId = clientId;
        }
    }

    /** Seconds an access token lives; the expires_in of each token reply. */
    public static int expiresIn = 1800;

    private static final Map<String, Device> DEVICES = new HashMap<>();
    private static int count;

    private DevicePortal() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        LocalServer.route("/sharing/oauth2/registerDevice", DevicePortal::registerDevice);
        LocalServer.route("/sharing/oauth2/token", DevicePortal::token);
        // apps/{clientId}/devices/{deviceId}/update
        LocalServer.route("/sharing/oauth2/apps/", (request, exchange) -> {
            String[] parts = request.path.split("/");
            Device device = deviceFor(request.params.get("token"));
            if (parts.length != 8 || !"update".equals(parts[7]) || device == null
                    || !device.id.equals(parts[6]) || !device.clientId.equals(parts[4])) {
                LocalServer.sendJson(exchange, 200, error(498, "Invalid token."));
                return;
            }
            device.pushToken = request.params.get("gcmRegistrationId");
            LocalServer.sendJson(exchange, 200, json("device", new JSONObject().put("deviceId", device.id)
                    .put("gcmRegistrationId", device.pushToken), null, null));
        });
    }

    static void registerDevice(LocalServer.Request request, HttpExchange exchange) throws Exception {
        String clientId = request.params.get("client_id");
        if (clientId == null || clientId.isEmpty()) {
            LocalServer.sendJson(exchange, 200, error(400, "Invalid client_id"));
            return;
        }
        Device device;
        synchronized (DEVICES) {
            device = new Device("device" + ++count, clientId);
            DEVICES.put(device.id, device);
            newTokens(device);
        }
        LocalServer.sendJson(exchange, 200, json("device", new JSONObject().put("deviceId", device.id)
                .put("client_id", clientId), "deviceToken", tokens(device)));
    }

    /** A device's refresh: new tokens for the device that holds the refresh token. */
    static void token(LocalServer.Request request, HttpExchange exchange) throws Exception {
        Device device = null;
        synchronized (DEVICES) {
            for (Device d : DEVICES.values()) {
                // Only the refresh_token grant is honoured here. Any other grant_type, such as a
                // password or authorization code, gets the invalid refresh_token error, unlike a
                // real OAuth token endpoint.
                if ("refresh_token".equals(request.params.get("grant_type"))
                        && d.refreshToken.equals(request.params.get("refresh_token"))
                        && d.clientId.equals(request.params.get("client_id"))) {
                    device = d;
                    newTokens(d);
                }
            }
        }
        LocalServer.sendJson(exchange, 200, device == null ? error(400, "Invalid refresh_token")
                : tokens(device).toString());
    }

    /** The device that holds this access token, or null when the token is unknown or expired. */
    public static Device deviceFor(String accessToken) {
        synchronized (DEVICES) {
            for (Device d : DEVICES.values()) {
                if (d.accessToken != null && d.accessToken.equals(accessToken)) {
                    return d;
                }
            }
        }
        return null;
    }

    public static Device device(String id) {
        synchronized (DEVICES) {
            return DEVICES.get(id);
        }
    }

    /** Makes the device's access token expire on the server, as time would. */
    public static void expireToken(String deviceId) {
        synchronized (DEVICES) {
            DEVICES.get(deviceId).accessToken = null;
        }
    }

    private static void newTokens(Device device) {
        device.accessToken = "access-" + device.id + "-" + ++count;
        device.refreshToken = "refresh-" + device.id + "-" + count;
    }

    private static JSONObject tokens(Device device) throws JSONException {
        return new JSONObject().put("access_token", device.accessToken)
                .put("refresh_token", device.refreshToken).put("expires_in", expiresIn);
    }

    static String error(int code, String message) {
        try {
            return json("error", new JSONObject().put("code", code).put("message", message), null, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(String key, Object value, String key2, Object value2) throws JSONException {
        JSONObject json = new JSONObject().put(key, value);
        if (key2 != null) {
            json.put(key2, value2);
        }
        return json.toString();
    }
}
