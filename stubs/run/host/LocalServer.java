package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the outside servers that the libraries call: one server on 127.0.0.1 that speaks
 * HTTP on port 80 and HTTPS on port 443, with the test certificate in stubs/run-data. The hosts
 * that the code names are pointed at 127.0.0.1 by -Djdk.net.hosts.file (stubs/run-data/hosts),
 * and the JVM trusts the certificate through javax.net.ssl.trustStore. Each route has its own
 * handler, added where a test calls it; every request that reaches the server is kept for the
 * tests to look at.
 */
public final class LocalServer {

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.host = exchange.getRequestHeaders().getFirst("Host");
            this.path = exchange.getRequestURI().getPath();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
            this.params = new LinkedHashMap<>();
            decode(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decode(bodyText(), params);
            }
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        private static void decode(String query, Map<String, String> into) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** A route: answers one request. */
    public interface Route {
        void answer(Request request, HttpExchange exchange) throws Exception;
    }

    public static final String KEYSTORE = "stubs/run-data/localserver.p12";
    private static final char[] PASSWORD = "localserver".toCharArray();

    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();
    private static final List<Request> REQUESTS = new ArrayList<>();
    private static boolean started;

    private LocalServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        HttpHandler handler = LocalServer::dispatch;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.start();
        started = true;
    }

    /** Serves the requests whose path starts with the prefix; the longest prefix wins. */
    public static synchronized void route(String pathPrefix, Route route) {
        ROUTES.put(pathPrefix, route);
    }

    /** The requests received so far, oldest first. */
    public static synchronized List<Request> requests() {
        return new ArrayList<>(REQUESTS);
    }

    /** The last request whose path ends with the suffix, or null. */
    public static synchronized Request last(String pathSuffix) {
        for (int i = REQUESTS.size() - 1; i >= 0; i--) {
            if (REQUESTS.get(i).path.endsWith(pathSuffix)) {
                return REQUESTS.get(i);
            }
        }
        return null;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, exchange.getRequestBody().readAllBytes());
            Route route = null;
            int best = -1;
            synchronized (LocalServer.class) {
                REQUESTS.add(request);
                for (Map.Entry<String, Route> entry : ROUTES.entrySet()) {
                    // Routing reads only the path, never Host, so every host shares one route
                    // table.
                    if (request.path.startsWith(entry.getKey()) && entry.getKey().length() > best) {
                        route = entry.getValue();
                        best = entry.getKey().length();
                    }
                }
            }
            if (route == null) {
                sendJson(exchange, 404, "{\"error\":{\"code\":404,\"message\":" + JSONObject.quote("Not found: " + request.path) + "}}");
            } else {
                route.answer(request, exchange);
            }
        } catch (Exception e) {
            sendJson(exchange, 500, "{\"error\":{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}");
        } finally {
            exchange.close();
        }
    }
}
