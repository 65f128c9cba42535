// The stand-in server for tests and the start command: the app's REST API (base URL
// http://127.0.0.1:18080/api/) served on loopback with the JDK's HTTP server. All data lives in
// memory (Store), seeded from stubs/seed.json. Start: StubServer.start() (tests), or
// `java -cp <classes>:<gson> stubserver.StubServer` (start command). It also starts the talk
// part (TalkServer, VoiceRelay).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    public interface Route {
        Object handle(Req req) throws ApiError;
    }

    /** A non-JSON answer (a served file). */
    static final class Raw {
        final String contentType;
        final byte[] bytes;

        Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final class Entry {
        final String method;
        final Pattern pattern;
        final boolean envelope;
        final Route route;

        Entry(String method, Pattern pattern, boolean envelope, Route route) {
            this.method = method;
            this.pattern = pattern;
            this.envelope = envelope;
            this.route = route;
        }
    }

    private static StubServer instance;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Entry> routes = new CopyOnWriteArrayList<>();
    private final Store store;
    private final int port;
    private HttpServer http;
    private volatile BiConsumer<String, String> smsListener;
    private volatile Pattern dropped;

    public static synchronized StubServer start() {
        if (instance == null) {
            int port = 18080;
            StubServer server = new StubServer(port);
            instance = server;
            Api.register(server);
            TalkServer.register();
            try {
                server.http = HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            } catch (IOException e) {
                instance = null;
                throw new IllegalStateException("stub server cannot start on port " + port, e);
            }
            server.http.createContext("/api/", server::handle);
            server.http.setExecutor(Executors.newFixedThreadPool(16, r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            }));
            server.http.start();
            TalkServer.start();
            VoiceRelay.start();
        }
        return instance;
    }

    public static synchronized StubServer get() {
        return instance;
    }

    private StubServer(int port) {
        this.port = port;
        this.store = new Store("http://127.0.0.1:" + port + "/api/files/");
    }

    public Store store() {
        return store;
    }

    /** Clears all data back to the seed, the talk part included. */
    public void reset() {
        dropped = null;
        store.reset();
        TalkServer.get().reset();
        VoiceRelay.get().reset();
    }

    /**
     * Test hook: calls whose path (after /api/) matches get no answer, their connection is closed
     * as when the network fails; null answers everything again.
     */
    public void dropCalls(String pathRegex) {
        dropped = pathRegex == null ? null : Pattern.compile(pathRegex);
    }

    /** The SMS gateway: gets (phone, text) of every SMS the server sends. */
    public void setSmsListener(BiConsumer<String, String> listener) {
        smsListener = listener;
    }

    void sendSms(String phone, String text) {
        System.out.println("SMS to " + phone + ": " + text);
        BiConsumer<String, String> listener = smsListener;
        if (listener != null) {
            listener.accept(phone, text);
        }
    }

    /**
     * Adds a route. pathRegex is matched against the whole path after /api/; its groups reach
     * the route as Req.groups. envelope wraps the result as {"status":"ok","result":...}.
     */
    public void route(String method, String pathRegex, boolean envelope, Route route) {
        routes.add(new Entry(method.toUpperCase(), Pattern.compile(pathRegex), envelope, route));
    }

    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Pattern drop = dropped;
            if (drop != null && drop.matcher(path).matches()) {
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            Map<String, byte[]> parts = new LinkedHashMap<>();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
                Multipart.parse(contentType, body, parts);
            }
            Entry entry = null;
            Matcher matcher = null;
            boolean pathKnown = false;
            for (Entry e : routes) {
                Matcher m = e.pattern.matcher(path);
                if (m.matches()) {
                    pathKnown = true;
                    if (e.method.equals(method)) {
                        entry = e;
                        matcher = m;
                        break;
                    }
                }
            }
            if (entry == null) {
                throw pathKnown ? new ApiError(405, 3, "Method not allowed: " + method + " " + path)
                        : ApiError.notFound("Unknown method: " + path);
            }
            String[] groups = new String[matcher.groupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = matcher.group(i + 1);
            }
            Object result = entry.route.handle(new Req(query, groups, body, parts));
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                send(ex, 200, raw.contentType, raw.bytes);
            } else if (entry.envelope) {
                String json = "{\"status\":\"ok\",\"result\":" + gson.toJson(result) + "}";
                sendJson(ex, 200, json);
            } else {
                sendJson(ex, 200, gson.toJson(result));
            }
        } catch (ApiError e) {
            sendJson(ex, e.httpStatus, gson.toJson(e.body()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, gson.toJson(new ApiError(500, 1, "Internal server error: " + e).body()));
        } finally {
            ex.close();
        }
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Start command: runs the server until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StubServer server = start();
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port + "/api/ (talk "
                + TalkServer.get().url() + ")");
        Thread.currentThread().join();
    }
}
