// Stand-in: one local HTTPS server on 127.0.0.1:443 answering for every origin the app calls; replies come from a data folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * start(dataDir) starts the server once per JVM and points it at a data folder (stubs/data/README.md).
 * Routes are keyed by method and full URL (https://host/path, no query); each route file registers its
 * own in register(), called from registerRoutes() below.
 */
public final class StandInServer {
    /** Route handler; a thrown exception becomes a 500. */
    public interface Route { void handle(HttpExchange exchange) throws Exception; }

    private static final Map<String, Route> ROUTES = new HashMap<>();

    private StandInServer() {}

    /**
     * The server and the current folder live in system properties, not static fields: each Robolectric
     * sandbox loads its own copy of this class, and only the first one may hold port 443.
     */
    public static synchronized void start(Path dataDir) throws Exception {
        System.setProperty("standin.data", dataDir.toAbsolutePath().toString());
        if (System.getProperty("standin.started") != null) return;
        registerRoutes();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = Files.newInputStream(
                Paths.get(System.getProperty("standin.keystore", "target/tls/server.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // SunJSSE's first use fails while Conscrypt is the first provider; warm it up without Conscrypt.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try { ssl.createSSLEngine(); } finally { if (conscrypt != null) Security.insertProviderAt(conscrypt, 1); }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-https");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.setProperty("standin.started", "true");
    }

    /** The one list of route files. */
    private static void registerRoutes() {
        PairingRoutes.register();
        PanelRoutes.register();
        WidgetRoutes.register();
        DriveRoutes.register();
        V3Routes.register();
        UpdateRoutes.register();
    }

    /** Registers a handler for method + "https://host/path". */
    static void route(String method, String url, Route handler) {
        ROUTES.put(method + " " + url, handler);
    }

    private static void dispatch(HttpExchange exchange) throws java.io.IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            String url = "https://" + host + exchange.getRequestURI().getPath();
            // A numeric path segment also matches a route registered with {id} in its place.
            String key = exchange.getRequestMethod() + " " + url;
            Route handler = ROUTES.getOrDefault(key, ROUTES.get(key.replaceAll("/\\d+/", "/{id}/")));
            if (handler != null) {
                handler.handle(exchange);
            } else if (ROUTES.keySet().stream().anyMatch(k -> k.endsWith(" " + url))) {
                error(exchange, 405, "Método não permitido.");
            } else {
                error(exchange, 404, "Rota não encontrada.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(exchange, 500, "Erro interno: " + e);
        } finally {
            exchange.close();
        }
    }

    // ---- helpers for route files ----

    /** The data folder the server currently answers from. */
    public static Path data() {
        return Paths.get(System.getProperty("standin.data"));
    }

    /** A JSON file of the data folder, or null when it is missing. */
    static String dataFile(String name) throws java.io.IOException {
        Path file = data().resolve(name);
        return Files.isRegularFile(file) ? Files.readString(file) : null;
    }

    static JSONObject body(HttpExchange exchange) throws Exception {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** Value of a query parameter, "" when absent. */
    static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return "";
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static void json(HttpExchange exchange, int status, JSONObject reply) throws java.io.IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static void error(HttpExchange exchange, int status, String message) throws java.io.IOException {
        try {
            json(exchange, status, new JSONObject().put("success", false).put("error", message));
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
    }

    static void file(HttpExchange exchange, Path file) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
    }

    /** Appends one JSON line {path, body} to calls.log in the data folder. */
    static synchronized void log(HttpExchange exchange, JSONObject body) throws Exception {
        String line = new JSONObject().put("path", exchange.getRequestURI().getPath()).put("body", body)
                .toString().replace("\\/", "/") + "\n";
        Files.writeString(data().resolve("calls.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
