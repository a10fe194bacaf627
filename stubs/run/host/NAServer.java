/*
 * Each solve builds a fresh Network from the streets file, so nothing snapped or barred outlives
 * the request. Input points are projected into WGS84 and snapped onto the nearest edge, which is
 * split at a new node; only after that are barred edges removed. Network.solve then runs Dijkstra
 * from one origin at a time, leaving cost and via for path, partly and the ranking code to read
 * until the next solve. The output spatial reference is parsed from outSR into the ThreadLocal OUT
 * before any solve, because xy, featureSet, compress and the directions envelope all project
 * through it. An IllegalArgumentException becomes a 400 error body sent with status 200, and other
 * exceptions go on to LocalServer.
 */
package host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateList;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Stand-in for a network-analysis service, which can't be had here: the streets of a small town,
 * each a line with a speed, in stubs/run-data/streets.json (WGS84). Each input point is snapped onto
 * its nearest street, and the shortest paths along the streets by the impedance (Minutes or
 * Meters) answer the three layers: Route follows them through the stops in their order, or in the
 * order of least cost with findBestSequence, with its totals, one direction a street and each
 * stop's Sequence; ClosestFacility ranks the facilities by their cost from each incident;
 * ServiceArea gives for each break the hull of what is reachable within it, so the areas of a
 * facility are nested. Each goes around the streets that its barriers close, and answers the
 * barriers it was sent when asked to return them. A layer's own URL describes its defaults and
 * its network. Input points and barriers are taken into WGS84 from their spatial reference, and
 * the answer is in the request's outSR.
 */
public final class NAServer {

    public static final String ROOT = "/arcgis/rest/services/Millbrook/NAServer";
    private static final File STREETS = new File("stubs/run-data/streets.json");
    private static final JSONObject WGS84 = new JSONObject(Map.of("wkid", 4326));
    private static final double METERS_PER_DEGREE = 111320;
    private static final Map<String, CoordinateTransform> TRANSFORMS = new HashMap<>();
    /** The spatial reference of the answer being built on this thread. */
    private static final ThreadLocal<JSONObject> OUT = new ThreadLocal<>();

    /** A piece of street between two nodes. */
    private static final class Edge {
        int from;
        int to;
        String street;
        double meters;
        double minutesPerMeter;

        double cost(boolean minutes) {
            return minutes ? meters * minutesPerMeter : meters;
        }
    }

    /** The streets as nodes and edges, with the points of a request snapped in. */
    private static final class Network {
        final List<double[]> nodes = new ArrayList<>();
        final List<Edge> edges = new ArrayList<>();
        double[] cost;
        int[] via;

        Network() throws Exception {
            JSONArray streets = new JSONArray(new String(Files.readAllBytes(STREETS.toPath())));
            for (int i = 0; i < streets.length(); i++) {
                JSONObject street = streets.getJSONObject(i);
                JSONArray path = street.getJSONArray("path");
                for (int j = 1; j < path.length(); j++) {
                    add(node(path.getJSONArray(j - 1)), node(path.getJSONArray(j)), street.getString("name"),
                            60 / (street.getDouble("speed") * 1000));
                }
            }
        }

        private int node(JSONArray xy) throws JSONException {
            for (int i = 0; i < nodes.size(); i++) {
                if (nodes.get(i)[0] == xy.getDouble(0) && nodes.get(i)[1] == xy.getDouble(1)) {
                    return i;
                }
            }
            nodes.add(new double[] {xy.getDouble(0), xy.getDouble(1)});
            return nodes.size() - 1;
        }

        private void add(int from, int to, String street, double minutesPerMeter) {
            Edge edge = new Edge();
            edge.from = from;
            edge.to = to;
            edge.street = street;
            edge.meters = meters(nodes.get(from), nodes.get(to));
            edge.minutesPerMeter = minutesPerMeter;
            edges.add(edge);
        }

        /** The node at the point of the nearest street that is nearest to (x, y), splitting the street there. */
        int snap(double x, double y) {
            Edge nearest = null;
            double best = Double.MAX_VALUE;
            double along = 0;
            double scale = Math.cos(Math.toRadians(y));
            for (Edge edge : edges) {
                double[] a = nodes.get(edge.from);
                double[] b = nodes.get(edge.to);
                double dx = (b[0] - a[0]) * scale;
                double dy = b[1] - a[1];
                double t = Math.max(0, Math.min(1, ((x - a[0]) * scale * dx + (y - a[1]) * dy) / (dx * dx + dy * dy)));
                double d = meters(x, y, a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]));
                if (d < best) {
                    best = d;
                    nearest = edge;
                    along = t;
                }
            }
            if (along == 0 || along == 1) {
                return along == 0 ? nearest.from : nearest.to;
            }
            double[] a = nodes.get(nearest.from);
            double[] b = nodes.get(nearest.to);
            nodes.add(new double[] {a[0] + along * (b[0] - a[0]), a[1] + along * (b[1] - a[1])});
            int node = nodes.size() - 1;
            edges.remove(nearest);
            add(nearest.from, node, nearest.street, nearest.minutesPerMeter);
            add(node, nearest.to, nearest.street, nearest.minutesPerMeter);
            return node;
        }

        /** The least cost of each node from the origin, and the edge each is reached by (Dijkstra). */
        void solve(int origin, boolean minutes) {
            cost = new double[nodes.size()];
            via = new int[nodes.size()];
            Arrays.fill(cost, Double.MAX_VALUE);
            Arrays.fill(via, -1);
            boolean[] done = new boolean[nodes.size()];
            cost[origin] = 0;
            for (int n = origin; n >= 0; n = next(done)) {
                done[n] = true;
                for (int e = 0; e < edges.size(); e++) {
                    Edge edge = edges.get(e);
                    int other = edge.from == n ? edge.to : edge.to == n ? edge.from : -1;
                    if (other >= 0 && cost[n] + edge.cost(minutes) < cost[other]) {
                        cost[other] = cost[n] + edge.cost(minutes);
                        via[other] = e;
                    }
                }
            }
        }

        private int next(boolean[] done) {
            int next = -1;
            for (int i = 0; i < cost.length; i++) {
                if (!done[i] && cost[i] < Double.MAX_VALUE && (next < 0 || cost[i] < cost[next])) {
                    next = i;
                }
            }
            return next;
        }

        /** The edges from the last solve's origin to the node, in order, or null when it can't be reached. */
        List<Edge> path(int node) {
            if (cost[node] == Double.MAX_VALUE) {
                return null;
            }
            List<Edge> path = new ArrayList<>();
            for (int n = node; via[n] >= 0; ) {
                Edge edge = edges.get(via[n]);
                path.add(0, edge);
                n = edge.from == n ? edge.to : edge.from;
            }
            return path;
        }
    }

    private NAServer() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        LocalServer.route(ROOT, (request, exchange) -> {
            String[] path = request.path.substring(ROOT.length()).replaceAll("^/+|/+$", "").split("/");
            Map<String, String> params = request.params;
            String answer;
            try {
                OUT.set(sr(params.get("outSR")));
                // Only the operation after the layer name is checked, so solve,
                // solveClosestFacility and solveServiceArea run under any layer name, while a real
                // service answers only for the layers it has.
                if (path.length == 1) {
                    answer = layer(path[0]).toString();
                } else if (path[1].equals("solve")) {
                    answer = route(params).toString();
                } else if (path[1].equals("solveClosestFacility")) {
                    answer = closestFacility(params).toString();
                } else if (path[1].equals("solveServiceArea")) {
                    answer = serviceArea(params).toString();
                } else {
                    answer = DevicePortal.error(400, "Unknown operation " + path[1]);
                }
            } catch (IllegalArgumentException e) {
                answer = DevicePortal.error(400, e.getMessage());
            }
            LocalServer.sendJson(exchange, 200, answer);
        });
    }

    /** The description of a layer: its network, and the defaults of its solve. */
    private static JSONObject layer(String name) throws Exception {
        JSONArray attributes = new JSONArray()
                .put(new JSONObject().put("name", "Minutes").put("usageType", "esriNAUTCost")
                        .put("units", "esriNAUMinutes").put("parameterNames", new JSONArray()))
                .put(new JSONObject().put("name", "Meters").put("usageType", "esriNAUTCost")
                        .put("units", "esriNAUMeters").put("parameterNames", new JSONArray()));
        // The description is fixed: it advertises restrictUTurns, useHierarchy, outputLineType and
        // directions styles, but no solve here reads them, whereas a real network-analysis service
        // applies such solve options.
        JSONObject layer = new JSONObject().put("layerName", name)
                .put("networkDataset", new JSONObject().put("name", "Millbrook_Streets")
                        .put("networkAttributes", attributes))
                .put("impedance", "Minutes").put("accumulateAttributeNames", new JSONArray().put("Meters"))
                .put("restrictionAttributeNames", new JSONArray()).put("restrictUTurns", "esriNFSBAllowBacktrack")
                .put("outputLineType", "esriNAOutputLineTrueShape").put("useHierarchy", false)
                .put("directionsLanguage", "en").put("directionsLengthUnits", "esriNAUMiles")
                .put("directionsTimeAttribute", "Minutes").put("directionsStyleName", "NA Desktop")
                .put("directionsSupportedLanguages", new JSONArray().put("en"))
                .put("directionsStyleNames", new JSONArray().put("NA Desktop"));
        switch (name) {
            case "Route":
                return layer.put("layerType", "esriNAServerRouteLayer").put("findBestSequence", false)
                        .put("preserveFirstStop", true).put("preserveLastStop", true)
                        .put("ignoreInvalidLocations", true).put("useTimeWindows", false);
            case "ClosestFacility":
                return layer.put("layerType", "esriNAServerClosestFacilityLayer").put("defaultTargetFacilityCount", 1);
            case "ServiceArea":
                return layer.put("layerType", "esriNAServerServiceAreaLayer")
                        .put("defaultBreaks", new JSONArray().put(5).put(10));
            default:
                throw new IllegalArgumentException("Layer " + name + " not found");
        }
    }

    private static JSONObject route(Map<String, String> params) throws Exception {
        Network network = new Network();
        JSONArray stops = features(params.get("stops"), "Stops");
        if (stops.length() < 2) {
            throw new IllegalArgumentException("Insufficient number of stops");
        }
        boolean minutes = minutes(params);
        List<List<Edge>> legs = new ArrayList<>();
        int[] nodes = snap(network, stops);
        bar(network, params);
        int[] order = order(network, nodes, minutes, params);
        for (int i = 1; i < order.length; i++) {
            network.solve(nodes[order[i - 1]], minutes);
            legs.add(reachable(network.path(nodes[order[i]])));
        }
        String[] names = new String[stops.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = name(stops, order[i], "Location");
            JSONObject stop = stops.getJSONObject(order[i]);
            JSONObject attributes = stop.optJSONObject("attributes");
            stop.put("attributes", (attributes == null ? new JSONObject() : attributes).put("Sequence", i + 1));
        }
        String name = names[0] + " - " + names[names.length - 1];
        JSONObject answer = new JSONObject().put("messages", new JSONArray());
        JSONArray routes = new JSONArray().put(trip(network, nodes[order[0]], legs, 1, name));
        answer.put("routes", featureSet("esriGeometryPolyline", routes));
        if ("true".equals(params.get("returnDirections"))) {
            answer.put("directions", new JSONArray().put(directions(network, nodes[order[0]], legs, names, 1, params)));
        }
        if ("true".equals(params.get("returnStops"))) {
            answer.put("stops", featureSet("esriGeometryPoint", stops));
        }
        return barriers(answer, params);
    }

    /**
     * The order in which to visit the stops: as given, or with findBestSequence the order of least
     * total cost, trying each, that keeps the first and the last stop where preserveFirstStop and
     * preserveLastStop ask (the layer's default is to keep both).
     */
    private static int[] order(Network network, int[] nodes, boolean minutes, Map<String, String> params) {
        int[] order = new int[nodes.length];
        Arrays.setAll(order, i -> i);
        if (!"true".equals(params.get("findBestSequence"))) {
            return order;
        }
        double[][] cost = new double[nodes.length][];
        for (int i = 0; i < nodes.length; i++) {
            network.solve(nodes[i], minutes);
            cost[i] = Arrays.stream(nodes).mapToDouble(node -> network.cost[node]).toArray();
        }
        int[] best = order.clone();
        permute(order, "false".equals(params.get("preserveFirstStop")) ? 0 : 1,
                "false".equals(params.get("preserveLastStop")) ? nodes.length : nodes.length - 1,
                cost, best, Double.POSITIVE_INFINITY);
        return best;
    }

    /** Tries each order of the stops at positions from to end - 1; best takes the one of least cost below least. */
    private static double permute(int[] order, int from, int end, double[][] cost, int[] best, double least) {
        if (from >= end - 1) {
            double total = 0;
            for (int i = 1; i < order.length; i++) {
                total += cost[order[i - 1]][order[i]];
            }
            if (total < least) {
                System.arraycopy(order, 0, best, 0, order.length);
            }
            return Math.min(total, least);
        }
        for (int i = from; i < end; i++) {
            int stop = order[i];
            order[i] = order[from];
            order[from] = stop;
            least = permute(order, from + 1, end, cost, best, least);
            order[from] = order[i];
            order[i] = stop;
        }
        return least;
    }

    /**
     * Takes out of the network the pieces of street that the barriers close: those that meet at a
     * point barrier, located on its street as a stop is, and those that a polyline barrier crosses
     * or a polygon barrier (its rings taken even-odd, as holes are) reaches into.
     */
    private static void bar(Network network, Map<String, String> params) throws Exception {
        if (params.get("barriers") != null) {
            for (int node : snap(network, features(params.get("barriers"), "Barriers"))) {
                network.edges.removeIf(edge -> edge.from == node || edge.to == node);
            }
        }
        GeometryFactory factory = new GeometryFactory();
        List<Geometry> closed = new ArrayList<>();
        for (String kind : List.of("Polyline", "Polygon")) {
            JSONArray features = shapes(params.get(kind.toLowerCase() + "Barriers"), kind, WGS84);
            for (int i = 0; i < features.length(); i++) {
                JSONArray parts = features.getJSONObject(i).getJSONObject("geometry")
                        .getJSONArray(kind.equals("Polyline") ? "paths" : "rings");
                Geometry shape = factory.createPolygon();
                for (int p = 0; p < parts.length(); p++) {
                    CoordinateList points = new CoordinateList();
                    for (int k = 0; k < parts.getJSONArray(p).length(); k++) {
                        JSONArray xy = parts.getJSONArray(p).getJSONArray(k);
                        points.add(new Coordinate(xy.getDouble(0), xy.getDouble(1)));
                    }
                    if (kind.equals("Polyline")) {
                        shape = shape.union(factory.createLineString(points.toCoordinateArray()));
                    } else {
                        points.closeRing();
                        shape = shape.symDifference(factory.createPolygon(points.toCoordinateArray()));
                    }
                }
                closed.add(shape);
            }
        }
        network.edges.removeIf(edge -> closed.stream().anyMatch(shape -> shape.intersects(factory.createLineString(
                new Coordinate[] {coordinate(network.nodes.get(edge.from)), coordinate(network.nodes.get(edge.to))}))));
    }

    /** The answer with the barriers that were sent, in its spatial reference, of each kind whose return… is true. */
    private static JSONObject barriers(JSONObject answer, Map<String, String> params) throws Exception {
        if (params.get("barriers") != null && "true".equals(params.get("returnBarriers"))) {
            answer.put("barriers", featureSet("esriGeometryPoint", features(params.get("barriers"), "Barriers")));
        }
        for (String kind : List.of("Polyline", "Polygon")) {
            String json = params.get(kind.toLowerCase() + "Barriers");
            if (json != null && "true".equals(params.get("return" + kind + "Barriers"))) {
                answer.put(kind.toLowerCase() + "Barriers",
                        featureSet("esriGeometry" + kind, shapes(json, kind, OUT.get())));
            }
        }
        return answer;
    }

    /**
     * The features of a Polyline or Polygon barrier set (none when it isn't given), their vertices
     * taken into the spatial reference to.
     */
    private static JSONArray shapes(String json, String kind, JSONObject to) throws Exception {
        JSONObject set = new JSONObject(json == null ? "{\"features\":[]}" : json);
        JSONArray features = set.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject geometry = features.getJSONObject(i).getJSONObject("geometry");
            JSONObject sr = sr(geometry.has("spatialReference") ? geometry.remove("spatialReference")
                    : set.opt("spatialReference"));
            JSONArray parts = geometry.getJSONArray(kind.equals("Polyline") ? "paths" : "rings");
            for (int p = 0; p < parts.length(); p++) {
                for (int k = 0; k < parts.getJSONArray(p).length(); k++) {
                    JSONArray xy = parts.getJSONArray(p).getJSONArray(k);
                    double[] point = project(new double[] {xy.getDouble(0), xy.getDouble(1)}, sr, to);
                    parts.getJSONArray(p).put(k, new JSONArray().put(point[0]).put(point[1]));
                }
            }
        }
        return features;
    }

    private static Coordinate coordinate(double[] point) {
        return new Coordinate(point[0], point[1]);
    }

    private static JSONObject closestFacility(Map<String, String> params) throws Exception {
        Network network = new Network();
        JSONArray facilities = features(params.get("facilities"), "Facilities");
        JSONArray incidents = features(params.get("incidents"), "Incidents");
        boolean minutes = minutes(params);
        int[] facilityNodes = snap(network, facilities);
        int[] incidentNodes = snap(network, incidents);
        bar(network, params);
        int count = Integer.parseInt(params.getOrDefault("defaultTargetFacilityCount", "1"));
        JSONArray routes = new JSONArray();
        JSONArray directions = new JSONArray();
        for (int i = 0; i < incidentNodes.length; i++) {
            network.solve(incidentNodes[i], minutes);
            Integer[] ranked = new Integer[facilityNodes.length];
            for (int f = 0; f < ranked.length; f++) {
                ranked[f] = f;
            }
            double[] cost = network.cost;
            Arrays.sort(ranked, (a, b) -> Double.compare(cost[facilityNodes[a]], cost[facilityNodes[b]]));
            for (int rank = 0; rank < Math.min(count, ranked.length); rank++) {
                int f = ranked[rank];
                List<List<Edge>> legs = List.of(reachable(network.path(facilityNodes[f])));
                String[] ends = {name(incidents, i, "Location"), name(facilities, f, "Facility")};
                String name = ends[0] + " - " + ends[1];
                JSONObject route = trip(network, incidentNodes[i], legs, routes.length() + 1, name);
                route.getJSONObject("attributes").put("FacilityID", f + 1).put("IncidentID", i + 1)
                        .put("FacilityRank", rank + 1);
                directions.put(directions(network, incidentNodes[i], legs, ends, routes.length() + 1, params));
                routes.put(route);
            }
        }
        JSONObject answer = new JSONObject().put("messages", new JSONArray());
        if (!"false".equals(params.get("returnCFRoutes"))) {
            answer.put("routes", featureSet("esriGeometryPolyline", routes));
        }
        if ("true".equals(params.get("returnDirections"))) {
            answer.put("directions", directions);
        }
        if ("true".equals(params.get("returnFacilities"))) {
            answer.put("facilities", featureSet("esriGeometryPoint", facilities));
        }
        if ("true".equals(params.get("returnIncidents"))) {
            answer.put("incidents", featureSet("esriGeometryPoint", incidents));
        }
        return barriers(answer, params);
    }

    private static JSONObject serviceArea(Map<String, String> params) throws Exception {
        Network network = new Network();
        JSONArray facilities = features(params.get("facilities"), "Facilities");
        boolean minutes = minutes(params);
        int[] nodes = snap(network, facilities);
        bar(network, params);
        double[] breaks = Arrays.stream(params.getOrDefault("defaultBreaks", "5,10").split(","))
                .mapToDouble(Double::parseDouble).sorted().toArray();
        JSONArray polygons = new JSONArray();
        for (int f = 0; f < nodes.length; f++) {
            network.solve(nodes[f], minutes);
            for (double limit : breaks) {
                List<double[]> reached = new ArrayList<>();
                for (int n = 0; n < network.nodes.size(); n++) {
                    if (network.cost[n] <= limit) {
                        reached.add(network.nodes.get(n));
                    }
                }
                for (Edge edge : network.edges) {
                    reached.addAll(partly(network, edge.from, edge.to, edge.cost(minutes), limit));
                    reached.addAll(partly(network, edge.to, edge.from, edge.cost(minutes), limit));
                }
                JSONArray ring = new JSONArray();
                // Each area is the convex hull of the reached nodes and of the points where a
                // break falls inside an edge, so it can take in ground between streets, unlike a
                // real service, which draws the area along the reached streets.
                for (double[] point : hull(reached)) {
                    ring.put(xy(point));
                }
                polygons.put(new JSONObject().put("geometry", new JSONObject().put("rings", new JSONArray().put(ring)))
                        .put("attributes", new JSONObject().put("ObjectID", polygons.length() + 1)
                                .put("FacilityID", f + 1).put("FromBreak", 0).put("ToBreak", limit)
                                .put("Name", name(facilities, f, "Facility") + " : 0 - " + limit)));
            }
        }
        JSONObject answer = new JSONObject().put("messages", new JSONArray())
                .put("saPolygons", featureSet("esriGeometryPolygon", polygons));
        if ("true".equals(params.get("returnFacilities"))) {
            answer.put("facilities", featureSet("esriGeometryPoint", facilities));
        }
        return barriers(answer, params);
    }

    /** The point along the edge where the cost from its start reaches the limit, when the limit falls on it. */
    private static List<double[]> partly(Network network, int from, int to, double cost, double limit) {
        double start = network.cost[from];
        if (start > limit || start + cost <= limit) {
            return List.of();
        }
        double t = (limit - start) / cost;
        double[] a = network.nodes.get(from);
        double[] b = network.nodes.get(to);
        return List.of(new double[] {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])});
    }

    /** The convex hull of the points as a closed ring, clockwise (monotone chain). */
    private static List<double[]> hull(List<double[]> points) {
        points.sort((a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
        List<double[]> hull = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            int start = hull.size();
            for (double[] p : points) {
                while (hull.size() >= start + 2
                        && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) >= 0) {
                    hull.remove(hull.size() - 1);
                }
                hull.add(p);
            }
            hull.remove(hull.size() - 1);
            points = new ArrayList<>(points);
            Collections.reverse(points);
        }
        if (!hull.isEmpty()) {
            hull.add(hull.get(0));
        }
        return hull;
    }

    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    /** A route as a feature: its path through the legs, its name and its totals by cost attribute. */
    private static JSONObject trip(Network network, int start, List<List<Edge>> legs, int id, String name)
            throws Exception {
        JSONArray path = new JSONArray();
        int node = start;
        path.put(xy(network.nodes.get(node)));
        double meters = 0;
        double minutes = 0;
        for (List<Edge> leg : legs) {
            for (Edge edge : leg) {
                node = edge.from == node ? edge.to : edge.from;
                path.put(xy(network.nodes.get(node)));
                meters += edge.meters;
                minutes += edge.cost(true);
            }
        }
        return new JSONObject().put("geometry", new JSONObject().put("paths", new JSONArray().put(path)))
                .put("attributes", new JSONObject().put("ObjectID", id).put("Name", name)
                        .put("Total_Minutes", minutes).put("Total_Meters", meters));
    }

    /** A route's directions: a start, one direction a street with its turn, each stop, and a summary. */
    private static JSONObject directions(Network network, int start, List<List<Edge>> legs, String[] stops, int id,
            Map<String, String> params) throws Exception {
        String name = stops[0] + " - " + stops[stops.length - 1];
        double unit = Map.of("esriNAUMiles", 1 / 1609.344, "esriNAUKilometers", 0.001, "esriNAUMeters", 1.0,
                "esriNAUFeet", 1 / 0.3048, "esriNAUYards", 1 / 0.9144, "esriNAUNauticalMiles", 1 / 1852.0)
                .get(params.getOrDefault("directionsLengthUnits", "esriNAUMiles"));
        JSONArray features = new JSONArray().put(direction("Start at " + stops[0],
                "esriDMTDepart", 0, 0, null, List.of(network.nodes.get(start))));
        int node = start;
        double[] heading = null;
        double totalMeters = 0;
        double totalMinutes = 0;
        for (int leg = 0; leg < legs.size(); leg++) {
            List<Edge> edges = legs.get(leg);
            for (int i = 0; i < edges.size(); ) {
                String street = edges.get(i).street;
                List<double[]> points = new ArrayList<>(List.of(network.nodes.get(node)));
                double meters = 0;
                double minutes = 0;
                for (; i < edges.size() && edges.get(i).street.equals(street); i++) {
                    node = edges.get(i).from == node ? edges.get(i).to : edges.get(i).from;
                    points.add(network.nodes.get(node));
                    meters += edges.get(i).meters;
                    minutes += edges.get(i).cost(true);
                }
                double[] first = points.get(0);
                double[] second = points.get(1);
                // Maneuvers here are only straight, left, right or U-turn, chosen by angle, and a
                // new one starts whenever the street name changes. A real service's directions
                // also use other maneuver types, such as bear and ramp.
                String turn = turn(heading, new double[] {second[0] - first[0], second[1] - first[1]});
                double[] last = points.get(points.size() - 1);
                double[] before = points.get(points.size() - 2);
                heading = new double[] {last[0] - before[0], last[1] - before[1]};
                String text = turn.equals("esriDMTStraight") ? "Go on " + street
                        : turn.equals("esriDMTUTurn") ? "Make a U-turn onto " + street
                        : "Turn " + (turn.equals("esriDMTTurnLeft") ? "left" : "right") + " onto " + street;
                features.put(direction(text, turn, meters * unit, minutes, street, points));
                totalMeters += meters;
                totalMinutes += minutes;
            }
            String arrive = (leg == legs.size() - 1 ? "Finish at " : "Arrive at ") + stops[leg + 1];
            features.put(direction(arrive, "esriDMTStop", 0, 0, null, List.of(network.nodes.get(node))));
        }
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        JSONArray path = trip(network, start, legs, id, name).getJSONObject("geometry").getJSONArray("paths")
                .getJSONArray(0);
        for (int i = 0; i < path.length(); i++) {
            for (int k = 0; k < 4; k++) {
                double value = path.getJSONArray(i).getDouble(k % 2);
                box[k] = k < 2 ? Math.min(box[k], value) : Math.max(box[k], value);
            }
        }
        JSONObject envelope = new JSONObject().put("xmin", box[0]).put("ymin", box[1]).put("xmax", box[2])
                .put("ymax", box[3]).put("spatialReference", OUT.get());
        return new JSONObject().put("routeId", id).put("routeName", name).put("features", features)
                .put("summary", new JSONObject().put("totalLength", totalMeters * unit).put("totalTime", totalMinutes)
                        .put("totalDriveTime", totalMinutes).put("envelope", envelope));
    }

    private static JSONObject direction(String text, String maneuver, double length, double minutes, String street,
            List<double[]> points) throws Exception {
        JSONObject direction = new JSONObject().put("attributes", new JSONObject().put("text", text)
                .put("length", length).put("time", minutes).put("maneuverType", maneuver))
                .put("compressedGeometry", compress(points));
        if (street != null) {
            direction.put("strings", new JSONArray().put(new JSONObject().put("string", street)
                    .put("stringType", "esriDSTStreetName")));
        }
        return direction;
    }

    /** The turn from one heading to the next: straight within 20 degrees, a U-turn past 160. */
    private static String turn(double[] from, double[] to) {
        if (from == null) {
            return "esriDMTStraight";
        }
        double angle = Math.toDegrees(Math.atan2(from[0] * to[1] - from[1] * to[0], from[0] * to[0] + from[1] * to[1]));
        return Math.abs(angle) < 20 ? "esriDMTStraight" : Math.abs(angle) > 160 ? "esriDMTUTurn"
                : angle > 0 ? "esriDMTTurnLeft" : "esriDMTTurnRight";
    }

    /** The points as a compressed geometry: the factor, then each coordinate's change, in base 32. */
    private static String compress(List<double[]> points) {
        long factor = 1000000;
        StringBuilder text = new StringBuilder("+" + Long.toString(factor, 32));
        long x = 0;
        long y = 0;
        for (double[] point : points) {
            point = project(point, WGS84, OUT.get());
            long px = Math.round(point[0] * factor);
            long py = Math.round(point[1] * factor);
            text.append(px - x < 0 ? "-" : "+").append(Long.toString(Math.abs(px - x), 32));
            text.append(py - y < 0 ? "-" : "+").append(Long.toString(Math.abs(py - y), 32));
            x = px;
            y = py;
        }
        return text.toString();
    }

    private static int[] snap(Network network, JSONArray features) throws Exception {
        int[] nodes = new int[features.length()];
        for (int i = 0; i < nodes.length; i++) {
            JSONObject geometry = features.getJSONObject(i).getJSONObject("geometry");
            nodes[i] = network.snap(geometry.getDouble("x"), geometry.getDouble("y"));
        }
        return nodes;
    }

    private static JSONArray features(String json, String what) throws Exception {
        if (json == null) {
            throw new IllegalArgumentException(what + " are missing");
        }
        JSONObject set = new JSONObject(json);
        JSONArray features = set.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject geometry = features.getJSONObject(i).getJSONObject("geometry");
            double[] point = project(new double[] {geometry.getDouble("x"), geometry.getDouble("y")},
                    sr(geometry.has("spatialReference") ? geometry.get("spatialReference") : set.opt("spatialReference")), WGS84);
            geometry.put("x", point[0]).put("y", point[1]).remove("spatialReference");
        }
        return features;
    }

    private static String name(JSONArray features, int i, String kind) throws Exception {
        JSONObject attributes = features.getJSONObject(i).optJSONObject("attributes");
        return attributes != null && attributes.has("Name") ? attributes.getString("Name") : kind + " " + (i + 1);
    }

    private static boolean minutes(Map<String, String> params) {
        String impedance = params.getOrDefault("impedanceAttributeName", "Minutes");
        if (!impedance.equals("Minutes") && !impedance.equals("Meters")) {
            throw new IllegalArgumentException(impedance + " is an invalid impedance attribute");
        }
        return impedance.equals("Minutes");
    }

    private static List<Edge> reachable(List<Edge> path) {
        if (path == null) {
            throw new IllegalArgumentException("No path was found between the stops");
        }
        return path;
    }

    /** The features in the answer's spatial reference; points are the request's, in WGS84 until here. */
    private static JSONObject featureSet(String geometryType, JSONArray features) throws Exception {
        for (int i = 0; geometryType.equals("esriGeometryPoint") && i < features.length(); i++) {
            JSONObject geometry = features.getJSONObject(i).getJSONObject("geometry");
            JSONArray xy = xy(new double[] {geometry.getDouble("x"), geometry.getDouble("y")});
            geometry.put("x", xy.get(0)).put("y", xy.get(1));
        }
        return new JSONObject().put("geometryType", geometryType).put("spatialReference", OUT.get())
                .put("features", features);
    }

    /** A WGS84 point as [x, y] in the answer's spatial reference. */
    private static JSONArray xy(double[] point) throws Exception {
        point = project(point, WGS84, OUT.get());
        return new JSONArray().put(point[0]).put(point[1]);
    }

    /** A spatial reference given as JSON or as a bare wkid; WGS84 when none is given. */
    static JSONObject sr(Object given) throws JSONException {
        String text = given == null ? "" : given.toString().trim();
        return text.isEmpty() ? WGS84 : text.startsWith("{") ? new JSONObject(text)
                : new JSONObject().put("wkid", Integer.parseInt(text));
    }

    /** The point from one spatial reference to another, by their wkids (102100 is EPSG 3857), with proj4j. */
    static double[] project(double[] point, JSONObject from, JSONObject to) {
        int[] wkids = {wkid(from), wkid(to)};
        if (wkids[0] == wkids[1]) {
            return point;
        }
        ProjCoordinate result = new ProjCoordinate();
        synchronized (TRANSFORMS) {
            CRSFactory crs = new CRSFactory();
            TRANSFORMS.computeIfAbsent(wkids[0] + ">" + wkids[1], key -> new CoordinateTransformFactory().createTransform(
                    crs.createFromName("EPSG:" + wkids[0]), crs.createFromName("EPSG:" + wkids[1])))
                    .transform(new ProjCoordinate(point[0], point[1]), result);
        }
        return new double[] {result.x, result.y};
    }

    private static int wkid(JSONObject sr) {
        int wkid = sr.optInt("latestWkid", sr.optInt("wkid"));
        return wkid == 102100 || wkid == 102113 ? 3857 : wkid;
    }

    static double meters(double[] a, double[] b) {
        return meters(a[0], a[1], b[0], b[1]);
    }

    /** The distance in meters between two WGS84 points, on the plane of their mean latitude. */
    static double meters(double x1, double y1, double x2, double y2) {
        double dx = (x2 - x1) * Math.cos(Math.toRadians((y1 + y2) / 2));
        return Math.hypot(dx, y2 - y1) * METERS_PER_DEGREE;
    }
}
