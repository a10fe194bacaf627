package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a geoprocessing server, which can't be had here. It describes its service and its
 * task, and runs jobs: submitJob stores the inputs, the first poll finds the job executing and the
 * second runs the task on its inputs, so the job succeeds (or fails) over polls, with messages;
 * each result is then read as a typed value. The task "Summarize" takes a feature set, a title and
 * a distance, and gives a summary text, the feature count, the submission date, the distance in
 * meters, the features numbered in order and a report file in the output folders. The job
 * routes also serve other tasks' jobs, such as a map server's tile exports ({@link TileExports}).
 */
public final class GpServer {

    public static final String SERVICE = "/maps/rest/services/Analysis/GPServer";

    /** What a task does when its job runs: the results by name, each {"dataType", "value"}. */
    interface Task {
        JSONObject run(Job job) throws Exception;
    }

    /** One job: its task and inputs, and the state that polls move on. */
    static final class Job {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final Task task;
        final Map<String, String> inputs;
        final long submitted = System.currentTimeMillis();
        final String base;
        final JSONArray messages = new JSONArray();
        String status = "esriJobSubmitted";
        JSONObject results;

        Job(Task task, Map<String, String> inputs, String base) {
            this.task = task;
            this.inputs = inputs;
            this.base = base;
        }

        /** The output folder of this job, served by {@link ServerFiles}, and its URL. */
        File folder() {
            File folder = new File(ServerFiles.DIRECTORY, "jobs/" + id);
            folder.mkdirs();
            return folder;
        }

        String folderUrl() {
            return base + ServerFiles.ROOT + "/jobs/" + id;
        }
    }

    private static final Map<String, Job> JOBS = new LinkedHashMap<>();

    private GpServer() {
    }

    public static void install() throws Exception {
        ServerFiles.install();
        LocalServer.route(SERVICE, (request, exchange) -> {
            String rest = request.path.substring(SERVICE.length()).replaceAll("/+$", "");
            if (rest.isEmpty()) {
                LocalServer.sendJson(exchange, 200, new JSONObject().put("currentVersion", 10.2)
                        .put("serviceDescription", "Summaries of feature sets")
                        .put("executionType", "esriExecutionTypeAsynchronous").put("maximumRecords", 1000)
                        .put("resultMapServerName", "").put("tasks", new JSONArray().put("Summarize")).toString());
            } else if (rest.equals("/Summarize")) {
                LocalServer.sendJson(exchange, 200, summarizeInfo().toString());
            } else if (!rest.startsWith("/Summarize/")
                    || !serveJobs(request, exchange, rest.substring("/Summarize".length()), GpServer::summarize)) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Unknown task: " + rest));
            }
        });
    }

    /** The origin of the request's URL, such as "https://localhost". */
    static String base(LocalServer.Request request, HttpExchange exchange) {
        return (exchange instanceof HttpsExchange ? "https://" : "http://") + request.host;
    }

    /**
     * Serves "/submitJob" of the task, and "/jobs/{id}" and "/jobs/{id}/results/{name}" of any job,
     * below a task's URL (rest is the path after it); answers false for any other path.
     */
    static boolean serveJobs(LocalServer.Request request, HttpExchange exchange, String rest, Task task) throws Exception {
        String[] parts = rest.replaceAll("^/+", "").split("/");
        if (parts.length == 1 && parts[0].equals("submitJob")) {
            Job job = new Job(task, new LinkedHashMap<>(request.params), base(request, exchange));
            job.messages.put(message("Informative", "Submitted."));
            synchronized (JOBS) {
                JOBS.put(job.id, job);
            }
            LocalServer.sendJson(exchange, 200, status(job).toString());
            return true;
        }
        if (parts.length < 2 || !parts[0].equals("jobs")) {
            return false;
        }
        Job job;
        synchronized (JOBS) {
            job = JOBS.get(parts[1]);
        }
        if (job == null) {
            LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Job '" + parts[1] + "' does not exist or is inaccessible."));
        } else if (parts.length == 2) {
            synchronized (job) {
                advance(job);
            }
            LocalServer.sendJson(exchange, 200, status(job).toString());
        } else if (parts.length == 4 && parts[2].equals("results") && job.results != null && job.results.has(parts[3])) {
            LocalServer.sendJson(exchange, 200, new JSONObject(job.results.getJSONObject(parts[3]).toString())
                    .put("paramName", parts[3]).toString());
        } else {
            LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Job '" + job.id + "' has no "
                    + rest.substring(rest.indexOf(job.id) + job.id.length() + 1) + "."));
        }
        return true;
    }

    /** A poll: a submitted job starts executing; an executing one runs its task and ends. */
    private static void advance(Job job) throws Exception {
        if (job.status.equals("esriJobSubmitted")) {
            job.status = "esriJobExecuting";
            job.messages.put(message("Informative", "Executing..."));
        } else if (job.status.equals("esriJobExecuting")) {
            try {
                job.results = job.task.run(job);
                job.status = "esriJobSucceeded";
                job.messages.put(message("Informative", "Succeeded."));
            } catch (Exception e) {
                job.status = "esriJobFailed";
                job.messages.put(message("Error", String.valueOf(e.getMessage())));
            }
        }
    }

    private static JSONObject status(Job job) throws Exception {
        JSONObject inputs = new JSONObject();
        for (String name : job.inputs.keySet()) {
            inputs.put(name, new JSONObject().put("paramUrl", "inputs/" + name));
        }
        JSONObject results = new JSONObject();
        if (job.results != null) {
            for (Iterator<String> names = job.results.keys(); names.hasNext();) {
                String name = names.next();
                results.put(name, new JSONObject().put("paramUrl", "results/" + name));
            }
        }
        return new JSONObject().put("jobId", job.id).put("jobStatus", job.status).put("inputs", inputs)
                .put("results", results).put("messages", job.messages);
    }

    private static JSONObject message(String type, String text) throws Exception {
        return new JSONObject().put("type", "esriJobMessageType" + type).put("description", text);
    }

    /** A typed result value. */
    static JSONObject value(String dataType, Object value) throws Exception {
        return new JSONObject().put("dataType", dataType).put("value", value);
    }

    private static JSONObject summarizeInfo() throws Exception {
        JSONArray parameters = new JSONArray();
        String[][] params = {
            {"Features", "GPFeatureRecordSetLayer", "esriGPParameterDirectionInput", "esriGPParameterTypeRequired"},
            {"Title", "GPString", "esriGPParameterDirectionInput", "esriGPParameterTypeOptional"},
            {"Distance", "GPLinearUnit", "esriGPParameterDirectionInput", "esriGPParameterTypeOptional"},
            {"Summary", "GPString", "esriGPParameterDirectionOutput", "esriGPParameterTypeDerived"},
            {"Count", "GPLong", "esriGPParameterDirectionOutput", "esriGPParameterTypeDerived"},
            {"Submitted", "GPDate", "esriGPParameterDirectionOutput", "esriGPParameterTypeDerived"},
            {"Distance_Meters", "GPLinearUnit", "esriGPParameterDirectionOutput", "esriGPParameterTypeDerived"},
            {"Output_Features", "GPFeatureRecordSetLayer", "esriGPParameterDirectionOutput", "esriGPParameterTypeDerived"},
            {"Report", "GPDataFile", "esriGPParameterDirectionOutput", "esriGPParameterTypeDerived"},
        };
        for (String[] p : params) {
            parameters.put(new JSONObject().put("name", p[0]).put("displayName", p[0].replace('_', ' '))
                    .put("dataType", p[1]).put("direction", p[2]).put("parameterType", p[3]).put("category", ""));
        }
        parameters.getJSONObject(1).put("defaultValue", new JSONObject().put("paramName", "Title")
                .put("dataType", "GPString").put("value", "Features"));
        return new JSONObject().put("name", "Summarize").put("displayName", "Summarize").put("category", "")
                .put("helpUrl", "").put("executionType", "esriExecutionTypeAsynchronous").put("parameters", parameters);
    }

    private static final Map<String, Double> METERS = Map.of("esriMeters", 1.0, "esriKilometers", 1000.0,
            "esriFeet", 0.3048, "esriMiles", 1609.344);

    private static JSONObject summarize(Job job) throws Exception {
        String features = job.inputs.get("Features");
        if (features == null) {
            throw new IllegalArgumentException("Features is required.");
        }
        JSONObject set = new JSONObject(features);
        JSONArray list = set.optJSONArray("features");
        int count = list == null ? 0 : list.length();
        for (int i = 0; i < count; i++) {
            JSONObject feature = list.getJSONObject(i);
            JSONObject attributes = feature.optJSONObject("attributes");
            feature.put("attributes", (attributes == null ? new JSONObject() : attributes).put("Order", i + 1));
        }
        String title = job.inputs.containsKey("Title") ? job.inputs.get("Title") : "Features";
        String summary = title + ": " + count + " feature" + (count == 1 ? "" : "s");
        JSONObject results = new JSONObject().put("Summary", value("GPString", summary))
                .put("Count", value("GPLong", count)).put("Submitted", value("GPDate", job.submitted))
                .put("Output_Features", value("GPFeatureRecordSetLayer", set));
        if (job.inputs.containsKey("Distance")) {
            JSONObject distance = new JSONObject(job.inputs.get("Distance"));
            Double factor = METERS.get(distance.optString("units"));
            if (factor == null) {
                throw new IllegalArgumentException("Unknown units: " + distance.optString("units"));
            }
            results.put("Distance_Meters", value("GPLinearUnit", new JSONObject()
                    .put("distance", distance.getDouble("distance") * factor).put("units", "esriMeters")));
        }
        Files.write(new File(job.folder(), "report.txt").toPath(), (summary + "\n").getBytes(StandardCharsets.UTF_8));
        return results.put("Report", value("GPDataFile", new JSONObject().put("url", job.folderUrl() + "/report.txt")));
    }
}
