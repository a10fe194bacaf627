package host;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for an OGC WMTS service, which can't be had here. GetCapabilities, asked in the
 * key-value form or at the REST document's path, answers stubs/run-data/wmts-capabilities.xml with
 * this server's address filled in. GetTile, in the key-value form (/wmts?Request=GetTile) or the
 * REST form (/wmts/tile/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png), answers a
 * plain PNG (PlainImage) coloured by the tile's matrix, row and column.
 */
public final class WmtsServer {

    public static final String WMTS = "/wmts";
    /** The capabilities document of the REST form. */
    public static final String WMTS_REST = WMTS + "/1.0.0/WMTSCapabilities.xml";

    private WmtsServer() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        LocalServer.route(WMTS, (request, exchange) -> {
            String[] tile = request.path.substring(WMTS.length()).split("/");
            if (request.path.equals(WMTS_REST) || "GetCapabilities".equalsIgnoreCase(WmsServer.param(request.params, "Request"))) {
                WmsServer.sendDocument(exchange, request, "wmts-capabilities.xml");
            } else if ("GetTile".equalsIgnoreCase(WmsServer.param(request.params, "Request"))) {
                PlainImage.send(exchange, 256, 256, "wmts/" + WmsServer.param(request.params, "TileMatrix") + "/"
                        + WmsServer.param(request.params, "TileRow") + "/" + WmsServer.param(request.params, "TileCol"));
            } else if (tile.length == 7 && tile[1].equals("tile")) {
                PlainImage.send(exchange, 256, 256, "wmts/" + tile[4] + "/" + tile[5] + "/" + tile[6].replace(".png", ""));
            } else {
                LocalServer.send(exchange, 400, "text/plain", "Unknown WMTS request".getBytes(StandardCharsets.UTF_8));
            }
        });
    }
}
