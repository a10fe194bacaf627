package host;

import com.sun.net.httpserver.HttpsExchange;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Bing Maps imagery service at its fixed host (dev.virtualearth.net), which can't
 * be had here. The metadata of a map style names tiles on this same host; a tile is a plain PNG
 * (PlainImage) coloured by its quadkey and style. Any non-empty key is taken.
 */
public final class BingMaps {

    public static final String METADATA = "/REST/V1/Imagery/Metadata/";

    private BingMaps() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        LocalServer.route(METADATA, (request, exchange) -> {
            String key = request.params.get("key");
            if (key == null || key.isEmpty()) {
                LocalServer.sendJson(exchange, 401, new JSONObject().put("authenticationResultCode", "InvalidCredentials")
                        .put("statusCode", 401).put("statusDescription", "Unauthorized")
                        .put("resourceSets", new JSONArray()).toString());
                return;
            }
            String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + request.host;
            String style = request.path.substring(METADATA.length());
            JSONObject resource = new JSONObject().put("imageHeight", 256).put("imageWidth", 256)
                    .put("imageUrl", base + "/tiles/{subdomain}/" + style + "/{quadkey}.png?culture={culture}")
                    .put("imageUrlSubdomains", new JSONArray().put("t0").put("t1")).put("zoomMin", 1).put("zoomMax", 21);
            LocalServer.sendJson(exchange, 200, new JSONObject().put("authenticationResultCode", "ValidCredentials")
                    .put("brandLogoUri", base + "/Branding/logo.png").put("copyright", "Local").put("statusCode", 200)
                    .put("statusDescription", "OK").put("resourceSets", new JSONArray().put(new JSONObject()
                            .put("estimatedTotal", 1).put("resources", new JSONArray().put(resource)))).toString());
        });
        LocalServer.route("/tiles/", (request, exchange) -> {
            String[] path = request.path.split("/");
            PlainImage.send(exchange, 256, 256, "bing/" + path[3] + "/" + path[4]);
        });
        LocalServer.route("/Branding/", (request, exchange) -> PlainImage.send(exchange, 20, 10, "bing/logo"));
    }
}
