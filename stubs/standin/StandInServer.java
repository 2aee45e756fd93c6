package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers the app and its SDK talk to (one process, on 127.0.0.1 only). Its state
 * is held in memory, loaded from a JSON data file; every answer is computed from that state and the
 * request. Routes are grouped per area in classes that add them in their register(server); an error
 * answer is a JSON body {"error": message} with its HTTP status, and no answer carries a
 * Content-Encoding header.
 *
 * Start: main(port [dataFile]); tests: start(0, DATA_FILE), url(), state(), stop().
 */
public final class StandInServer {
    public static final String DATA_FILE = "stubs/standin/standin-data.json";

    public interface Route {
        JsonElement answer(Call call);
    }

    private final HttpServer server;
    private final State state;
    private final List<String[]> patterns = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();

    private StandInServer(int port, State state) throws IOException {
        this.state = state;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SdkRoutes.register(this);
        TelmerexRoutes.register(this);
        AccountRoutes.register(this);
        SiteRoutes.register(this);
        ReservationRoutes.register(this);
        AppRoutes.register(this);
        server.createContext("/", this::handle);
    }

    public static StandInServer start(int port, String dataFile) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        StandInServer standIn = new StandInServer(port, new State(JsonParser.parseString(json).getAsJsonObject()));
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StandInServer standIn = start(port, args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("Stand-in server on " + standIn.url());
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The root URL, e.g. for the setting "dortanex.server".
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public State state() {
        return state;
    }

    /**
     * Adds a route, e.g. route("GET", "/v3/keys/{key}/unlocks/{unlock}", call -> ...); a {name}
     * segment matches any one segment, read back with call.param(name).
     */
    public void route(String method, String path, Route route) {
        patterns.add((method + path).split("/"));
        routes.add(route);
    }

    /**
     * Adds a handler that writes its own answer (e.g. a picture) for the paths under this prefix.
     */
    public void context(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            Call call = new Call(exchange, state);
            synchronized (state) {
                answer = dispatch(exchange.getRequestMethod() + exchange.getRequestURI().getRawPath(), call);
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = error(failure.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = error(String.valueOf(e));
        }
        // A text answer is a page (HTML), any other a JSON body.
        boolean page = answer.isJsonPrimitive();
        byte[] body = (page ? answer.getAsString() : new Gson().toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement dispatch(String target, Call call) {
        String[] segments = target.split("/");
        for (int i = 0; i < patterns.size(); i++) {
            String[] pattern = patterns.get(i);
            if (pattern.length != segments.length) {
                continue;
            }
            Map<String, String> params = new HashMap<>();
            boolean match = true;
            for (int s = 0; s < pattern.length && match; s++) {
                if (pattern[s].startsWith("{")) {
                    params.put(pattern[s].substring(1, pattern[s].length() - 1), decode(segments[s]));
                } else {
                    match = pattern[s].equals(segments[s]);
                }
            }
            if (match) {
                call.params.putAll(params);
                return routes.get(i).answer(call);
            }
        }
        throw new Failure(404, "No route for " + target);
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /**
     * An error answer: the status with {"error": message}.
     */
    public static class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One request: its path parameters, query, headers and JSON body.
     */
    public static class Call {
        final Map<String, String> params = new HashMap<>();
        final Map<String, List<String>> query = new HashMap<>();
        final HttpExchange exchange;
        final JsonObject body;
        final State state;

        Call(HttpExchange exchange, State state) throws IOException {
            this.exchange = exchange;
            this.state = state;
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            this.body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.computeIfAbsent(decode(nameValue[0]), name -> new ArrayList<>()).add(nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public List<String> query(String name) {
            return query.getOrDefault(name, new ArrayList<>());
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public JsonObject body() {
            return body;
        }

        public State state() {
            return state;
        }
    }
}
