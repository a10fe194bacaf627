package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a portal's sharing API (/sharing/rest), which can't be had here: a small portal kept
 * in memory. It holds its self description with a default basemap, one user (USER) with two items
 * and a folder that holds a private web map (only its owner may read it), one group, comments and
 * relationships. Searches filter the items that the caller may read, and the groups, by the
 * query's terms (field:value, or words found in the title, snippet or tags, all of them to match); uploads to the user's content become items. The web map's layers are the
 * local server's own services (MapServer's World, FeatureServices' Parks) and a feature collection.
 * Sign-in is a plain stand-in that hands out tokens: generateToken for the user's name and
 * password, and OAuth, whose authorize page signs the user in at once and redirects with a code
 * (to the portal's approval page for the out-of-band redirect URI); token takes that code, an
 * app's client id and secret, or a refresh token. Device sign-in stays with DevicePortal.
 */
public final class SharingRest {

    public static final String USER = "mapper";
    public static final String PASSWORD = "portal-1";
    public static final String WEB_MAP = "webmap-parks";
    public static final String GROUP = "group-parks";
    static final String ROOT = "/sharing/rest";
    static final String OOB = "urn:ietf:wg:oauth:2.0:oob";
    static final int EXPIRES_IN = 1800;
    static final String DENIED = "You do not have permissions to access this resource or perform this operation.";

    /** A signed-in user (null for an app) and the client that signed in. */
    private static final class Session {
        final String user;
        final String clientId;
        final long expires = System.currentTimeMillis() + EXPIRES_IN * 1000L;

        Session(String user, String clientId) {
            this.user = user;
            this.clientId = clientId;
        }
    }

    private static final Map<String, JSONObject> ITEMS = new LinkedHashMap<>();
    /** Item id to the id of the folder that holds it; items at the content's root have none. */
    private static final Map<String, String> ITEM_FOLDER = new HashMap<>();
    private static final Map<String, byte[]> DATA = new HashMap<>();
    private static final Map<String, JSONArray> COMMENTS = new HashMap<>();
    /** Origin item id to the destination item ids of its Map2Service relationships. */
    private static final Map<String, List<String>> RELATED = new HashMap<>();
    private static final Map<String, JSONObject> GROUPS = new LinkedHashMap<>();
    private static final Map<String, Session> TOKENS = new HashMap<>();
    private static final Map<String, Session> REFRESH_TOKENS = new HashMap<>();
    /** Authorization code to its client id and redirect URI. */
    private static final Map<String, String[]> CODES = new HashMap<>();
    /** Upload id to its item name and its parts by number. */
    private static final Map<String, Object[]> UPLOADS = new HashMap<>();
    private static int count;

    private SharingRest() {
    }

    /** Starts the server with the portal in its first state. */
    public static void install() throws Exception {
        DevicePortal.install();
        synchronized (ITEMS) {
            ITEMS.clear();
            ITEM_FOLDER.clear();
            DATA.clear();
            COMMENTS.clear();
            RELATED.clear();
            GROUPS.clear();
            item("item-world", "World", "Map Service", "A plain world basemap", "basemap,world",
                    "/maps/rest/services/World/MapServer");
            item("item-parks", "Parks", "Feature Service", "Trees and inspections of the parks", "parks,trees",
                    FeatureServices.FEATURE_SERVER);
            item(WEB_MAP, "Parks map", "Web Map", "The parks on the world basemap", "parks,map", null);
            ITEMS.get(WEB_MAP).put("access", "private");
            ITEM_FOLDER.put(WEB_MAP, "folder-maps");
            COMMENTS.put(WEB_MAP, new JSONArray().put(new JSONObject().put("id", "comment-1").put("owner", USER)
                    .put("comment", "Shows every tree.").put("created", 1400000000000L)));
            RELATED.put(WEB_MAP, new ArrayList<>(List.of("item-parks", "item-world")));
            GROUPS.put(GROUP, new JSONObject().put("id", GROUP).put("title", "Parks team").put("owner", USER)
                    .put("snippet", "People who look after the parks").put("access", "public").put("tags", new JSONArray().put("parks")));
        }
        LocalServer.route(ROOT, SharingRest::answer);
        LocalServer.route(ROOT + "/oauth2/registerDevice", DevicePortal::registerDevice);
        LocalServer.route("/sharing/oauth2/authorize", SharingRest::authorize);
        LocalServer.route("/sharing/oauth2/token", SharingRest::token);
        LocalServer.route("/sharing/oauth2/approval", (request, exchange) -> LocalServer.send(exchange, 200,
                "text/html", ("<html><body>" + request.params.get("code") + "</body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    private static void item(String id, String title, String type, String snippet, String tags, String path) throws Exception {
        JSONObject item = new JSONObject().put("id", id).put("owner", USER).put("orgId", "org1").put("title", title)
                .put("type", type).put("snippet", snippet).put("tags", new JSONArray(tags.split(",")))
                .put("access", "public").put("extent", new JSONArray("[[-10,-10],[10,10]]"));
        if (path != null) {
            item.put("url", "http://localhost" + path);
        }
        ITEMS.put(id, item);
    }

    private static void answer(LocalServer.Request request, HttpExchange exchange) throws Exception {
        String[] p = request.path.substring(ROOT.length()).replaceAll("^/+|/+$", "").split("/");
        String path = String.join("/", p);
        if (path.equals("oauth2/authorize")) {
            authorize(request, exchange);
            return;
        } else if (path.equals("oauth2/token")) {
            token(request, exchange);
            return;
        } else if (path.matches("info/[^/]+|portals/self/resources/[^/]+")) {
            // Every name under info/ or portals/self/resources/ gets a 64 by 64 image, where a
            // portal answers a resource it does not have with an error.
            PlainImage.send(exchange, 64, 64, path);
            return;
        } else if (path.matches("content/items/[^/]+/data") && !WEB_MAP.equals(p[2])) {
            byte[] data;
            synchronized (ITEMS) {
                data = DATA.get(p[2]);
            }
            LocalServer.send(exchange, 200, "application/octet-stream", data == null ? new byte[0] : data);
            return;
        }
        String user = null;
        String token = request.params.get("token");
        if (token != null) {
            Session session = session(token);
            if (session == null) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(498, "Invalid token."));
                return;
            }
            user = session.user;
        }
        String reply;
        synchronized (ITEMS) {
            reply = reply(request, exchange, p, path, user);
        }
        LocalServer.sendJson(exchange, 200, reply);
    }

    private static String reply(LocalServer.Request request, HttpExchange exchange, String[] p, String path, String user)
            throws Exception {
        String base = GpServer.base(request, exchange);
        if (path.isEmpty()) {
            return new JSONObject().put("currentVersion", "2.1").toString();
        } else if (path.equals("generateToken")) {
            if (!USER.equals(request.params.get("username")) || !PASSWORD.equals(request.params.get("password"))) {
                return DevicePortal.error(400, "Unable to generate token.");
            }
            // Any expiration the caller asks for is ignored and the token lasts EXPIRES_IN
            // seconds, where a portal's generateToken lets the caller set the token's life.
            String issued = newToken(new Session(USER, null));
            return new JSONObject().put("token", issued).put("expires", session(issued).expires).put("ssl", false).toString();
        } else if (path.equals("portals/self")) {
            return self(base).toString();
        } else if (path.equals("search")) {
            List<JSONObject> readable = new ArrayList<>(ITEMS.values());
            readable.removeIf(item -> !readable(item, user));
            return page(request.params, readable, "title", "snippet", "tags").toString();
        } else if (path.equals("community/groups")) {
            return page(request.params, new ArrayList<>(GROUPS.values()), "title", "snippet", "tags").toString();
        } else if (p.length == 4 && path.startsWith("community/groups/") && p[3].equals("users") && GROUPS.containsKey(p[2])) {
            return new JSONObject().put("owner", USER).put("admins", new JSONArray().put(USER))
                    .put("users", new JSONArray().put(USER).put("visitor")).toString();
        } else if (path.equals("community/self") && user != null || path.equals("community/users/" + USER)) {
            return new JSONObject().put("username", USER).put("fullName", "Map Maker").put("email", "mapper@localhost")
                    .put("orgId", "org1").put("role", "org_admin").toString();
        } else if (path.startsWith("content/items/") && !ITEMS.containsKey(p[2])) {
            return new JSONObject().put("error", new JSONObject().put("code", 400).put("messageCode", "CONT_0001")
                    .put("message", "Item does not exist or is inaccessible.").put("details", new JSONArray())).toString();
        } else if (path.startsWith("content/items/") && !readable(ITEMS.get(p[2]), user)) {
            return DevicePortal.error(403, DENIED);
        } else if (path.startsWith("content/items/")) {
            String id = p[2];
            String operation = p.length > 3 ? p[3] : "";
            if (operation.isEmpty()) {
                return ITEMS.get(id).toString();
            } else if (operation.equals("data")) {
                return webMap(base).toString();
            } else if (operation.equals("comments")) {
                return new JSONObject().put("comments", COMMENTS.getOrDefault(id, new JSONArray())).toString();
            } else if (operation.equals("relatedItems")) {
                return related(id, request.params).toString();
            }
        } else if (path.startsWith("content/users/") && !p[2].equals(user)) {
            return DevicePortal.error(403, DENIED);
        } else if (path.startsWith("content/users/") && p.length > 3 && p[3].equals("uploads")) {
            return upload(request, p);
        } else if (path.startsWith("content/users/")) {
            return content(p.length > 3 ? p[3] : null).toString();
        }
        return DevicePortal.error(400, "Invalid URL");
    }

    private static JSONObject self(String base) throws Exception {
        JSONObject extent = new JSONObject().put("xmin", -2000000).put("ymin", -2000000).put("xmax", 2000000)
                .put("ymax", 2000000).put("spatialReference", new JSONObject().put("wkid", 102100));
        return new JSONObject().put("id", "org1").put("name", "Local Org").put("portalName", "Local Portal")
                .put("description", "A portal on this machine").put("access", "public").put("allSSL", false)
                .put("canSearchPublic", true).put("canSharePublic", true).put("supportsOAuth", true)
                .put("portalMode", "multitenant").put("urlKey", "local").put("portalThumbnail", "portal.png")
                .put("thumbnail", "org.png").put("defaultExtent", extent)
                .put("featuredGroups", new JSONArray().put(new JSONObject().put("title", "Parks team").put("owner", USER)))
                .put("defaultBasemap", new JSONObject().put("title", "World").put("baseMapLayers", new JSONArray()
                        .put(new JSONObject().put("id", "world").put("url", base + "/maps/rest/services/World/MapServer"))))
                .put("subscriptionInfo", new JSONObject().put("id", "sub-1").put("type", "In House"));
    }

    /** The web map: the World basemap, the Parks map and feature services, and a collection of two notes. */
    private static JSONObject webMap(String base) throws Exception {
        JSONObject definition = new JSONObject().put("name", "Notes").put("geometryType", "esriGeometryPoint")
                .put("objectIdField", "OBJECTID").put("fields", new JSONArray()
                        .put(new JSONObject().put("name", "OBJECTID").put("type", "esriFieldTypeOID").put("alias", "OBJECTID"))
                        .put(new JSONObject().put("name", "NOTE").put("type", "esriFieldTypeString").put("alias", "Note")))
                .put("drawingInfo", new JSONObject().put("renderer", new JSONObject().put("type", "simple")
                        .put("symbol", new JSONObject().put("type", "esriSMS").put("style", "esriSMSSquare")
                                .put("color", new JSONArray("[200,0,0,255]")).put("size", 8))));
        JSONArray features = new JSONArray();
        String[] notes = {"Bench", "Fountain"};
        for (int i = 0; i < notes.length; i++) {
            features.put(new JSONObject().put("attributes", new JSONObject().put("OBJECTID", i + 1).put("NOTE", notes[i]))
                    .put("geometry", new JSONObject().put("x", 2000 + 4000 * i).put("y", 3000)));
        }
        JSONObject collection = new JSONObject().put("layers", new JSONArray().put(new JSONObject()
                .put("layerDefinition", definition).put("featureSet", new JSONObject().put("geometryType", "esriGeometryPoint")
                        .put("spatialReference", new JSONObject(FeatureServices.WKID)).put("features", features))));
        return new JSONObject().put("version", "1.9")
                .put("baseMap", new JSONObject().put("title", "World").put("baseMapLayers", new JSONArray()
                        .put(new JSONObject().put("id", "world").put("url", base + "/maps/rest/services/World/MapServer"))))
                .put("operationalLayers", new JSONArray()
                        .put(new JSONObject().put("id", "parks").put("title", "Parks").put("url", base + FeatureServices.MAP_SERVER))
                        .put(new JSONObject().put("id", "trees").put("title", "Trees").put("mode", 1)
                                .put("url", base + FeatureServices.FEATURE_SERVER + "/0"))
                        .put(new JSONObject().put("id", "notes").put("title", "Notes").put("featureCollection", collection)));
    }

    /** A private item is read by its owner only. */
    private static boolean readable(JSONObject item, String user) {
        return !"private".equals(item.optString("access")) || item.optString("owner").equals(user);
    }

    /** One page of the objects that match the query "q", from "start" (1 on) with "num" of them. */
    private static JSONObject page(Map<String, String> params, List<JSONObject> all, String... textFields) throws Exception {
        // Results stay in the order the objects were added: sortField and sortOrder are not read,
        // where a portal's search sorts by them.
        String q = params.getOrDefault("q", "");
        JSONArray results = new JSONArray();
        int start = Integer.parseInt(params.getOrDefault("start", "1"));
        int num = Integer.parseInt(params.getOrDefault("num", "10"));
        int total = 0;
        for (JSONObject object : all) {
            if (matches(object, q, textFields) && ++total >= start && total < start + num) {
                results.put(object);
            }
        }
        return new JSONObject().put("query", q).put("total", total).put("start", start).put("num", num)
                .put("nextStart", start + num <= total ? start + num : -1).put("results", results);
    }

    /** Every term of the query is found: field:value in that field, a word in one of the text fields. */
    static boolean matches(JSONObject object, String query, String... textFields) {
        Matcher term = Pattern.compile("(\\w+):(\"[^\"]*\"|[^\\s()]+)|\"([^\"]*)\"|([^\\s()]+)").matcher(query);
        while (term.find()) {
            String value = term.group(2) != null ? term.group(2).replace("\"", "")
                    : term.group(3) != null ? term.group(3) : term.group(4);
            // Only AND is skipped as an operator; OR, NOT and wildcards are taken as words that
            // must be found, where a portal's search reads them as query syntax.
            if (term.group(1) == null && value.equalsIgnoreCase("AND")) {
                continue;
            }
            boolean found = false;
            for (String key : object.keySet()) {
                boolean field = term.group(1) == null ? List.of(textFields).contains(key) : key.equalsIgnoreCase(term.group(1));
                found |= field && String.valueOf(object.opt(key)).toLowerCase().contains(value.toLowerCase());
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** The items on the other end of the item's relationships of the asked type and direction. */
    private static JSONObject related(String id, Map<String, String> params) throws Exception {
        JSONArray items = new JSONArray();
        if ("Map2Service".equals(params.get("relationshipType"))) {
            for (Map.Entry<String, List<String>> entry : RELATED.entrySet()) {
                if ("reverse".equals(params.get("direction")) && entry.getValue().contains(id)) {
                    items.put(ITEMS.get(entry.getKey()));
                } else if (!"reverse".equals(params.get("direction")) && entry.getKey().equals(id)) {
                    for (String other : entry.getValue()) {
                        items.put(ITEMS.get(other));
                    }
                }
            }
        }
        return new JSONObject().put("total", items.length()).put("relatedItems", items);
    }

    /** The user's items and folders at the root of the content, or the items of one folder. */
    private static JSONObject content(String folder) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject item : ITEMS.values()) {
            if (java.util.Objects.equals(folder, ITEM_FOLDER.get(item.getString("id")))) {
                items.put(item);
            }
        }
        JSONObject maps = new JSONObject().put("id", "folder-maps").put("title", "Maps").put("username", USER);
        return new JSONObject().put("username", USER).put("currentFolder", folder == null ? JSONObject.NULL : maps)
                .put("items", items).put("folders", folder == null ? new JSONArray().put(maps) : new JSONArray());
    }

    /** register (itemName), {id}/uploadPart (partId, file), {id}/commit: the committed file becomes an item. */
    private static String upload(LocalServer.Request request, String[] p) throws Exception {
        String id = p.length > 4 ? p[4] : "";
        Object[] upload = UPLOADS.get(id);
        JSONObject item = new JSONObject().put("itemID", id);
        if (id.equals("register")) {
            id = "upload-" + ++count;
            UPLOADS.put(id, new Object[] {request.params.get("itemName"), new TreeMap<Integer, byte[]>()});
            item.put("itemID", id).put("itemName", request.params.get("itemName")).put("status", "partially_completed");
        } else if (upload == null || p.length < 6) {
            return DevicePortal.error(400, "Upload " + id + " not found.");
        } else if (p[5].equals("uploadPart")) {
            Map<String, FeatureServices.Part> parts = FeatureServices.Part.parse(request);
            @SuppressWarnings("unchecked")
            TreeMap<Integer, byte[]> data = (TreeMap<Integer, byte[]>) upload[1];
            data.put(Integer.valueOf(new String(parts.get("partId").data, StandardCharsets.UTF_8)), parts.get("file").data);
            item.put("status", "partially_completed");
        } else {
            String name = (String) upload[0];
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            @SuppressWarnings("unchecked")
            TreeMap<Integer, byte[]> data = (TreeMap<Integer, byte[]>) upload[1];
            for (byte[] part : data.values()) {
                file.write(part);
            }
            item(id, name, name.toLowerCase().endsWith(".csv") ? "CSV" : "File", "Uploaded " + name, "upload", null);
            DATA.put(id, file.toByteArray());
            UPLOADS.remove(id);
            item.put("itemName", name).put("status", "completed");
        }
        return new JSONObject().put("success", true).put("item", item).toString();
    }

    /** The authorize page: signs USER in and redirects with a code. */
    static void authorize(LocalServer.Request request, HttpExchange exchange) throws Exception {
        String clientId = request.params.get("client_id");
        // Any non-empty client_id and any redirect_uri are accepted, where an OAuth server
        // redirects only to URIs registered for that client.
        String redirect = request.params.getOrDefault("redirect_uri", OOB);
        if (clientId == null || clientId.isEmpty() || !"code".equals(request.params.get("response_type"))) {
            LocalServer.send(exchange, 400, "text/html", "<html><body>Invalid request</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = "code-" + ++count;
        synchronized (ITEMS) {
            CODES.put(code, new String[] {clientId, redirect});
        }
        String target = OOB.equals(redirect) ? GpServer.base(request, exchange) + "/sharing/oauth2/approval" : redirect;
        // A state parameter is not passed back on the redirect, though OAuth 2.0 has the server
        // return it unchanged when the request carries one.
        exchange.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + "code=" + code);
        LocalServer.send(exchange, 302, "text/html", new byte[0]);
    }

    /** OAuth token: an authorization code, an app's client credentials, or a refresh token (a device's goes on to DevicePortal). */
    static void token(LocalServer.Request request, HttpExchange exchange) throws Exception {
        Map<String, String> params = request.params;
        String clientId = params.get("client_id");
        String grant = params.get("grant_type");
        JSONObject reply = null;
        synchronized (ITEMS) {
            if ("authorization_code".equals(grant)) {
                String[] code = CODES.remove(params.get("code"));
                if (code != null && code[0].equals(clientId) && code[1].equals(params.get("redirect_uri"))) {
                    Session session = new Session(USER, clientId);
                    String refresh = "refresh-" + ++count;
                    REFRESH_TOKENS.put(refresh, session);
                    reply = new JSONObject().put("refresh_token", refresh).put("username", USER).put("access_token", newToken(session));
                }
            } else if ("client_credentials".equals(grant) && clientId != null && params.get("client_secret") != null) {
                reply = new JSONObject().put("access_token", newToken(new Session(null, clientId)));
            } else if ("refresh_token".equals(grant)) {
                Session old = REFRESH_TOKENS.get(params.get("refresh_token"));
                if (old == null) {
                    DevicePortal.token(request, exchange);
                    return;
                }
                if (old.clientId.equals(clientId)) {
                    reply = new JSONObject().put("username", old.user).put("access_token", newToken(new Session(old.user, clientId)));
                }
            }
        }
        LocalServer.sendJson(exchange, 200, reply == null ? DevicePortal.error(400, "Invalid request")
                : reply.put("expires_in", EXPIRES_IN).put("ssl", false).toString());
    }

    private static String newToken(Session session) {
        String token = "token-" + ++count;
        TOKENS.put(token, session);
        return token;
    }

    /** The session of a token that is known and not expired, or null. */
    private static Session session(String token) {
        synchronized (ITEMS) {
            Session session = TOKENS.get(token);
            return session == null || session.expires < System.currentTimeMillis() ? null : session;
        }
    }
}
