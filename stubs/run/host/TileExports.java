package host;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a tiled map server's tile export, which can't be had here: exportTiles and
 * estimateExportTilesSize are geoprocessing jobs ({@link GpServer}) on the tiled service. A job
 * counts the tiles of the service's tiling scheme (Web Mercator, 256-pixel tiles) that the
 * requested levels and area of interest (WGS84 polygons) cover. The estimate answers that count
 * and its size; the export writes a tile package (a zip of plain tiles and a conf.json) into the
 * job's output folder, or a compact cache folder with a conf.cdi when no package is asked for,
 * and answers the folder's URL.
 */
public final class TileExports {

    public static final String SERVICE = "/maps/rest/services/World/MapServer";

    private static final double ORIGIN = 20037508.342787;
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
        int count = tiles(job).size();
        return new JSONObject().put("out_service_url", GpServer.value("GPString", new JSONObject()
                .put("totalSize", (long) count * plainTile().length).put("totalTilesToExport", count).toString()));
    }

    private static JSONObject export(GpServer.Job job) throws Exception {
        List<int[]> tiles = tiles(job);
        byte[] png = plainTile();
        byte[] conf = new JSONObject().put("levels", job.inputs.get("levels")).put("tileSize", TILE)
                .put("tileCount", tiles.size()).toString().getBytes(StandardCharsets.UTF_8);
        if ("true".equals(job.inputs.get("tile_package"))) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(job.folder(), "Layers.tpk")))) {
                zip.putNextEntry(new ZipEntry("conf.json"));
                zip.write(conf);
                for (int[] tile : tiles) {
                    zip.putNextEntry(new ZipEntry(path(tile)));
                    zip.write(png);
                }
            }
        } else {
            File cache = new File(job.folder(), "Layers");
            for (int[] tile : tiles) {
                File file = new File(cache, path(tile));
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), png);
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

    /** A plain tile: one solid colour. */
    private static byte[] plainTile() throws Exception {
        BufferedImage image = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x9fc5e8));
        g.fillRect(0, 0, TILE, TILE);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
