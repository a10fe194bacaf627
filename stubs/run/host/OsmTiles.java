package host;

/**
 * Stand-in for the OpenStreetMap tile servers ({a,b,c}.tile.openstreetmap.org), which can't be had
 * here: /{zoom}/{x}/{y}.png answers a plain PNG tile (PlainImage) coloured by its zoom, x and y.
 */
public final class OsmTiles {

    private OsmTiles() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        for (int zoom = 0; zoom <= 19; zoom++) {
            LocalServer.route("/" + zoom + "/", (request, exchange) -> PlainImage.send(exchange, 256, 256, "osm" + request.path));
        }
    }
}
