package host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a feature server's replicas (offline geodatabases), which can't be had here, on the
 * sync-enabled service of {@link FeatureServices}.
 * createReplica and synchronizeReplica start jobs whose status URL moves from Pending through
 * InProgress to Completed over polls; a completed createReplica has written the replica (its id,
 * name, layers, extent and generation, as JSON) into the job's output folder, served by
 * {@link ServerFiles}, and a sync advances the replica's generation and answers the edits it
 * received as uploads. unRegisterReplica forgets a replica; the uploads route takes files in
 * parts (register, uploadPart, commit), keeps the parts and refuses a commit whose checksum isn't
 * that of the parts it lists.
 */
public final class Replicas {

    public static final String SERVICE = FeatureServices.FEATURE_SERVER;

    /** Replica id to the replica as createReplica wrote it. */
    private static final Map<String, JSONObject> REPLICAS = new HashMap<>();
    /** Job id to {status, polls, result}. */
    private static final Map<String, JSONObject> JOBS = new HashMap<>();
    /** Upload id to its item. */
    private static final Map<String, JSONObject> UPLOADS = new HashMap<>();
    /** Upload id to its parts by part id. */
    private static final Map<String, Map<String, byte[]>> PARTS = new HashMap<>();

    private Replicas() {
    }

    public static void install() throws Exception {
        FeatureServices.install();
        ServerFiles.install();
        LocalServer.route(SERVICE + "/createReplica", (request, exchange) -> {
            String id = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
            String name = request.params.getOrDefault("replicaName", "replica" + (REPLICAS.size() + 1));
            JSONObject replica = new JSONObject().put("replicaID", id).put("replicaName", name).put("replicaServerGen", 1);
            if (request.params.containsKey("replicaOptions")) {
                replica.put("replicaOptions", new JSONObject(request.params.get("replicaOptions")));
            } else {
                replica.put("layers", new JSONArray(request.params.get("layers")))
                        .put("geometry", new JSONObject(request.params.get("geometry")))
                        .put("syncModel", request.params.get("syncModel"));
            }
            synchronized (REPLICAS) {
                REPLICAS.put(id, replica);
            }
            LocalServer.sendJson(exchange, 200, submit(request, exchange, replica, name + ".geodatabase", false));
        });
        LocalServer.route(SERVICE + "/synchronizeReplica", (request, exchange) -> {
            JSONObject replica = replica(request.params.get("replicaID"));
            if (replica == null) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Replica " + request.params.get("replicaID") + " not found."));
                return;
            }
            String upload = request.params.get("editsUploadId");
            JSONObject delta = new JSONObject().put("replicaID", replica.get("replicaID"))
                    .put("replicaServerGen", replica.getInt("replicaServerGen") + 1)
                    .put("edits", upload == null ? new JSONArray() : new JSONArray().put(upload));
            replica.put("replicaServerGen", delta.get("replicaServerGen"));
            LocalServer.sendJson(exchange, 200, submit(request, exchange, delta, "delta.geodatabase", upload == null));
        });
        LocalServer.route(SERVICE + "/unRegisterReplica", (request, exchange) -> {
            JSONObject replica;
            synchronized (REPLICAS) {
                replica = REPLICAS.remove(request.params.get("replicaID"));
            }
            LocalServer.sendJson(exchange, 200, replica == null
                    ? DevicePortal.error(400, "Replica " + request.params.get("replicaID") + " not found.")
                    : new JSONObject().put("success", true).toString());
        });
        LocalServer.route(SERVICE + "/jobs/", (request, exchange) -> {
            JSONObject job;
            synchronized (JOBS) {
                job = JOBS.get(request.path.substring((SERVICE + "/jobs/").length()));
            }
            if (job == null) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Job not found."));
                return;
            }
            synchronized (job) {
                String[] steps = { "Pending", "InProgress", "Completed" };
                int polls = Math.min(job.getInt("polls") + 1, steps.length - 1);
                job.put("polls", polls).put("status", steps[polls]).put("lastUpdatedTime", System.currentTimeMillis());
                JSONObject status = new JSONObject(job.toString());
                status.remove("polls");
                if (polls < steps.length - 1) {
                    status.remove("resultUrl");
                }
                LocalServer.sendJson(exchange, 200, status.toString());
            }
        });
        LocalServer.route(SERVICE + "/uploads/", (request, exchange) -> {
            String[] parts = request.path.substring((SERVICE + "/uploads/").length()).split("/");
            JSONObject item;
            if (parts[0].equals("register")) {
                item = new JSONObject().put("itemID", UUID.randomUUID().toString().replace("-", ""))
                        .put("itemName", request.params.get("itemName")).put("parts", 0).put("status", "partially_completed");
                synchronized (UPLOADS) {
                    UPLOADS.put(item.getString("itemID"), item);
                    PARTS.put(item.getString("itemID"), new HashMap<>());
                }
            } else {
                synchronized (UPLOADS) {
                    item = UPLOADS.get(parts[0]);
                }
                if (item == null || parts.length < 2) {
                    LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Upload " + parts[0] + " not found."));
                    return;
                }
                if (parts[1].equals("uploadPart")) {
                    Map<String, FeatureServices.Part> part = FeatureServices.Part.parse(request);
                    PARTS.get(parts[0]).put(new String(part.get("partId").data, StandardCharsets.UTF_8), part.get("file").data);
                    item.put("parts", item.getInt("parts") + 1);
                } else if (!checksum(PARTS.get(parts[0]), request.params.get("parts")).equals(request.params.get("checksum"))) {
                    LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "The checksum isn't that of the parts."));
                    return;
                } else {
                    item.put("status", "completed");
                }
            }
            LocalServer.sendJson(exchange, 200, new JSONObject().put("success", true).put("item", item).toString());
        });
    }

    /** The MD5 of the listed parts in their order, as the client sends it: the digest's bytes read as text. */
    private static String checksum(Map<String, byte[]> received, String list) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (String id : list.split(",")) {
            md5.update(received.getOrDefault(id, new byte[0]));
        }
        return new String(md5.digest());
    }

    private static JSONObject replica(String id) {
        synchronized (REPLICAS) {
            return id == null ? null : REPLICAS.get(id);
        }
    }

    /** Starts a job whose result is the given JSON, written as a file; answers its status URL. */
    private static String submit(LocalServer.Request request, com.sun.net.httpserver.HttpExchange exchange,
            JSONObject result, String fileName, boolean noEdits) throws Exception {
        String base = GpServer.base(request, exchange);
        String id = UUID.randomUUID().toString().replace("-", "");
        long now = System.currentTimeMillis();
        JSONObject job = new JSONObject().put("polls", 0).put("status", "Pending").put("submissionTime", now)
                .put("lastUpdatedTime", now).put("replicaID", result.get("replicaID"))
                .put("replicaServerGen", result.get("replicaServerGen"))
                .put("responseType", noEdits ? "esriReplicaResponseTypeNoEdits" : "esriReplicaResponseTypeData");
        if (result.has("replicaName")) {
            job.put("replicaName", result.get("replicaName"));
        }
        if (!noEdits) {
            File folder = new File(ServerFiles.DIRECTORY, "jobs/" + id);
            folder.mkdirs();
            Files.write(new File(folder, fileName).toPath(), result.toString().getBytes(StandardCharsets.UTF_8));
            job.put("resultUrl", base + ServerFiles.ROOT + "/jobs/" + id + "/" + fileName);
        }
        synchronized (JOBS) {
            JOBS.put(id, job);
        }
        return new JSONObject().put("statusUrl", base + SERVICE + "/jobs/" + id).toString();
    }
}
