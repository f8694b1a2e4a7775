/* Stand-in for the maker's config server: serves each app's ad placement ids and takes its reports. */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigServer {
    private static final String[] LISTS = {"banner", "full", "video"};

    private final HttpServer server;
    private final JSONObject apps;
    private final List<String> messages = new ArrayList<>();

    /** Serves the apps given as {"package": {"banner": [...], "full": [...], "video": [...], ...}} on the port (0: any free one). */
    public ConfigServer(int port, String apps) throws IOException, JSONException {
        this.apps = new JSONObject(apps);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The JSON text of the config the server holds now for an app, or null when it does not serve it. */
    public synchronized String getApp(String packageName) {
        JSONObject app = apps.optJSONObject(packageName);
        return app == null ? null : app.toString();
    }

    /** The error messages that the apps reported. */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> answer = new HashMap<>();
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject app = apps.optJSONObject(String.valueOf(form.get("package")));
            if (app == null) {
                status = 404;
                answer.put("message", "App not served: " + form.get("package"));
            } else {
                answer.put("message", "OK");
                switch (String.valueOf(form.get("id"))) {
                    case "0":
                        answer.put("data", app);
                        break;
                    case "1":
                        removeId(app, new JSONObject(form.get("parram")).getString("adsid"));
                        break;
                    case "2":
                        messages.add(form.get("message"));
                        break;
                    case "3":
                        apps.remove(form.get("package"));
                        break;
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer.put("message", "Bad request: " + e.getMessage());
        }
        byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void removeId(JSONObject app, String id) throws JSONException {
        for (String list : LISTS) {
            JSONArray ids = app.optJSONArray(list);
            for (int i = ids == null ? 0 : ids.length() - 1; i >= 0; i--) {
                if (ids.getString(i).equals(id)) {
                    ids.remove(i);
                }
            }
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
