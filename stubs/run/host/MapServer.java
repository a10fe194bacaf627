package host;

import com.sun.net.httpserver.HttpExchange;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a map server's cached map service, which can't be had here. The service (World) has
 * two layers in Web Mercator and a four-level tiling scheme; it answers its info, each layer's
 * info, its legend (one swatch a layer), tiles by level, row and column, and exports of an extent.
 * Tiles and exports are plain PNGs (PlainImage) of the asked size, coloured by what was asked.
 * The base maps that MapOptions names are served the same way, each under its own name.
 */
public final class MapServer {

    public static final String MAP = "/maps/rest/services/World/MapServer";
    /** Where the base maps that MapOptions names (World_Topo_Map, ...) are, at its host (stubs/run-data/hosts). */
    static final String BASE_MAPS = "/ArcGIS/rest/services/";
    public static final double WORLD = 20037508.342787;
    public static final int LEVELS = 4;
    static final String[] LAYERS = {"Cities", "Rivers"};
    static final String[] GEOMETRY_TYPES = {"esriGeometryPoint", "esriGeometryPolyline"};

    private MapServer() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        LocalServer.route(MAP, (request, exchange) -> answer("World", request.path.substring(MAP.length()), request, exchange));
        LocalServer.route(BASE_MAPS, (request, exchange) -> {
            String[] service = request.path.substring(BASE_MAPS.length()).split("/MapServer", 2);
            answer(service[0], service.length == 2 ? service[1] : "invalid", request, exchange);
        });
    }

    /** Answers the part of a request below the service's MapServer path; every service is as World. */
    static void answer(String name, String below, LocalServer.Request request, HttpExchange exchange) throws Exception {
        String[] path = below.replaceAll("^/+|/+$", "").split("/");
        if (path[0].isEmpty()) {
            LocalServer.sendJson(exchange, 200, mapInfo(name).toString());
        } else if (path[0].equals("tile") && path.length == 4) {
            PlainImage.send(exchange, 256, 256, name + "/tile/" + path[1] + "/" + path[2] + "/" + path[3]);
        } else if (path[0].equals("export")) {
            sendImage(request, exchange, name + "/export/");
        } else if (path[0].equals("legend")) {
            LocalServer.sendJson(exchange, 200, legend().toString());
        } else if (path[0].matches("\\d+") && Integer.parseInt(path[0]) < LAYERS.length) {
            LocalServer.sendJson(exchange, 200, layerInfo(Integer.parseInt(path[0])).toString());
        } else {
            LocalServer.sendJson(exchange, 400, DevicePortal.error(400, "Invalid URL"));
        }
    }

    /** A PNG of the "size" asked (width,height) for the "bbox" asked. */
    static void sendImage(LocalServer.Request request, HttpExchange exchange, String key)
            throws Exception {
        String[] size = request.params.getOrDefault("size", "400,400").split(",");
        PlainImage.send(exchange, Integer.parseInt(size[0]), Integer.parseInt(size[1]), key + request.params.get("bbox"));
    }

    static JSONObject spatialReference() throws Exception {
        return new JSONObject().put("wkid", 102100).put("latestWkid", 3857);
    }

    /** The square extent from -half to +half on both axes. */
    static JSONObject extent(double half) throws Exception {
        return new JSONObject().put("xmin", -Math.abs(half)).put("ymin", -Math.abs(half)).put("xmax", Math.abs(half))
                .put("ymax", Math.abs(half)).put("spatialReference", spatialReference());
    }

    static JSONObject mapInfo(String name) throws Exception {
        JSONArray layers = new JSONArray();
        for (int id = 0; id < LAYERS.length; id++) {
            layers.put(new JSONObject().put("id", id).put("name", LAYERS[id]).put("parentLayerId", -1)
                    .put("defaultVisibility", true).put("minScale", 0).put("maxScale", 0));
        }
        JSONArray lods = new JSONArray();
        for (int level = 0; level < LEVELS; level++) {
            lods.put(new JSONObject().put("level", level).put("resolution", 156543.03392800014 / (1 << level))
                    .put("scale", 591657527.591555 / (1 << level)));
        }
        return new JSONObject().put("currentVersion", 10.2).put("mapName", name).put("description", "Plain world")
                .put("copyrightText", "Local").put("spatialReference", spatialReference()).put("singleFusedMapCache", true)
                .put("units", "esriMeters").put("capabilities", "Map,Query,Data").put("layers", layers)
                .put("initialExtent", extent(WORLD / 2)).put("fullExtent", extent(WORLD))
                .put("tileInfo", new JSONObject().put("rows", 256).put("cols", 256).put("dpi", 96).put("format", "PNG")
                        .put("origin", new JSONObject().put("x", -WORLD).put("y", WORLD))
                        .put("spatialReference", spatialReference()).put("lods", lods));
    }

    static JSONObject layerInfo(int id) throws Exception {
        return new JSONObject().put("currentVersion", 10.2).put("id", id).put("name", LAYERS[id])
                .put("type", "Feature Layer").put("geometryType", GEOMETRY_TYPES[id]).put("parentLayerId", -1)
                .put("defaultVisibility", true).put("minScale", 0).put("maxScale", 0).put("displayField", "NAME")
                .put("extent", extent(WORLD)).put("capabilities", "Map,Query,Data")
                .put("fields", new JSONArray()
                        .put(new JSONObject().put("name", "OBJECTID").put("type", "esriFieldTypeOID").put("alias", "OBJECTID"))
                        .put(new JSONObject().put("name", "NAME").put("type", "esriFieldTypeString").put("alias", "Name")
                                .put("length", 50)));
    }

    /** One legend entry a layer: its name, and a swatch in the layer's colour. */
    static JSONObject legend() throws Exception {
        JSONArray layers = new JSONArray();
        for (int id = 0; id < LAYERS.length; id++) {
            String swatch = Base64.getEncoder().encodeToString(PlainImage.png(20, 20, PlainImage.colour(LAYERS[id])));
            layers.put(new JSONObject().put("layerId", id).put("layerName", LAYERS[id]).put("layerType", "Feature Layer")
                    .put("minScale", 0).put("maxScale", 0).put("legend", new JSONArray().put(new JSONObject()
                            .put("label", LAYERS[id]).put("url", "swatch" + id).put("imageData", swatch)
                            .put("contentType", "image/png").put("height", 20).put("width", 20))));
        }
        return new JSONObject().put("layers", layers);
    }
}
