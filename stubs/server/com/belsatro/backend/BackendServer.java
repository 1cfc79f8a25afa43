// Stand-in for the app's backend, on this machine: a small HTTP server (the JDK's
// com.sun.net.httpserver and Gson) that serves the endpoints the app calls. Not the real backend.
package com.belsatro.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in. Its state lives in memory, seeded from the JSON files of the data folder
 * (stubs/server/data; the system property belsatro.backend.data names another). Use it in-process:
 * {@code BackendServer server = new BackendServer(); server.start(8089); ... server.stop();}, or
 * on its own: {@code java com.belsatro.backend.BackendServer [port]} (port: first argument, else
 * the system property belsatro.backend.port, else 8089).
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 8089;

    /** The address the seed data's own urls (media files) are written with. */
    static final String SEED_BASE_URL = "http://localhost:" + DEFAULT_PORT;

    /** Handles one request; the matcher holds the path's {name} parts as groups. */
    interface Handler {
        void handle(Call call, Matcher path) throws Exception;
    }

    private record Route(String method, Pattern pattern, Handler handler) {
    }

    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() {
        this(dataDir());
    }

    public BackendServer(File dataDir) {
        store = new Store(dataDir);
        new ContentRoutes(store).register(this);
        UserRoutes users = new UserRoutes(store);
        users.register(this);
        new ContestRoutes(store).register(this);
        new CommunityRoutes(store, users).register(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("belsatro.backend.port", DEFAULT_PORT);
        BackendServer backend = new BackendServer();
        backend.start(port);
        System.out.println("Backend stand-in on http://localhost:" + backend.getPort() + " (data " + backend.store.dataDir + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
    }

    /**
     * Starts serving on localhost at the port (0: any free port). Called again while running on
     * that port (or with 0), it does nothing; a different port while running is an error.
     */
    public synchronized BackendServer start(int port) throws IOException {
        if (server != null) {
            if (port == 0 || port == getPort()) return this;
            throw new IllegalStateException("Already running on port " + getPort());
        }
        HttpServer created = HttpServer.create(new InetSocketAddress("localhost", port), 50);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        created.setExecutor(executor);
        created.createContext("/", this::dispatch);
        created.start();
        server = created;
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The port served on; -1 when not running. */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : -1;
    }

    /** How long new access tokens last (default one hour), e.g. to test their renewal. */
    public void setAccessTokenSeconds(long seconds) {
        store.accessTokenSeconds = seconds;
    }

    /** Adds a route; the path may hold {name} parts, each matching one path segment. */
    void route(String method, String path, Handler handler) {
        String regex = path.replaceAll("\\{[a-z]+}", "([^/]+)");
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = exchange.getRequestMethod();
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (route.method.equals(method) || ("HEAD".equals(method) && "GET".equals(route.method))) {
                    synchronized (store) {
                        route.handler.handle(call, m);
                    }
                    return;
                }
            }
            if (pathKnown) throw new ApiError(405, 405, "Method not allowed", method + " is not served on " + path);
            throw new ApiError(404, 404, "Not found", "No endpoint " + method + " " + path);
        } catch (ApiError e) {
            call.json(e.status, e.toJson());
        } catch (Exception e) {
            e.printStackTrace();
            call.json(500, new ApiError(500, 500, "Server error", String.valueOf(e)).toJson());
        } finally {
            exchange.close();
        }
    }

    private static File dataDir() {
        String configured = System.getProperty("belsatro.backend.data");
        if (configured != null) return new File(configured);
        for (String candidate : new String[]{"stubs/server/data", "data", "../stubs/server/data"}) {
            File dir = new File(candidate);
            if (new File(dir, "apps.json").isFile()) return dir;
        }
        throw new IllegalStateException("No data folder: run from the project root or set belsatro.backend.data");
    }

    /** A refused request: the HTTP status and the error JSON {"error":{error_code,title,description}}. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;
        final String title;

        ApiError(int status, int code, String title, String description) {
            super(description);
            this.status = status;
            this.code = code;
            this.title = title;
        }

        JsonObject toJson() {
            JsonObject error = new JsonObject();
            error.addProperty("error_code", code);
            error.addProperty("title", title);
            error.addProperty("description", getMessage());
            JsonObject body = new JsonObject();
            body.add("error", error);
            return body;
        }
    }

    /** One request and its answer. */
    static final class Call {
        final HttpExchange exchange;
        final Map<String, String> query = new HashMap<>();
        private byte[] body;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    query.putIfAbsent(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The base url the client reached us at, e.g. http://localhost:8089. */
        String baseUrl() {
            String host = header("Host");
            return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
        }

        byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
            }
            return body;
        }

        /** The body as a JSON object; a missing or broken body is a 400. */
        JsonObject json() throws IOException {
            try {
                JsonElement e = JsonParser.parseString(new String(body(), StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // answered below
            }
            throw new ApiError(400, 400, "Bad request", "The body is not a JSON object");
        }

        /**
         * Sends the JSON. The seed's urls name http://localhost:8089; on another port they are
         * rewritten to the address the client used.
         */
        void json(int status, JsonElement json) {
            String text = Store.GSON.toJson(json).replace(SEED_BASE_URL, baseUrl());
            bytes(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void bytes(int status, String type, byte[] data) {
            try {
                exchange.getResponseHeaders().set("Content-Type", type);
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                exchange.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
                if (!head && data.length > 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                }
            } catch (IOException e) {
                // the client went away
            }
        }
    }
}
