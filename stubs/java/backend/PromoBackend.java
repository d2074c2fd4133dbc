// Stand-in for the promoted-apps backend behind AppConfig.baseUrl (splash and exit app lists, and the
// device-token upload of TokenUploadTask): a local HTTP server on 127.0.0.1 serving a data file such as
// stubs/promo-data.json, shaped {"<appId>": {"splash": {...reply...}, "exit": {...reply...}}}.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoBackend {
    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, List<String>> tokens = new HashMap<>();

    private PromoBackend(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app_link/unique_splash/", ex -> serveList(ex, "splash"));
        server.createContext("/app_link/unique_exit/", ex -> serveList(ex, "exit"));
        server.createContext("/Gstore/unique_photo_app", this::takeToken);
    }

    /** Reads the data file and serves it on a free 127.0.0.1 port. */
    public static PromoBackend start(File dataFile) throws IOException {
        PromoBackend backend;
        try {
            backend = new PromoBackend(
                    new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
        backend.server.start();
        return backend;
    }

    /** The value for AppConfig.baseUrl, e.g. http://127.0.0.1:34567 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Device tokens posted so far for the app id, oldest first. */
    public synchronized List<String> tokens(String appId) {
        return new ArrayList<>(tokens.getOrDefault(appId, new ArrayList<>()));
    }

    public void stop() {
        server.stop(0);
    }

    // GET .../<appId>: the app's "splash" or "exit" object as it stands in the file; 404 if none
    private void serveList(HttpExchange ex, String kind) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject app = data.optJSONObject(path.substring(path.lastIndexOf('/') + 1));
        Object reply = app == null ? null : app.opt(kind);
        if (reply == null) {
            send(ex, 404, "{\"error\":\"unknown app\"}");
        } else {
            send(ex, 200, reply.toString());
        }
    }

    // POST app_id=..&device_token=.. (form-encoded)
    private void takeToken(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        synchronized (this) {
            tokens.computeIfAbsent(form.get("app_id"), k -> new ArrayList<>()).add(form.get("device_token"));
        }
        send(ex, 200, "{\"status\":\"ok\"}");
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
