package host;

import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a map server's output directories, which can't be had here: the folders and files
 * under stubs/run-data/output. A folder answers with its name, URL, sub-folders and files as
 * JSON; a file answers with its bytes, from the offset a "Range: bytes=N-" header asks for.
 */
public final class ServerFiles {

    public static final String ROOT = "/maps/rest/directories/output";
    public static final File DIRECTORY = new File("stubs/run-data/output");

    private ServerFiles() {
    }

    public static void install() throws Exception {
        LocalServer.start();
        LocalServer.route(ROOT, (request, exchange) -> {
            String relative = request.path.substring(ROOT.length()).replaceAll("/+$", "");
            File file = new File(DIRECTORY, relative);
            if (relative.contains("..") || !file.exists()) {
                LocalServer.sendJson(exchange, 404, DevicePortal.error(404, "Not found: " + relative));
            } else if (file.isDirectory()) {
                String url = (exchange instanceof HttpsExchange ? "https://" : "http://") + request.host + ROOT + relative;
                JSONArray folders = new JSONArray();
                JSONArray files = new JSONArray();
                File[] children = file.listFiles();
                Arrays.sort(children);
                for (File child : children) {
                    (child.isDirectory() ? folders : files).put(new JSONObject().put("name", child.getName())
                            .put("url", url + "/" + child.getName()));
                }
                LocalServer.sendJson(exchange, 200, new JSONObject().put("name", file.getName()).put("url", url)
                        .put("folders", folders).put("files", files).toString());
            } else {
                byte[] bytes = Files.readAllBytes(file.toPath());
                String range = request.header("Range");
                // Only the start of the Range header is read: for "bytes=N-M" the end is ignored
                // and everything from N to the file's end is sent, where HTTP sends just bytes N
                // to M.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                if (from >= bytes.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                    LocalServer.send(exchange, 416, "text/plain", new byte[0]);
                    return;
                }
                if (range != null) {
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
                }
                LocalServer.send(exchange, range == null ? 200 : 206, "application/octet-stream",
                        Arrays.copyOfRange(bytes, from, bytes.length));
            }
        });
    }
}
