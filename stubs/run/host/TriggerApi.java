package host;

import android.location.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the location-trigger API, which can't be had here: a small working replacement
 * that keeps each device's tags and fixes and answers from what it holds: a location update gets
 * the tracking profile set for the device, its trigger regions nearest the last fix first, and a
 * hop around that fix reaching to the nearest region's edge. Requests carry the device's
 * access token as "Authorization: Bearer ..."; an unknown or expired token gets the API's
 * invalid-header error with code 498 in a 200 reply.
 */
public final class TriggerApi {

    /** Speed, in m/s, at which the hop's seconds are counted: a fast car's. */
    private static final double HOP_SPEED = 30;

    private static final Map<String, Set<String>> TAGS = new HashMap<>();
    private static final Map<String, List<JSONObject>> FIXES = new HashMap<>();
    private static final Map<String, String> PROFILES = new HashMap<>();
    private static final Map<String, Map<String, double[]>> REGIONS = new HashMap<>();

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
        LocalServer.route("/location/update", (request, exchange) -> {
            DevicePortal.Device device = authorized(request);
            if (device == null) {
                LocalServer.sendJson(exchange, 200, INVALID_TOKEN);
                return;
            }
            JSONArray locations = new JSONObject(request.bodyText()).getJSONArray("locations");
            List<JSONObject> fixes = fixes(device.id);
            JSONObject last;
            synchronized (fixes) {
                for (int i = 0; i < locations.length(); i++) {
                    fixes.add(locations.getJSONObject(i));
                }
                last = fixes.get(fixes.size() - 1);
            }
            JSONObject reply = new JSONObject();
            synchronized (PROFILES) {
                reply.putOpt("trackingProfile", PROFILES.get(device.id));
            }
            List<JSONObject> nearby = new ArrayList<>();
            double hop = Double.MAX_VALUE;
            float[] distance = new float[1];
            synchronized (REGIONS) {
                for (Map.Entry<String, double[]> region : REGIONS.getOrDefault(device.id, Map.of()).entrySet()) {
                    double[] circle = region.getValue();
                    Location.distanceBetween(last.getDouble("latitude"), last.getDouble("longitude"),
                            circle[0], circle[1], distance);
                    hop = Math.min(hop, Math.max(0, distance[0] - circle[2]));
                    nearby.add(new JSONObject().put("id", region.getKey()).put("latitude", circle[0])
                            .put("longitude", circle[1]).put("distance", circle[2]).put("from", distance[0]));
                }
            }
            if (!nearby.isEmpty()) {
                nearby.sort((a, b) -> Double.compare(a.optDouble("from"), b.optDouble("from")));
                nearby.forEach(region -> region.remove("from"));
                reply.put("hop", new JSONObject().put("seconds", Math.round(hop / HOP_SPEED))
                        .put("region", new JSONObject().put("latitude", last.getDouble("latitude"))
                                .put("longitude", last.getDouble("longitude")).put("distance", hop)));
                reply.put("nearbyRegions", new JSONArray(nearby));
            }
            LocalServer.sendJson(exchange, 200, reply.toString());
        });
    }

    /** The fixes the server has received from a device, oldest first. */
    public static List<JSONObject> fixes(String deviceId) {
        synchronized (FIXES) {
            return FIXES.computeIfAbsent(deviceId, id -> new ArrayList<>());
        }
    }

    /** Sets the tracking profile that the server sends the device with each location update reply. */
    public static void setTrackingProfile(String deviceId, String profile) {
        synchronized (PROFILES) {
            PROFILES.put(deviceId, profile);
        }
    }

    /** Adds a trigger region for the device: a circle of this radius, in metres. */
    public static void addRegion(String deviceId, String id, double latitude, double longitude, double radius) {
        synchronized (REGIONS) {
            REGIONS.computeIfAbsent(deviceId, d -> new LinkedHashMap<>()).put(id, new double[] {latitude, longitude, radius});
        }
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
