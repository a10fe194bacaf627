/*
 * Serves an in-memory address table that install loads from the CSV, skipping its header line,
 * after starting the local server. Every request below ROOT reads that one static list, so install
 * must run before any query, and each call to install replaces the list. The operation is the path
 * after ROOT with its slashes trimmed, and the empty path gives the service description.
 * Candidates are ranked by word overlap and edit distance, not by a real geocoder's ranking, and
 * the WGS84 coordinates of each row are reprojected through NAServer into the outSR.
 */
package host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a geocode service, which can't be had here: the addresses of a small town, one a
 * line in stubs/run-data/addresses.csv (Address, City, Postal, and the point in WGS84). A query's
 * words are matched against each address's words, a misspelt word counting for less, and the
 * addresses come back best first with that score (findAddressCandidates, find, geocodeAddresses);
 * reverseGeocode answers the nearest address within the distance; suggest lists the addresses whose
 * words begin with the text's words. Locations are answered in the request's outSR, and a location
 * to reverse geocode is read in its own. It serves the path of the default world geocoder, whose host
 * stubs/run-data/hosts points here.
 */
public final class GeocodeServer {

    public static final String ROOT = "/arcgis/rest/services/World/GeocodeServer";
    private static final File TABLE = new File("stubs/run-data/addresses.csv");
    private static final String[] FIELDS = {"Address", "City", "Postal"};
    private static final JSONObject WGS84 = new JSONObject(Map.of("wkid", 4326));
    /** Candidates that score below this are left out. */
    private static final int MIN_SCORE = 50;

    private static List<String[]> addresses;

    private GeocodeServer() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        List<String> lines = Files.readAllLines(TABLE.toPath());
        addresses = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            addresses.add(line.split(","));
        }
        LocalServer.route(ROOT, (request, exchange) -> {
            Map<String, String> params = request.params;
            String operation = request.path.substring(ROOT.length()).replaceAll("^/+|/+$", "");
            int max = Integer.parseInt(params.getOrDefault("maxLocations", "20"));
            JSONObject out = NAServer.sr(params.get("outSR"));
            JSONObject answer = new JSONObject().put("spatialReference", out);
            switch (operation) {
                case "":
                    answer.put("serviceDescription", "Addresses of " + addresses.get(0)[1])
                            .put("addressFields", fields(FIELDS))
                            .put("singleLineAddressField", fields("SingleLine").get(0))
                            .put("candidateFields", fields("Address", "City", "Postal", "Score", "Match_addr"))
                            .put("locatorProperties", new JSONObject().put("MinimumCandidateScore", MIN_SCORE));
                    break;
                case "findAddressCandidates":
                    StringBuilder text = new StringBuilder(params.getOrDefault("SingleLine", ""));
                    for (String field : FIELDS) {
                        text.append(' ').append(params.getOrDefault(field, ""));
                    }
                    answer.put("candidates", candidates(text.toString(), max, false, out));
                    break;
                case "find":
                    answer.put("locations", candidates(params.get("text"), max, true, out));
                    break;
                case "geocodeAddresses":
                    JSONArray locations = new JSONArray();
                    JSONArray records = new JSONObject(params.get("addresses")).getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i).getJSONObject("attributes");
                        StringBuilder address = new StringBuilder();
                        for (Iterator<String> fields = record.keys(); fields.hasNext();) {
                            String field = fields.next();
                            address.append(field.equals("OBJECTID") ? "" : record.getString(field) + " ");
                        }
                        JSONArray best = candidates(address.toString(), 1, false, out);
                        JSONObject location = best.length() > 0 ? best.getJSONObject(0) : new JSONObject()
                                .put("address", "").put("score", 0).put("attributes", new JSONObject());
                        location.getJSONObject("attributes").put("ResultID", record.get("OBJECTID"))
                                .put("Status", best.length() == 0 ? "U" : "M");
                        locations.put(location);
                    }
                    answer.put("locations", locations);
                    break;
                case "reverseGeocode":
                    double[] point = point(params.get("location"));
                    String[] nearest = addresses.stream().min(Comparator.comparingDouble(
                            row -> meters(row, point))).get();
                    if (meters(nearest, point) > Double.parseDouble(params.getOrDefault("distance", "100"))) {
                        LocalServer.sendJson(exchange, 200,
                                DevicePortal.error(400, "Unable to find address for the specified location."));
                        return;
                    }
                    answer.put("address", attributes(nearest)).put("location", location(nearest, out));
                    break;
                case "suggest":
                    JSONArray suggestions = new JSONArray();
                    List<String> words = words(params.get("text"));
                    for (String[] row : addresses) {
                        List<String> rowWords = words(full(row));
                        if (suggestions.length() < Integer.parseInt(params.getOrDefault("maxSuggestions", "5"))
                                && words.stream().allMatch(w -> rowWords.stream().anyMatch(r -> r.startsWith(w)))) {
                            suggestions.put(new JSONObject().put("text", full(row)).put("isCollection", false)
                                    .put("magicKey", "row" + addresses.indexOf(row)));
                        }
                    }
                    answer = new JSONObject().put("suggestions", suggestions);
                    break;
                default:
                    LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Unknown operation " + operation));
                    return;
            }
            LocalServer.sendJson(exchange, 200, answer.toString());
        });
    }

    /**
     * The addresses that match the text, best first: a candidate {address, location, score,
     * attributes}, or, for find, a location {name, extent, feature}.
     */
    private static JSONArray candidates(String text, int max, boolean asFeature, JSONObject out) throws Exception {
        List<String> query = words(text);
        List<Object[]> scored = new ArrayList<>();
        for (String[] row : addresses) {
            List<String> rowWords = words(full(row));
            double matched = 0;
            for (String word : query) {
                matched += rowWords.stream().mapToDouble(r -> similarity(word, r)).max().orElse(0);
            }
            // Each query word takes its best similarity over the row's words, and the score is the
            // mean of these as a percentage. For example, the query "mian st" against a row
            // holding "main" and "st" gives (0.5 + 1) / 2, so 75. A query with no words scores 0
            // and so never reaches MIN_SCORE.
            long score = query.isEmpty() ? 0 : Math.round(100 * matched / query.size());
            if (score >= MIN_SCORE) {
                scored.add(new Object[] {score, row});
            }
        }
        scored.sort(Comparator.comparingLong(s -> -(Long) s[0]));
        JSONArray candidates = new JSONArray();
        for (Object[] s : scored.subList(0, Math.min(max, scored.size()))) {
            String[] row = (String[]) s[1];
            JSONObject attributes = attributes(row).put("Score", s[0]);
            if (asFeature) {
                double x = Double.parseDouble(row[3]), y = Double.parseDouble(row[4]);
                double[] low = NAServer.project(new double[] {x - 0.001, y - 0.001}, WGS84, out);
                double[] high = NAServer.project(new double[] {x + 0.001, y + 0.001}, WGS84, out);
                candidates.put(new JSONObject().put("name", full(row))
                        .put("extent", new JSONObject().put("xmin", low[0]).put("ymin", low[1])
                                .put("xmax", high[0]).put("ymax", high[1]).put("spatialReference", out))
                        .put("feature", new JSONObject().put("geometry", location(row, out)).put("attributes", attributes)));
            } else {
                candidates.put(new JSONObject().put("address", full(row)).put("location", location(row, out))
                        .put("score", s[0]).put("attributes", attributes));
            }
        }
        return candidates;
    }

    /** 1 for the same word, less for a misspelt one (letters differ in at most two places), else 0. */
    private static double similarity(String word, String other) {
        if (word.equals(other)) {
            return 1;
        }
        if (!word.matches("[a-z]{3,}") || !other.matches("[a-z]{3,}")) {
            return 0;
        }
        int[][] d = new int[word.length() + 1][other.length() + 1];
        for (int i = 0; i <= word.length(); i++) {
            for (int j = 0; j <= other.length(); j++) {
                d[i][j] = i == 0 ? j : j == 0 ? i : Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1),
                        d[i - 1][j - 1] + (word.charAt(i - 1) == other.charAt(j - 1) ? 0 : 1));
            }
        }
        int edits = d[word.length()][other.length()];
        return edits > 2 ? 0 : 1 - (double) edits / Math.max(word.length(), other.length());
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(
                (text == null ? "" : text).toLowerCase().split("[^a-z0-9]+")));
        words.removeIf(String::isEmpty);
        return words;
    }

    private static String full(String[] row) {
        return row[0] + ", " + row[1] + ", " + row[2];
    }

    private static JSONObject attributes(String[] row) throws Exception {
        JSONObject attributes = new JSONObject().put("Match_addr", full(row));
        for (int i = 0; i < FIELDS.length; i++) {
            attributes.put(FIELDS[i], row[i]);
        }
        return attributes;
    }

    private static JSONObject location(String[] row, JSONObject out) throws Exception {
        double[] xy = NAServer.project(new double[] {Double.parseDouble(row[3]), Double.parseDouble(row[4])}, WGS84, out);
        return new JSONObject().put("x", xy[0]).put("y", xy[1]).put("spatialReference", out);
    }

    private static double meters(String[] row, double[] point) {
        return NAServer.meters(Double.parseDouble(row[3]), Double.parseDouble(row[4]), point[0], point[1]);
    }

    /** A point given as JSON {x, y, spatialReference} or as "x,y", in WGS84. */
    static double[] point(String text) throws Exception {
        if (text.trim().startsWith("{")) {
            JSONObject json = new JSONObject(text);
            return NAServer.project(new double[] {json.getDouble("x"), json.getDouble("y")},
                    NAServer.sr(json.opt("spatialReference")), WGS84);
        }
        String[] xy = text.split(",");
        return new double[] {Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim())};
    }

    private static JSONArray fields(String... names) throws Exception {
        JSONArray fields = new JSONArray();
        for (String name : names) {
            fields.put(new JSONObject().put("name", name).put("alias", name).put("required", false)
                    .put("type", name.equals("Score") ? "esriFieldTypeDouble" : "esriFieldTypeString"));
        }
        return fields;
    }
}
