package host;

import org.json.JSONObject;

/**
 * Stand-in for a map server's image service (Elevation), which can't be had here: its info, and
 * image exports as plain PNGs (PlainImage) of the asked size, coloured by the asked extent.
 */
public final class ImageServer {

    public static final String IMAGE = "/maps/rest/services/Elevation/ImageServer";

    private ImageServer() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        LocalServer.route(IMAGE, (request, exchange) -> {
            if (request.path.endsWith("/exportImage")) {
                MapServer.sendImage(request, exchange, "Elevation/exportImage/");
            } else {
                LocalServer.sendJson(exchange, 200, new JSONObject().put("currentVersion", 10.2).put("name", "Elevation")
                        .put("extent", MapServer.extent(MapServer.WORLD / 2)).put("pixelSizeX", 1000).put("pixelSizeY", 1000)
                        .put("bandCount", 1).put("pixelType", "F32").put("minScale", 0).put("maxScale", 0).toString());
            }
        });
    }
}
