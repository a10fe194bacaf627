package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for an OGC WMS service, which can't be had here: GetCapabilities answers the document
 * stubs/run-data/wms-capabilities.xml with this server's address filled in, and GetMap a plain PNG
 * (PlainImage) of the asked size, coloured by the asked layers and extent.
 */
public final class WmsServer {

    public static final String WMS = "/wms";

    private WmsServer() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        LocalServer.route(WMS, (request, exchange) -> {
            String operation = param(request.params, "REQUEST");
            if ("GetCapabilities".equalsIgnoreCase(operation)) {
                sendDocument(exchange, request, "wms-capabilities.xml");
            } else if ("GetMap".equalsIgnoreCase(operation)) {
                PlainImage.send(exchange, Integer.parseInt(param(request.params, "WIDTH")),
                        Integer.parseInt(param(request.params, "HEIGHT")),
                        "wms/" + param(request.params, "LAYERS") + "/" + param(request.params, "BBOX"));
            } else {
                LocalServer.send(exchange, 400, "text/xml", ("<ServiceExceptionReport><ServiceException>Unknown request "
                        + operation + "</ServiceException></ServiceExceptionReport>").getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** A parameter by its name in any case, as OGC services take them. */
    static String param(Map<String, String> params, String name) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    static void sendDocument(HttpExchange exchange, LocalServer.Request request, String file) throws Exception {
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + request.host;
        String document = new String(Files.readAllBytes(Paths.get("stubs/run-data", file)), StandardCharsets.UTF_8);
        LocalServer.send(exchange, 200, "text/xml", document.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }
}
