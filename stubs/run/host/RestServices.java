package host;

import com.sun.net.httpserver.HttpsExchange;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for a map server's REST directory and its token service, which can't be had here. It
 * holds its services, some open and some secured, and the users who may ask for tokens: rest/info
 * names the token service, generateToken hands out a token for the right user name and password,
 * and a token-secured service answers 499 without a token and 498 with an unknown or expired one,
 * in a 200 reply as such servers do. A service behind the web server's HTTP authentication
 * answers 401 unless the request brings the user's name and password (Basic), and one that asks
 * for a client certificate answers 403, as no client here has one. Past these checks, a MapServer
 * answers as the cached map service (MapServer) under its own name, and another service its name
 * and type, in Web Mercator over the world's extent, so that a layer can be made of it.
 */
public final class RestServices {

    public static final String USER = "analyst";
    public static final String PASSWORD = "secret-1";
    private static final String ROOT = "/maps/rest/services";

    /** Service name ("Folder/Name") to its security: none, token, http or certificate. */
    private static final Map<String, String> SERVICES = new HashMap<>();
    /** Issued tokens and the time (ms) each expires. */
    private static final Map<String, Long> TOKENS = new HashMap<>();

    private static final long TOKEN_LIFETIME = 3600000L;
    private static final String BASIC = "Basic "
            + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));

    private RestServices() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        synchronized (SERVICES) {
            SERVICES.put("Open", "none");
            SERVICES.put("Secure", "token");
            SERVICES.put("Web", "http");
            SERVICES.put("Pki", "certificate");
        }
        LocalServer.route("/maps/rest/info", (request, exchange) -> {
            String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + request.host;
            LocalServer.sendJson(exchange, 200, new JSONObject().put("currentVersion", 10.2)
                    .put("authInfo", new JSONObject().put("isTokenBasedSecurity", true)
                            .put("tokenServicesUrl", base + "/maps/tokens/generateToken"))
                    .toString());
        });
        LocalServer.route("/maps/tokens/generateToken", (request, exchange) -> {
            if (!USER.equals(request.params.get("username")) || !PASSWORD.equals(request.params.get("password"))) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Unable to generate token."));
                return;
            }
            long expires = System.currentTimeMillis() + TOKEN_LIFETIME;
            String token = UUID.randomUUID().toString().replace("-", "");
            synchronized (TOKENS) {
                TOKENS.put(token, expires);
            }
            LocalServer.sendJson(exchange, 200, new JSONObject().put("token", token).put("expires", expires)
                    .put("ssl", false).toString());
        });
        LocalServer.route(ROOT, (request, exchange) -> {
            String[] path = request.path.substring(ROOT.length()).replaceAll("^/+|/+$", "").split("/");
            String security;
            synchronized (SERVICES) {
                security = SERVICES.get(path[0]);
            }
            boolean secured = "token".equals(security);
            if (security == null || path.length < 2) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Service " + path[0] + " not found"));
            } else if ("http".equals(security) && !BASIC.equals(request.header("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"maps\"");
                LocalServer.sendJson(exchange, 401, DevicePortal.error(401, "Unauthorized"));
            } else if ("certificate".equals(security)) {
                LocalServer.sendJson(exchange, 403, DevicePortal.error(403, "A client certificate is required."));
            } else if (secured && request.params.get("token") == null) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(499, "Token Required"));
            } else if (secured && !valid(request.params.get("token"))) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(498, "Invalid Token"));
            } else if ("MapServer".equals(path[1])) {
                MapServer.answer(path[0], request.path.substring(request.path.indexOf("/MapServer") + 10), request, exchange);
            } else {
                LocalServer.sendJson(exchange, 200, new JSONObject().put("currentVersion", 10.2).put("mapName", path[0])
                        .put("type", path[1]).put("spatialReference", MapServer.spatialReference())
                        .put("fullExtent", MapServer.extent(MapServer.WORLD)).toString());
            }
        });
    }

    /** Makes every token issued so far expire, as time would. */
    public static void expireTokens() {
        synchronized (TOKENS) {
            TOKENS.replaceAll((token, expires) -> 0L);
        }
    }

    private static boolean valid(String token) {
        synchronized (TOKENS) {
            Long expires = TOKENS.get(token);
            return expires != null && expires > System.currentTimeMillis();
        }
    }
}
