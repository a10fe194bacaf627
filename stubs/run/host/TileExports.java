package host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a tiled map server's tile export, which can't be had here: exportTiles and
 * estimateExportTilesSize are geoprocessing jobs ({@link GpServer}) on the tiled service of
 * {@link MapServer}. A job counts the tiles of that service's tiling scheme that the requested
 * levels and area of interest (WGS84 polygons) cover; a level that the scheme lacks fails the job.
 * The estimate answers that count and its size; the export writes the service's (plain) tiles
 * into the job's output folder, as a tile package (a zip with a conf.json) or, when no package is
 * asked for, as a cache folder with a conf.cdi, and answers the folder's URL.
 */
public final class TileExports {

    public static final String SERVICE = MapServer.MAP;

    private static final double ORIGIN = MapServer.WORLD;
    private static final double RESOLUTION_0 = 156543.03392800014;
    private static final int TILE = 256;

    private TileExports() {
    }

    public static void install() throws Exception {
        ServerFiles.install();
        LocalServer.route(SERVICE + "/exportTiles", (request, exchange) -> {
            if (!GpServer.serveJobs(request, exchange, request.path.substring((SERVICE + "/exportTiles").length()),
                    TileExports::export)) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Unknown operation: " + request.path));
            }
        });
        LocalServer.route(SERVICE + "/estimateExportTilesSize", (request, exchange) -> {
            if (!GpServer.serveJobs(request, exchange,
                    request.path.substring((SERVICE + "/estimateExportTilesSize").length()), TileExports::estimate)) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Unknown operation: " + request.path));
            }
        });
    }

    private static JSONObject estimate(GpServer.Job job) throws Exception {
        List<int[]> tiles = tiles(job);
        long size = 0;
        for (int[] tile : tiles) {
            size += png(tile).length;
        }
        return new JSONObject().put("out_service_url", GpServer.value("GPString", new JSONObject()
                .put("totalSize", size).put("totalTilesToExport", tiles.size()).toString()));
    }

    private static JSONObject export(GpServer.Job job) throws Exception {
        List<int[]> tiles = tiles(job);
        byte[] conf = new JSONObject().put("levels", job.inputs.get("levels")).put("tileSize", TILE)
                .put("tileCount", tiles.size()).toString().getBytes(StandardCharsets.UTF_8);
        if ("true".equals(job.inputs.get("tile_package"))) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(job.folder(), "Layers.tpk")))) {
                zip.putNextEntry(new ZipEntry("conf.json"));
                zip.write(conf);
                for (int[] tile : tiles) {
                    zip.putNextEntry(new ZipEntry(path(tile)));
                    zip.write(png(tile));
                }
            }
        } else {
            File cache = new File(job.folder(), "Layers");
            for (int[] tile : tiles) {
                File file = new File(cache, path(tile));
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), png(tile));
            }
            Files.write(new File(cache, "conf.cdi").toPath(), conf);
        }
        return new JSONObject().put("out_service_url", GpServer.value("GPString", job.folderUrl()));
    }

    private static String path(int[] tile) {
        return String.format("_alllayers/L%02d/R%04xC%04x.png", tile[0], tile[1], tile[2]);
    }

    /** Each tile {level, row, column} of the requested levels that the area's extent covers. */
    private static List<int[]> tiles(GpServer.Job job) throws Exception {
        String area = job.inputs.get("area_of_interest");
        if (area == null) {
            throw new IllegalArgumentException("area_of_interest is required.");
        }
        double[] extent = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        JSONArray features = new JSONObject(area).getJSONArray("features");
        for (int f = 0; f < features.length(); f++) {
            JSONArray rings = features.getJSONObject(f).getJSONObject("geometry").getJSONArray("rings");
            for (int r = 0; r < rings.length(); r++) {
                for (int p = 0; p < rings.getJSONArray(r).length(); p++) {
                    JSONArray point = rings.getJSONArray(r).getJSONArray(p);
                    double x = Math.toRadians(point.getDouble(0)) * 6378137.0;
                    double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(point.getDouble(1)) / 2)) * 6378137.0;
                    extent[0] = Math.min(extent[0], x);
                    extent[1] = Math.min(extent[1], y);
                    extent[2] = Math.max(extent[2], x);
                    extent[3] = Math.max(extent[3], y);
                }
            }
        }
        List<int[]> tiles = new ArrayList<>();
        for (int level : levels(job.inputs.get("levels"))) {
            if (level < 0 || level >= MapServer.LEVELS) {
                throw new IllegalArgumentException("The service has no level " + level + ".");
            }
            double span = RESOLUTION_0 / (1 << level) * TILE;
            for (int row = (int) ((ORIGIN - extent[3]) / span); row <= (int) ((ORIGIN - extent[1]) / span); row++) {
                for (int col = (int) ((extent[0] + ORIGIN) / span); col <= (int) ((extent[2] + ORIGIN) / span); col++) {
                    tiles.add(new int[] { level, row, col });
                }
            }
        }
        return tiles;
    }

    /** "1-3" or "1.0,2.0" as level numbers. */
    private static List<Integer> levels(String levels) {
        List<Integer> list = new ArrayList<>();
        if (levels.contains("-")) {
            String[] range = levels.split("-");
            for (int level = Integer.parseInt(range[0].trim()); level <= Integer.parseInt(range[1].trim()); level++) {
                list.add(level);
            }
        } else {
            for (String level : levels.split(",")) {
                list.add((int) Double.parseDouble(level.trim()));
            }
        }
        return list;
    }

    /** The tile as the service serves it. */
    private static byte[] png(int[] tile) throws Exception {
        return PlainImage.png(TILE, TILE, PlainImage.colour("World/tile/" + tile[0] + "/" + tile[1] + "/" + tile[2]));
    }
}
