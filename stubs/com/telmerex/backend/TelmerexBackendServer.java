package com.telmerex.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the Telmerex mobile SDK's backend (it can't be had): a small working replacement on
 * 127.0.0.1 that keeps its state in memory, loaded from a data file (wallets.json beside this file).
 * Each project (a wallet) has client credentials, the registration codes issued per device name and
 * its files; a registered device gets the wallet's files, can request an available file (it is then
 * deployed with a new file id and key) or remove a deployed one, and hands in LC messages.
 * Started by the tests, or by the README's command: [port] [data file] (8091, wallets.json).
 */
public final class TelmerexBackendServer {

    private static final Pattern PATH = Pattern.compile(
            "/projects/(\\d+)(?:/registrations(?:/([^/]+)/confirm)?|/devices/([^/]+)(/files(?:/([0-9A-F]+))?|/messages)?)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Map<Long, JsonObject> projects = new HashMap<>();
    private final Map<String, JsonObject> registrations = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();

    private TelmerexBackendServer(int port, JsonObject data) throws IOException {
        for (JsonElement project : data.getAsJsonArray("projects")) {
            projects.put(project.getAsJsonObject().get("project_id").getAsLong(), project.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static TelmerexBackendServer start(int port, Path dataFile) throws IOException {
        return new TelmerexBackendServer(port, JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
    }

    public static void main(String[] args) throws IOException {
        TelmerexBackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
                Paths.get(args.length > 1 ? args[1] : "stubs/com/telmerex/backend/wallets.json"));
        System.out.println("Telmerex backend stand-in at " + backend.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The deployed file whose "door" is the given one: what that door's lock is programmed with. */
    public synchronized JsonObject fileForDoor(String door) {
        for (JsonObject project : projects.values()) {
            for (JsonElement file : project.getAsJsonArray("files")) {
                JsonObject f = file.getAsJsonObject();
                if (door.equals(f.get("door").getAsString()) && "deployed".equals(f.get("state").getAsString())) {
                    return f.deepCopy();
                }
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        int status = 200;
        try {
            answer = route(exchange);
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = new JsonObject();
            answer.addProperty("error", refusal.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("error", "Bad request: " + e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject route(HttpExchange exchange) throws Refusal {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        String method = exchange.getRequestMethod();
        if (!path.matches()) {
            throw new Refusal(404, "Unknown path");
        }
        JsonObject project = projects.get(Long.parseLong(path.group(1)));
        if (project == null) {
            throw new Refusal(404, "Unknown project");
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.group(3) == null) {
            String credentials = project.get("client_id").getAsString() + ":" + project.get("client_secret").getAsString();
            if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
                throw new Refusal(401, "Wrong client credentials");
            }
            return path.group(2) == null ? openRegistration(project, body(exchange)) : confirm(project, path.group(2), body(exchange));
        }
        JsonObject device = devices.get(path.group(3));
        if (device == null || device.get("project") != project || !("Bearer " + device.get("token").getAsString()).equals(auth)) {
            throw new Refusal(401, "Unknown device or wrong token");
        }
        String part = path.group(4);
        if (part == null && method.equals("DELETE")) {
            devices.remove(path.group(3));
            return new JsonObject();
        }
        if ("/messages".equals(part) && method.equals("POST")) {
            JsonArray received = body(exchange).getAsJsonArray("messages");
            if (!project.has("messages")) {
                project.add("messages", new JsonArray());
            }
            project.getAsJsonArray("messages").addAll(received);
            JsonObject answer = new JsonObject();
            answer.addProperty("received", received.size());
            return answer;
        }
        if ("/files".equals(part) && method.equals("GET")) {
            JsonArray files = new JsonArray();
            for (JsonElement file : project.getAsJsonArray("files")) {
                files.add(forDevice(file.getAsJsonObject()));
            }
            JsonObject answer = new JsonObject();
            answer.add("files", files);
            return answer;
        }
        if ("/files".equals(part) && method.equals("POST")) {
            return deploy(project, body(exchange));
        }
        if (part != null && path.group(5) != null && method.equals("DELETE")) {
            JsonObject file = find(project, "file_id", path.group(5), "deployed");
            project.getAsJsonArray("files").remove(file);
            return new JsonObject();
        }
        throw new Refusal(405, "Method not allowed");
    }

    private JsonObject openRegistration(JsonObject project, JsonObject request) throws Refusal {
        String deviceName = request.get("device_name").getAsString();
        if (!project.getAsJsonObject("registration_codes").has(deviceName)) {
            throw new Refusal(404, "No registration code was issued for device " + deviceName);
        }
        String id = UUID.randomUUID().toString();
        JsonObject registration = new JsonObject();
        registration.add("project", project);
        registration.addProperty("device_name", deviceName);
        registrations.put(id, registration);
        JsonObject answer = new JsonObject();
        answer.addProperty("registration_id", id);
        return answer;
    }

    private JsonObject confirm(JsonObject project, String registrationId, JsonObject request) throws Refusal {
        JsonObject registration = registrations.get(registrationId);
        if (registration == null || registration.get("project") != project) {
            throw new Refusal(404, "Unknown registration");
        }
        String code = project.getAsJsonObject("registration_codes").get(registration.get("device_name").getAsString()).getAsString();
        if (!code.equals(request.get("code").getAsString())) {
            throw new Refusal(403, "Wrong registration code");
        }
        registrations.remove(registrationId);
        JsonObject device = new JsonObject();
        device.add("project", project);
        device.addProperty("token", UUID.randomUUID().toString());
        String deviceId = UUID.randomUUID().toString();
        devices.put(deviceId, device);
        JsonObject answer = new JsonObject();
        answer.addProperty("device_id", deviceId);
        answer.addProperty("token", device.get("token").getAsString());
        return answer;
    }

    /** Deploys an available file of the wallet: it gets its file id and key. */
    private JsonObject deploy(JsonObject project, JsonObject request) throws Refusal {
        JsonObject file = find(project, "definition_name", request.get("definition_name").getAsString(), "available");
        byte[] fileId = new byte[4];
        byte[] key = new byte[16];
        RANDOM.nextBytes(fileId);
        RANDOM.nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : fileId) {
            hex.append(String.format("%02X", b));
        }
        file.addProperty("file_id", hex.toString());
        file.addProperty("file_key", Base64.getEncoder().encodeToString(key));
        file.addProperty("state", "deployed");
        JsonObject parameters = request.getAsJsonObject("parameters");
        if (parameters != null) {
            file.add("parameters", parameters);
        }
        return forDevice(file);
    }

    private static JsonObject find(JsonObject project, String field, String value, String state) throws Refusal {
        for (JsonElement element : project.getAsJsonArray("files")) {
            JsonObject file = element.getAsJsonObject();
            if (file.has(field) && value.equals(file.get(field).getAsString()) && state.equals(file.get("state").getAsString())) {
                return file;
            }
        }
        throw new Refusal(404, "No " + state + " file with " + field + " " + value);
    }

    /** A file as a device sees it: without the door its lock stands at. */
    private static JsonObject forDevice(JsonObject file) {
        JsonObject copy = file.deepCopy();
        copy.remove("door");
        return copy;
    }

    private static JsonObject body(HttpExchange exchange) {
        return new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
