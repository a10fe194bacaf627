/*
 * Serves one fixed service from static maps that install resets; every request reads and writes
 * them under the LAYERS lock. answer splits the path after the service prefix and hands the
 * request to one operation, each returning a JSON string sent with status 200. Unlike a real map
 * server it never reprojects: outSR is not read, and stored coordinates come back as they were
 * sent, always labelled with wkid 102100.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a map server's feature and map services, which can't be had here: one service,
 * "Parks", as a FeatureServer and a MapServer. Layer 0 holds a few trees (points with attributes)
 * and has attachments; table 1 holds inspections related to the trees by TREE_ID. Everything is
 * kept in memory and computed from the request: layer info, query (a where clause of simple
 * comparisons joined by AND, object ids, an envelope, out fields, ids only, count only),
 * queryRelatedRecords, applyEdits that changes the stored features, attachments (add, update,
 * delete, list, fetch) and the MapServer's identify at a point.
 */
public final class FeatureServices {

    public static final String SERVICE = "/arcgis/rest/services/Parks";
    public static final String FEATURE_SERVER = SERVICE + "/FeatureServer";
    public static final String MAP_SERVER = SERVICE + "/MapServer";
    static final String WKID = "{\"wkid\":102100}";

    /** Layer id to its features, by object id. */
    private static final Map<Integer, TreeMap<Integer, JSONObject>> LAYERS = new TreeMap<>();
    /** Object id of a tree to its attachments, by attachment id. */
    private static final Map<Integer, TreeMap<Integer, Attachment>> ATTACHMENTS = new TreeMap<>();
    private static int nextId;

    private static final class Attachment {
        final String name;
        final String contentType;
        final byte[] data;

        Attachment(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private FeatureServices() {
    }

    /** Starts the server with the service in its first state: three trees, two inspections, one attachment. */
    public static void install() throws Exception {
        LocalServer.start();
        synchronized (LAYERS) {
            LAYERS.clear();
            ATTACHMENTS.clear();
            nextId = 100;
            TreeMap<Integer, JSONObject> trees = new TreeMap<>();
            trees.put(1, tree(1, "Oak", 1, 12.5, 6.25, 946728000000L, 1000, 1000));
            trees.put(2, tree(2, "Pine", 2, 20.0, 4.0, 1262347200000L, 2000, 1500));
            trees.put(3, tree(3, "Elm", 1, 8.0, 5.5, 1577880000000L, 6000, 6000));
            LAYERS.put(0, trees);
            TreeMap<Integer, JSONObject> inspections = new TreeMap<>();
            inspections.put(1, new JSONObject().put("attributes", new JSONObject().put("OBJECTID", 1).put("TREE_ID", 1)
                    .put("NOTE", "healthy")));
            inspections.put(2, new JSONObject().put("attributes", new JSONObject().put("OBJECTID", 2).put("TREE_ID", 2)
                    .put("NOTE", "pruned")));
            LAYERS.put(1, inspections);
            TreeMap<Integer, Attachment> files = new TreeMap<>();
            files.put(1, new Attachment("bark.txt", "text/plain", "rough bark".getBytes(StandardCharsets.UTF_8)));
            ATTACHMENTS.put(1, files);
        }
        LocalServer.route(SERVICE + "/", FeatureServices::answer);
    }

    private static JSONObject tree(int oid, String name, int kind, double height, double spread, long planted, double x, double y)
            throws Exception {
        return new JSONObject().put("attributes", new JSONObject().put("OBJECTID", oid).put("NAME", name)
                .put("KIND", kind).put("HEIGHT", height).put("SPREAD", spread).put("PLANTED", planted)).put("geometry", new JSONObject().put("x", x).put("y", y));
    }

    private static void answer(LocalServer.Request request, HttpExchange exchange) throws Exception {
        // {FeatureServer|MapServer}[/{layer}[/{operation}|/{oid}/{operation}[/{attachment}]]]
        String[] path = request.path.substring(SERVICE.length() + 1).split("/");
        String reply;
        synchronized (LAYERS) {
            if (path.length == 1) {
                reply = serviceInfo(path[0]);
            } else if (path.length == 2 && "identify".equals(path[1])) {
                reply = identify(request.params);
            } else if (!path[1].matches("\\d+") || !LAYERS.containsKey(Integer.valueOf(path[1]))) {
                reply = error(400, "Invalid URL");
            } else {
                int layer = Integer.parseInt(path[1]);
                String operation = path.length > 2 ? path[2] : "";
                if (path.length == 2) {
                    reply = layerInfo(layer).toString();
                } else if ("query".equals(operation)) {
                    reply = query(layer, request.params);
                } else if ("queryRelatedRecords".equals(operation)) {
                    reply = queryRelated(layer, request.params);
                } else if ("applyEdits".equals(operation)) {
                    reply = applyEdits(layer, request.params);
                } else if (path.length >= 4 && layer == 0 && operation.matches("\\d+")) {
                    int oid = Integer.parseInt(operation);
                    if (path.length == 5 && "attachments".equals(path[3])) {
                        Attachment a = ATTACHMENTS.getOrDefault(oid, new TreeMap<>()).get(Integer.valueOf(path[4]));
                        if (a != null) {
                            LocalServer.send(exchange, 200, a.contentType, a.data);
                            return;
                        }
                        reply = error(404, "Attachment not found");
                    } else {
                        reply = attachments(oid, path[3], request);
                    }
                } else {
                    reply = error(400, "Invalid URL");
                }
            }
        }
        LocalServer.sendJson(exchange, 200, reply);
    }

    private static Iterable<String> keys(JSONObject object) {
        return object::keys;
    }

    static String error(int code, String message, String... details) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                .put("details", new JSONArray(Arrays.asList(details)))).toString();
    }

    private static String serviceInfo(String type) throws Exception {
        JSONArray layers = new JSONArray().put(new JSONObject().put("id", 0).put("name", "Trees"));
        JSONObject info = new JSONObject().put("currentVersion", 10.2).put("layers", layers)
                .put("spatialReference", new JSONObject(WKID)).put("fullExtent", extent()).put("initialExtent", extent());
        if ("FeatureServer".equals(type)) {
            // Sync enabled: the replica routes of Replicas serve it.
            info.put("tables", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Inspections")))
                    .put("capabilities", "Query,Create,Update,Delete,Editing,Sync").put("syncEnabled", true)
                    .put("syncCapabilities", new JSONObject().put("supportsAsync", true).put("supportsPerLayerSync", true)
                            .put("supportsPerReplicaSync", true).put("supportsSyncDirectionControl", true)
                            .put("supportsRegisteringExistingData", true).put("supportsRollbackOnFailure", false));
        }
        return info.toString();
    }

    private static JSONObject extent() throws Exception {
        return new JSONObject().put("xmin", 0).put("ymin", 0).put("xmax", 10000).put("ymax", 10000)
                .put("spatialReference", new JSONObject(WKID));
    }

    private static JSONObject field(String name, String type, String alias) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("alias", alias).put("editable", !"OBJECTID".equals(name))
                .put("nullable", !"OBJECTID".equals(name));
    }

    private static JSONObject layerInfo(int layer) throws Exception {
        JSONObject info = new JSONObject().put("currentVersion", 10.2).put("id", layer)
                .put("capabilities", "Query,Create,Update,Delete,Editing").put("objectIdField", "OBJECTID");
        if (layer == 1) {
            return info.put("name", "Inspections").put("type", "Table").put("displayField", "NOTE")
                    .put("fields", new JSONArray().put(field("OBJECTID", "esriFieldTypeOID", "Object ID"))
                            .put(field("TREE_ID", "esriFieldTypeInteger", "Tree")).put(field("NOTE", "esriFieldTypeString", "Note")))
                    .put("relationships", new JSONArray().put(new JSONObject().put("id", 0).put("name", "Tree")
                            .put("relatedTableId", 0).put("role", "esriRelRoleDestination").put("keyField", "TREE_ID")));
        }
        JSONObject kinds = new JSONObject().put("type", "codedValue").put("name", "Kinds").put("codedValues", new JSONArray()
                .put(new JSONObject().put("name", "Broadleaf").put("code", 1))
                .put(new JSONObject().put("name", "Conifer").put("code", 2)));
        JSONArray types = new JSONArray();
        for (int code = 1; code <= 2; code++) {
            String name = code == 1 ? "Broadleaf" : "Conifer";
            types.put(new JSONObject().put("id", code).put("name", name).put("domains", new JSONObject())
                    .put("templates", new JSONArray().put(new JSONObject().put("name", name).put("description", "")
                            .put("drawingTool", "esriFeatureEditToolPoint")
                            .put("prototype", new JSONObject().put("attributes", new JSONObject().put("KIND", code))))));
        }
        JSONObject symbol = new JSONObject().put("type", "esriSMS").put("style", "esriSMSCircle")
                .put("color", new JSONArray("[0,128,0,255]")).put("size", 8);
        return info.put("name", "Trees").put("type", "Feature Layer").put("geometryType", "esriGeometryPoint")
                .put("displayField", "NAME").put("typeIdField", "KIND").put("hasAttachments", true)
                .put("allowGeometryUpdates", true).put("extent", extent())
                .put("fields", new JSONArray().put(field("OBJECTID", "esriFieldTypeOID", "Object ID"))
                        .put(field("NAME", "esriFieldTypeString", "Name"))
                        .put(field("KIND", "esriFieldTypeInteger", "Kind").put("domain", kinds))
                        .put(field("HEIGHT", "esriFieldTypeDouble", "Height"))
                        .put(field("SPREAD", "esriFieldTypeDouble", "Spread"))
                        .put(field("PLANTED", "esriFieldTypeDate", "Planted")))
                .put("types", types).put("templates", new JSONArray())
                .put("drawingInfo", new JSONObject().put("renderer", new JSONObject().put("type", "simple").put("symbol", symbol)))
                .put("relationships", new JSONArray().put(new JSONObject().put("id", 0).put("name", "Inspections")
                        .put("relatedTableId", 1).put("role", "esriRelRoleOrigin").put("keyField", "OBJECTID")));
    }

    /** The features of the layer that pass the request's filters, or null with the error in reason[0]. */
    private static List<JSONObject> select(int layer, Map<String, String> params, String[] reason) throws Exception {
        List<Condition> where;
        try {
            where = Condition.parse(params.get("where"), layerInfo(layer).getJSONArray("fields"));
        } catch (IllegalArgumentException e) {
            reason[0] = e.getMessage();
            return null;
        }
        Set<Integer> ids = null;
        if (params.get("objectIds") != null && !params.get("objectIds").isEmpty()) {
            ids = new HashSet<>();
            for (String id : params.get("objectIds").split(",")) {
                ids.add(Integer.valueOf(id.trim()));
            }
        }
        // The spatial filter is only an envelope test on the stored point. spatialRel, inSR and
        // the geometry's own spatialReference are not read, where a real service honours them.
        double[] box = envelope(params.get("geometry"));
        List<JSONObject> found = new ArrayList<>();
        // Results always come in object id order and unpaged: orderByFields, resultOffset and
        // resultRecordCount are ignored, and no transfer limit caps the count as a real service's
        // maximum record count would.
        for (JSONObject feature : LAYERS.get(layer).values()) {
            JSONObject attributes = feature.getJSONObject("attributes");
            JSONObject point = feature.optJSONObject("geometry");
            if (ids != null && !ids.contains(attributes.getInt("OBJECTID"))) {
                continue;
            }
            if (box != null && (point == null || point.getDouble("x") < box[0] || point.getDouble("y") < box[1]
                    || point.getDouble("x") > box[2] || point.getDouble("y") > box[3])) {
                continue;
            }
            boolean match = true;
            for (Condition c : where) {
                match &= c.test(attributes);
            }
            if (match) {
                found.add(feature);
            }
        }
        return found;
    }

    /** The envelope of a geometry parameter (an envelope, a point or "xmin,ymin,xmax,ymax"), or null. */
    private static double[] envelope(String geometry) throws Exception {
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        if (!geometry.trim().startsWith("{")) {
            String[] v = geometry.split(",");
            return new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]),
                    Double.parseDouble(v[3]) };
        }
        JSONObject g = new JSONObject(geometry);
        if (g.has("x")) {
            return new double[] { g.getDouble("x"), g.getDouble("y"), g.getDouble("x"), g.getDouble("y") };
        }
        return new double[] { g.getDouble("xmin"), g.getDouble("ymin"), g.getDouble("xmax"), g.getDouble("ymax") };
    }

    /** The feature with only the out fields ("*" or none: all) and, unless it is left out, its geometry. */
    private static JSONObject output(JSONObject feature, String outFields, boolean geometry) throws Exception {
        JSONObject attributes = feature.getJSONObject("attributes");
        JSONObject out = new JSONObject();
        if (outFields == null || outFields.trim().equals("*") || outFields.isEmpty()) {
            out.put("attributes", new JSONObject(attributes.toString()));
        } else {
            JSONObject some = new JSONObject();
            for (String name : outFields.split(",")) {
                if (attributes.has(name.trim())) {
                    some.put(name.trim(), attributes.get(name.trim()));
                }
            }
            out.put("attributes", some);
        }
        if (geometry && feature.has("geometry")) {
            out.put("geometry", feature.getJSONObject("geometry"));
        }
        return out;
    }

    private static String query(int layer, Map<String, String> params) throws Exception {
        String[] reason = new String[1];
        List<JSONObject> found = select(layer, params, reason);
        if (found == null) {
            return error(400, "Unable to complete operation.", reason[0]);
        }
        if ("true".equals(params.get("returnCountOnly"))) {
            return new JSONObject().put("count", found.size()).toString();
        }
        if ("true".equals(params.get("returnIdsOnly"))) {
            JSONArray ids = new JSONArray();
            for (JSONObject f : found) {
                ids.put(f.getJSONObject("attributes").getInt("OBJECTID"));
            }
            return new JSONObject().put("objectIdFieldName", "OBJECTID").put("objectIds", ids).toString();
        }
        JSONObject info = layerInfo(layer);
        JSONArray features = new JSONArray();
        for (JSONObject f : found) {
            features.put(output(f, params.get("outFields"), !"false".equals(params.get("returnGeometry"))));
        }
        JSONObject reply = new JSONObject().put("objectIdFieldName", "OBJECTID").put("displayFieldName", info.get("displayField"))
                .put("fields", info.getJSONArray("fields")).put("features", features);
        if (info.has("geometryType")) {
            reply.put("geometryType", info.get("geometryType")).put("spatialReference", new JSONObject(WKID));
        }
        return reply.toString();
    }

    private static String queryRelated(int layer, Map<String, String> params) throws Exception {
        JSONObject relationship = null;
        JSONArray relationships = layerInfo(layer).getJSONArray("relationships");
        for (int i = 0; i < relationships.length(); i++) {
            if (String.valueOf(relationships.getJSONObject(i).getInt("id")).equals(params.get("relationshipId"))) {
                relationship = relationships.getJSONObject(i);
            }
        }
        if (relationship == null || params.get("objectIds") == null) {
            return error(400, "Unable to complete operation.", "Invalid or missing relationshipId or objectIds");
        }
        int related = relationship.getInt("relatedTableId");
        boolean origin = "esriRelRoleOrigin".equals(relationship.getString("role"));
        Map<String, String> filter = new LinkedHashMap<>();
        filter.put("where", params.get("definitionExpression"));
        String[] reason = new String[1];
        List<JSONObject> candidates = select(related, filter, reason);
        if (candidates == null) {
            return error(400, "Unable to complete operation.", reason[0]);
        }
        JSONArray groups = new JSONArray();
        for (String id : params.get("objectIds").split(",")) {
            JSONObject source = LAYERS.get(layer).get(Integer.valueOf(id.trim()));
            if (source == null) {
                continue;
            }
            // origin: related rows whose TREE_ID is this tree; destination: the tree this row names
            Object key = source.getJSONObject("attributes").get(relationship.getString("keyField"));
            JSONArray records = new JSONArray();
            for (JSONObject c : candidates) {
                Object other = c.getJSONObject("attributes").opt(origin ? "TREE_ID" : "OBJECTID");
                if (String.valueOf(key).equals(String.valueOf(other))) {
                    records.put(output(c, params.get("outFields"), !"false".equals(params.get("returnGeometry"))));
                }
            }
            if (records.length() > 0) {
                groups.put(new JSONObject().put("objectId", Integer.valueOf(id.trim())).put("relatedRecords", records));
            }
        }
        return new JSONObject().put("fields", layerInfo(related).getJSONArray("fields")).put("relatedRecordGroups", groups)
                .toString();
    }

    private static JSONObject result(int oid, boolean success) throws Exception {
        JSONObject r = new JSONObject().put("objectId", oid).put("success", success);
        return success ? r : r.put("error", new JSONObject().put("code", 1019).put("description", "Object is missing."));
    }

    private static String applyEdits(int layer, Map<String, String> params) throws Exception {
        TreeMap<Integer, JSONObject> store = LAYERS.get(layer);
        JSONArray adds = new JSONArray(params.getOrDefault("adds", "[]"));
        JSONArray updates = new JSONArray(params.getOrDefault("updates", "[]"));
        JSONArray addResults = new JSONArray();
        JSONArray updateResults = new JSONArray();
        JSONArray deleteResults = new JSONArray();
        for (int i = 0; i < adds.length(); i++) {
            JSONObject feature = adds.getJSONObject(i);
            int oid = ++nextId;
            JSONObject attributes = feature.optJSONObject("attributes");
            feature.put("attributes", (attributes == null ? new JSONObject() : attributes).put("OBJECTID", oid));
            if (feature.optJSONObject("geometry") != null) {
                feature.getJSONObject("geometry").remove("spatialReference");
            }
            store.put(oid, feature);
            addResults.put(result(oid, true));
        }
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.getJSONObject(i);
            int oid = update.getJSONObject("attributes").optInt("OBJECTID", -1);
            JSONObject stored = store.get(oid);
            if (stored != null) {
                JSONObject values = update.getJSONObject("attributes");
                for (String name : keys(values)) {
                    stored.getJSONObject("attributes").put(name, values.get(name));
                }
                if (update.optJSONObject("geometry") != null) {
                    stored.put("geometry", update.getJSONObject("geometry"));
                    stored.getJSONObject("geometry").remove("spatialReference");
                }
            }
            updateResults.put(result(oid, stored != null));
        }
        String deletes = params.get("deletes");
        if (deletes != null && !deletes.isEmpty()) {
            for (String id : deletes.split(",")) {
                int oid = Integer.parseInt(id.trim());
                deleteResults.put(result(oid, store.remove(oid) != null));
                ATTACHMENTS.remove(oid);
            }
        }
        return new JSONObject().put("addResults", addResults).put("updateResults", updateResults)
                .put("deleteResults", deleteResults).toString();
    }

    private static String attachments(int oid, String operation, LocalServer.Request request) throws Exception {
        if (!LAYERS.get(0).containsKey(oid)) {
            return error(404, "Feature " + oid + " not found");
        }
        TreeMap<Integer, Attachment> files = ATTACHMENTS.computeIfAbsent(oid, k -> new TreeMap<>());
        if ("attachments".equals(operation)) {
            JSONArray infos = new JSONArray();
            for (Map.Entry<Integer, Attachment> e : files.entrySet()) {
                infos.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue().name)
                        .put("contentType", e.getValue().contentType).put("size", e.getValue().data.length));
            }
            return new JSONObject().put("attachmentInfos", infos).toString();
        }
        if ("deleteAttachments".equals(operation)) {
            JSONArray results = new JSONArray();
            for (String id : request.params.getOrDefault("attachmentIds", "").split(",")) {
                if (!id.isEmpty()) {
                    results.put(result(Integer.parseInt(id.trim()), files.remove(Integer.valueOf(id.trim())) != null));
                }
            }
            return new JSONObject().put("deleteAttachmentResults", results).toString();
        }
        Map<String, Part> parts = Part.parse(request);
        Part file = parts.get("attachment");
        // Add and update take the file only from a multipart part named attachment. A file
        // referenced by an upload id, which a real service also accepts, is rejected here as an
        // invalid request.
        if (file == null || !("addAttachment".equals(operation) || "updateAttachment".equals(operation))) {
            return error(400, "Unable to complete operation.", "Invalid attachment request");
        }
        if ("addAttachment".equals(operation)) {
            int id = ++nextId;
            files.put(id, new Attachment(file.fileName, file.contentType, file.data));
            return new JSONObject().put("addAttachmentResult", result(id, true)).toString();
        }
        int id = Integer.parseInt(new String(parts.get("attachmentId").data, StandardCharsets.UTF_8).trim());
        boolean found = files.containsKey(id);
        if (found) {
            files.put(id, new Attachment(file.fileName, file.contentType, file.data));
        }
        return new JSONObject().put("updateAttachmentResult", result(id, found)).toString();
    }

    /** MapServer identify: the trees within the tolerance (in pixels of the map image) of the point. */
    private static String identify(Map<String, String> params) throws Exception {
        double[] at = envelope(params.get("geometry"));
        double[] map = envelope(params.get("mapExtent"));
        String[] display = params.getOrDefault("imageDisplay", "400,400,96").split(",");
        double tolerance = Double.parseDouble(params.getOrDefault("tolerance", "2"))
                * (map[2] - map[0]) / Double.parseDouble(display[0]);
        JSONArray results = new JSONArray();
        String layers = params.getOrDefault("layers", "all");
        // Only layer 0 is searched. A layers value without a colon, such as top or visible, counts
        // as all layers, and the tolerance uses only the map's width and the image width, not the
        // dpi or the height.
        if (layers.contains(":") && !Arrays.asList(layers.substring(layers.indexOf(':') + 1).split(",")).contains("0")) {
            return new JSONObject().put("results", results).toString();
        }
        for (JSONObject feature : LAYERS.get(0).values()) {
            JSONObject p = feature.getJSONObject("geometry");
            if (Math.hypot(p.getDouble("x") - at[0], p.getDouble("y") - at[1]) <= tolerance) {
                JSONObject attributes = feature.getJSONObject("attributes");
                JSONObject text = new JSONObject();
                for (String name : keys(attributes)) {
                    text.put(name, String.valueOf(attributes.get(name)));
                }
                JSONObject result = new JSONObject().put("layerId", 0).put("layerName", "Trees")
                        .put("displayFieldName", "NAME").put("value", attributes.getString("NAME")).put("attributes", text);
                if (!"false".equals(params.get("returnGeometry"))) {
                    result.put("geometryType", "esriGeometryPoint").put("geometry",
                            new JSONObject(p.toString()).put("spatialReference", new JSONObject(WKID)));
                }
                results.put(result);
            }
        }
        return new JSONObject().put("results", results).toString();
    }

    /** One comparison of a where clause: a field or a literal, an operator, and a field or a literal. */
    static final class Condition {
        private static final Pattern COMPARISON = Pattern.compile(
                "(?i)^\\s*('[^']*'|-?[\\d.]+|\\w+)\\s*(=|<>|!=|>=|<=|>|<|NOT\\s+IN|IN|LIKE)\\s*('[^']*'|-?[\\d.]+|\\w+|\\([^)]*\\))\\s*$");

        final String left;
        final String operator;
        final String right;
        final Set<String> fields;

        private Condition(String left, String operator, String right, Set<String> fields) {
            this.left = left;
            this.operator = operator.toUpperCase().replaceAll("\\s+", " ");
            this.right = right;
            this.fields = fields;
        }

        /** The comparisons of a where clause joined by AND; none for an empty clause. */
        static List<Condition> parse(String where, JSONArray fieldList) throws Exception {
            Set<String> fields = new HashSet<>();
            for (int i = 0; i < fieldList.length(); i++) {
                fields.add(fieldList.getJSONObject(i).getString("name"));
            }
            List<Condition> conditions = new ArrayList<>();
            if (where == null || where.trim().isEmpty()) {
                return conditions;
            }
            // Only AND joins are understood. OR, NOT, grouping parentheses and SQL functions make
            // a clause fail as invalid, where a real service takes them.
            for (String clause : where.split("(?i)\\s+AND\\s+")) {
                Matcher m = COMPARISON.matcher(clause);
                if (!m.matches()) {
                    throw new IllegalArgumentException("Invalid where clause: " + clause);
                }
                for (String side : new String[] { m.group(1), m.group(3) }) {
                    if (side.matches("[A-Za-z_]\\w*") && !fields.contains(side)) {
                        throw new IllegalArgumentException("Invalid field: " + side);
                    }
                }
                conditions.add(new Condition(m.group(1), m.group(2), m.group(3), fields));
            }
            return conditions;
        }

        private Object value(String side, JSONObject attributes) {
            if (fields.contains(side)) {
                return attributes.opt(side) == JSONObject.NULL ? null : attributes.opt(side);
            }
            return side.startsWith("'") ? side.substring(1, side.length() - 1) : (Object) Double.valueOf(side);
        }

        boolean test(JSONObject attributes) {
            Object a = value(left, attributes);
            if (operator.endsWith("IN")) {
                boolean in = false;
                for (String item : right.substring(1, right.length() - 1).split(",")) {
                    Integer c = compare(a, value(item.trim(), attributes));
                    in |= c != null && c == 0;
                }
                return a != null && in != operator.startsWith("NOT");
            }
            Object b = value(right, attributes);
            Integer c = compare(a, b);
            if (c == null) {
                return false;
            }
            if ("LIKE".equals(operator)) {
                return String.valueOf(a).matches(String.valueOf(b).replace("%", ".*").replace("_", "."));
            }
            switch (operator) {
            case "=":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case "<":
                return c < 0;
            case ">=":
                return c >= 0;
            default:
                return c <= 0;
            }
        }

        /** Numbers compare as numbers, anything else as text; null when either is null, as SQL has it. */
        private static Integer compare(Object a, Object b) {
            if (a == null || b == null || a == JSONObject.NULL || b == JSONObject.NULL) {
                return null;
            }
            if (a instanceof Number && b instanceof Number) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String fileName;
        String contentType;
        byte[] data;

        static Map<String, Part> parse(LocalServer.Request request) {
            Map<String, Part> parts = new LinkedHashMap<>();
            String type = request.header("Content-Type");
            if (type == null || !type.contains("boundary=")) {
                return parts;
            }
            String body = new String(request.body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String chunk : body.split(Pattern.quote(boundary))) {
                int end = chunk.indexOf("\r\n\r\n");
                if (end < 0) {
                    continue;
                }
                String headers = chunk.substring(0, end);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) {
                    continue;
                }
                Part part = new Part();
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                part.fileName = file.find() ? file.group(1) : null;
                Matcher ct = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
                part.contentType = ct.find() ? ct.group(1) : "application/octet-stream";
                String content = chunk.substring(end + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                part.data = content.getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), part);
            }
            return parts;
        }
    }
}
