package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import standin.StandInServer.Call;
import standin.StandInServer.Failure;

/**
 * Routes of the Telmerex mobile SDK's backend (below /telmerex, the URL of the setting
 * "telmerex.server"): registration with a code issued per device name, the wallet's files for a
 * registered device, requesting an available file (then deployed with a new file id and key) or
 * removing a deployed one, and LC messages handed in. Lists: telmerex_projects (each wallet with its
 * client credentials, registration_codes and files; a file's "door" is where its lock stands and is
 * not shown to devices), telmerex_registrations, telmerex_devices.
 */
public final class TelmerexRoutes {
    private static final String PROJECT = "/telmerex/projects/{project}";
    private static final String DEVICE = PROJECT + "/devices/{device}";
    private static final SecureRandom RANDOM = new SecureRandom();

    private TelmerexRoutes() {
    }

    static void register(StandInServer server) {
        server.route("POST", PROJECT + "/registrations", TelmerexRoutes::openRegistration);
        server.route("POST", PROJECT + "/registrations/{registration}/confirm", TelmerexRoutes::confirm);
        server.route("DELETE", DEVICE, TelmerexRoutes::unregister);
        server.route("GET", DEVICE + "/files", call -> files(device(call)));
        server.route("POST", DEVICE + "/files", TelmerexRoutes::deploy);
        server.route("DELETE", DEVICE + "/files/{file}", TelmerexRoutes::remove);
        server.route("POST", DEVICE + "/messages", TelmerexRoutes::messages);
    }

    /**
     * The deployed file for this door: what the door's lock is programmed with.
     */
    public static JsonObject fileForDoor(State state, String door) {
        synchronized (state) {
            for (JsonElement project : state.list("telmerex_projects")) {
                for (JsonElement file : project.getAsJsonObject().getAsJsonArray("files")) {
                    JsonObject f = file.getAsJsonObject();
                    if (door.equals(State.text(f, "door")) && "deployed".equals(State.text(f, "state"))) {
                        return f.deepCopy();
                    }
                }
            }
            return null;
        }
    }

    private static JsonElement openRegistration(Call call) {
        JsonObject project = authorizedProject(call);
        String deviceName = State.text(call.body(), "device_name");
        if (deviceName == null || !project.getAsJsonObject("registration_codes").has(deviceName)) {
            throw new Failure(404, "No registration code was issued for device " + deviceName);
        }
        JsonObject registration = new JsonObject();
        registration.addProperty("registration_id", State.newZuid());
        registration.addProperty("project_id", call.param("project"));
        registration.addProperty("device_name", deviceName);
        call.state().list("telmerex_registrations").add(registration);
        return field("registration_id", State.text(registration, "registration_id"));
    }

    private static JsonElement confirm(Call call) {
        JsonObject project = authorizedProject(call);
        JsonObject registration = call.state().find("telmerex_registrations", "registration_id", call.param("registration"));
        if (registration == null || !call.param("project").equals(State.text(registration, "project_id"))) {
            throw new Failure(404, "Unknown registration");
        }
        String code = State.text(project.getAsJsonObject("registration_codes"), State.text(registration, "device_name"));
        if (!code.equals(State.text(call.body(), "code"))) {
            throw new Failure(403, "Wrong registration code");
        }
        call.state().list("telmerex_registrations").remove(registration);
        JsonObject device = new JsonObject();
        device.addProperty("device_id", State.newZuid());
        device.addProperty("token", State.newZuid());
        device.addProperty("project_id", call.param("project"));
        device.addProperty("device_name", State.text(registration, "device_name"));
        call.state().list("telmerex_devices").add(device);
        JsonObject answer = field("device_id", State.text(device, "device_id"));
        answer.addProperty("token", State.text(device, "token"));
        return answer;
    }

    private static JsonElement unregister(Call call) {
        call.state().list("telmerex_devices").remove(device(call));
        return new JsonObject();
    }

    /**
     * The wallet's files, as a device sees them.
     */
    private static JsonElement files(JsonObject project) {
        JsonArray files = new JsonArray();
        for (JsonElement file : project.getAsJsonArray("files")) {
            files.add(forDevice(file.getAsJsonObject()));
        }
        JsonObject answer = new JsonObject();
        answer.add("files", files);
        return answer;
    }

    /**
     * Deploys an available file of the wallet: it gets its file id and key.
     */
    private static JsonElement deploy(Call call) {
        JsonObject file = find(device(call), "definition_name", State.text(call.body(), "definition_name"), "available");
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
        if (call.body().has("parameters")) {
            file.add("parameters", call.body().get("parameters"));
        }
        return forDevice(file);
    }

    private static JsonElement remove(Call call) {
        JsonObject project = device(call);
        project.getAsJsonArray("files").remove(find(project, "file_id", call.param("file"), "deployed"));
        return new JsonObject();
    }

    private static JsonElement messages(Call call) {
        JsonObject project = device(call);
        JsonArray received = call.body().getAsJsonArray("messages");
        if (received == null) {
            throw new Failure(400, "No messages");
        }
        if (!project.has("messages")) {
            project.add("messages", new JsonArray());
        }
        project.getAsJsonArray("messages").addAll(received);
        JsonObject answer = new JsonObject();
        answer.addProperty("received", received.size());
        return answer;
    }

    /**
     * The project of the path, when the request carries its client credentials (HTTP Basic).
     */
    private static JsonObject authorizedProject(Call call) {
        JsonObject project = project(call);
        String credentials = State.text(project, "client_id") + ":" + State.text(project, "client_secret");
        if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(call.header("Authorization"))) {
            throw new Failure(401, "Wrong client credentials");
        }
        return project;
    }

    /**
     * The project of the registered device of the path, when the request carries its token.
     */
    private static JsonObject device(Call call) {
        JsonObject device = call.state().find("telmerex_devices", "device_id", call.param("device"));
        if (device == null || !call.param("project").equals(State.text(device, "project_id"))
                || !("Bearer " + State.text(device, "token")).equals(call.header("Authorization"))) {
            throw new Failure(401, "Unknown device or wrong token");
        }
        return project(call);
    }

    private static JsonObject project(Call call) {
        JsonObject project = call.state().find("telmerex_projects", "project_id", call.param("project"));
        if (project == null) {
            throw new Failure(404, "Unknown project " + call.param("project"));
        }
        return project;
    }

    private static JsonObject find(JsonObject project, String field, String value, String state) {
        for (JsonElement element : project.getAsJsonArray("files")) {
            JsonObject file = element.getAsJsonObject();
            if (value != null && value.equals(State.text(file, field)) && state.equals(State.text(file, "state"))) {
                return file;
            }
        }
        throw new Failure(404, "No " + state + " file with " + field + " " + value);
    }

    private static JsonObject forDevice(JsonObject file) {
        JsonObject copy = file.deepCopy();
        copy.remove("door");
        return copy;
    }

    private static JsonObject field(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }
}
