package host;

import com.sun.net.httpserver.HttpsExchange;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for a map server's REST directory and its token service, which can't be had here. It
 * holds its services, some open and some that answer only with a valid token, and the
 * users who may ask for tokens: rest/info names the token service, generateToken hands out a token
 * for the right user name and password, and a secured service answers 499 without a token and
 * 498 with an unknown or expired one, in a 200 reply as such servers do.
 */
public final class RestServices {

    public static final String USER = "analyst";
    public static final String PASSWORD = "secret-1";
    private static final String ROOT = "/maps/rest/services";

    /** Service name ("Folder/Name") to whether it needs a token. */
    private static final Map<String, Boolean> SERVICES = new HashMap<>();
    /** Issued tokens and the time (ms) each expires. */
    private static final Map<String, Long> TOKENS = new HashMap<>();

    private static final long TOKEN_LIFETIME = 3600000L;

    private RestServices() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        synchronized (SERVICES) {
            SERVICES.put("Open", false);
            SERVICES.put("Secure", true);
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
            Boolean secured;
            synchronized (SERVICES) {
                secured = SERVICES.get(path[0]);
            }
            if (secured == null || path.length < 2) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(400, "Service " + path[0] + " not found"));
            } else if (secured && request.params.get("token") == null) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(499, "Token Required"));
            } else if (secured && !valid(request.params.get("token"))) {
                LocalServer.sendJson(exchange, 200, DevicePortal.error(498, "Invalid Token"));
            } else {
                LocalServer.sendJson(exchange, 200, new JSONObject().put("currentVersion", 10.2)
                        .put("mapName", path[0]).put("type", path[1]).toString());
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
