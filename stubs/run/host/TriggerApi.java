package host;

import android.location.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the location-trigger API, which can't be had here: a small working replacement
 * that keeps each device's tags and fixes, and triggers with their tags, and answers from what it
 * holds: a location update gets the tracking profile set for the device, the regions of the
 * triggers that share a tag with it, nearest the last fix first, and a hop around that fix
 * reaching to the nearest region's edge. Requests carry the device's
 * access token as "Authorization: Bearer ..."; an unknown or expired token gets the API's
 * invalid-header error with code 498 in a 200 reply.
 */
public final class TriggerApi {

    /** Speed, in m/s, at which the hop's seconds are counted: a fast car's. */
    private static final double HOP_SPEED = 30;

    private static final Map<String, Set<String>> TAGS = new HashMap<>();
    private static final Map<String, List<JSONObject>> FIXES = new HashMap<>();
    private static final Map<String, String> PROFILES = new HashMap<>();
    private static final Map<String, JSONObject> TRIGGERS = new LinkedHashMap<>();

    private TriggerApi() {
    }

    public static void install() throws Exception {
        DevicePortal.install();
        route("/device/update", (device, request) -> {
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
                return new JSONObject().put("deviceId", device.id).put("tags", new JSONArray(tags));
            }
        });
        route("/location/update", (device, request) -> {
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
            for (JSONObject trigger : triggers(device.id, null)) {
                JSONObject geo = trigger.getJSONObject("condition").getJSONObject("geo");
                Location.distanceBetween(last.getDouble("latitude"), last.getDouble("longitude"),
                        geo.getDouble("latitude"), geo.getDouble("longitude"), distance);
                hop = Math.min(hop, Math.max(0, distance[0] - geo.getDouble("distance")));
                nearby.add(new JSONObject(geo.toString()).put("id", trigger.getString("triggerId")).put("from", distance[0]));
            }
            if (!nearby.isEmpty()) {
                nearby.sort((a, b) -> Double.compare(a.optDouble("from"), b.optDouble("from")));
                nearby.forEach(region -> region.remove("from"));
                reply.put("hop", new JSONObject().put("seconds", Math.round(hop / HOP_SPEED))
                        .put("region", new JSONObject().put("latitude", last.getDouble("latitude"))
                                .put("longitude", last.getDouble("longitude")).put("distance", hop)));
            }
            return reply.put("nearbyRegions", new JSONArray(nearby));
        });
        route("/tag/list", (device, request) -> {
            Set<String> tags = tags(device.id);
            synchronized (tags) {
                return new JSONObject().put("tags", new JSONArray(tags));
            }
        });
        route("/trigger/create", (device, request) -> {
            JSONObject body = new JSONObject(request.bodyText());
            JSONObject condition = body.optJSONObject("condition");
            JSONObject geo = condition == null ? null : condition.optJSONObject("geo");
            if (geo == null || !geo.has("latitude") || !geo.has("longitude") || !geo.has("distance")
                    || !List.of("enter", "leave").contains(condition.optString("direction"))) {
                return new JSONObject().put("error", new JSONObject().put("type", "invalidParameters").put("code", 400)
                        .put("message", "A condition needs a direction, enter or leave, and a geo circle."));
            }
            JSONArray tags = body.optJSONArray("setTags");
            return addTrigger(body.optString("triggerId", "trigger-" + UUID.randomUUID()), condition,
                    body.optJSONObject("action"), tags != null ? tags : new JSONArray().put("device:" + device.id));
        });
        route("/trigger/list", (device, request) -> new JSONObject().put("triggers", new JSONArray(triggers(device.id,
                request.body.length == 0 ? null : new JSONObject(request.bodyText()).optJSONArray("tags")))));
    }

    /** A request of a device: answers it, or with the invalid-token error when its token is unknown or expired. */
    private interface DeviceRoute {
        JSONObject answer(DevicePortal.Device device, LocalServer.Request request) throws Exception;
    }

    private static void route(String path, DeviceRoute route) {
        LocalServer.route(path, (request, exchange) -> {
            DevicePortal.Device device = authorized(request);
            LocalServer.sendJson(exchange, 200, device == null ? INVALID_TOKEN : route.answer(device, request).toString());
        });
    }

    /** The triggers with one of these tags, or with one of the device's tags when none are given. */
    private static List<JSONObject> triggers(String deviceId, JSONArray tags) throws JSONException {
        Set<String> wanted = new LinkedHashSet<>();
        for (int i = 0; tags != null && i < tags.length(); i++) {
            wanted.add(tags.getString(i));
        }
        if (tags == null) {
            Set<String> own = tags(deviceId);
            synchronized (own) {
                wanted.addAll(own);
            }
        }
        List<JSONObject> found = new ArrayList<>();
        synchronized (TRIGGERS) {
            for (JSONObject trigger : TRIGGERS.values()) {
                JSONArray triggerTags = trigger.getJSONArray("tags");
                for (int i = 0; i < triggerTags.length(); i++) {
                    if (wanted.contains(triggerTags.getString(i))) {
                        found.add(trigger);
                        break;
                    }
                }
            }
        }
        return found;
    }

    private static JSONObject addTrigger(String id, JSONObject condition, JSONObject action, JSONArray tags) throws JSONException {
        JSONObject trigger = new JSONObject().put("triggerId", id).put("condition", condition)
                .put("action", action == null ? new JSONObject() : action).put("tags", tags);
        synchronized (TRIGGERS) {
            TRIGGERS.put(id, trigger);
        }
        return trigger;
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

    /** Adds a trigger region for the device, tagged with its device tag: a circle of this radius, in metres. */
    public static void addRegion(String deviceId, String id, double latitude, double longitude, double radius) throws JSONException {
        addTrigger(id, new JSONObject().put("direction", "enter").put("geo", new JSONObject().put("latitude", latitude)
                .put("longitude", longitude).put("distance", radius)), null, new JSONArray().put("device:" + deviceId));
    }

    /** Deletes a trigger. */
    public static void removeRegion(String id) {
        synchronized (TRIGGERS) {
            TRIGGERS.remove(id);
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
