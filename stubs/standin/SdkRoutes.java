package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import standin.StandInServer.Call;
import standin.StandInServer.Failure;

/**
 * Routes of the SDK's own server: accounts and login, devices, key sync, the online unlock and the
 * unlock log. Lists: accounts (each with its devices), sessions, keys (key data plus the
 * device_zuid holding it), doors, syncs, unlocks, unlock_log.
 */
public final class SdkRoutes {
    private static final int KEY_ACTIVE = 2;
    private static final int KEY_PENDING_EXTERNAL_CREATE_REQUEST = 6;
    private static final int KEY_PENDING_EXTERNAL_CREATE = 7;

    private SdkRoutes() {
    }

    static void register(StandInServer server) {
        server.route("POST", "/v3/accounts", SdkRoutes::createAccount);
        server.route("POST", "/v3/login", SdkRoutes::login);
        server.route("GET", "/v3/accounts/{account}/devices/{device}", SdkRoutes::device);
        server.route("GET", "/v3/accounts/{account}/devices/{device}/keys", SdkRoutes::deviceKeys);
        server.route("POST", "/v3/keys/sync", SdkRoutes::startSync);
        server.route("GET", "/v3/keys/synced", SdkRoutes::synced);
        server.route("POST", "/v3/keys/logunlock", SdkRoutes::logUnlock);
        server.route("POST", "/v3/keys/{key}/unlock", SdkRoutes::unlock);
        server.route("GET", "/v3/keys/{key}/unlocks/{unlock}", SdkRoutes::unlockStatus);
    }

    /**
     * Gives the device a key to the doors (e.g. for the app's own server when it creates one); the
     * door titles come from the doors list.
     */
    public static JsonObject createKey(State state, String deviceZuid, String siteZuid, int keyType, int keyState, String... doorZuids) {
        synchronized (state) {
            JsonArray doors = new JsonArray();
            JsonArray titles = new JsonArray();
            for (String doorZuid : doorZuids) {
                JsonObject door = state.find("doors", "door_zuid", doorZuid);
                doors.add(doorZuid);
                titles.add(door != null ? State.text(door, "title") : doorZuid);
            }
            JsonObject details = new JsonObject();
            details.addProperty("key_type", keyType);
            details.addProperty("keystore_id", 0);
            JsonObject key = new JsonObject();
            key.addProperty("key_zuid", State.newZuid());
            key.addProperty("device_zuid", deviceZuid);
            key.addProperty("site_zuid", siteZuid);
            key.addProperty("state", keyState);
            key.addProperty("share_depth", 0);
            key.addProperty("is_original", "true");
            key.addProperty("is_shareable", "false");
            key.add("door_zuids", doors);
            key.add("door_titles", titles);
            key.add("key_details", details);
            state.list("keys").add(key);
            return key;
        }
    }

    private static JsonElement createAccount(Call call) {
        String name = required(call.body(), "name");
        JsonObject commonInfo = new JsonObject();
        commonInfo.addProperty("name", name);
        JsonObject account = new JsonObject();
        account.addProperty("account_zuid", State.newZuid());
        account.add("common_info", commonInfo);
        account.addProperty("password", required(call.body(), "password"));
        account.add("confirmed_identities", new JsonArray());
        account.add("pending_identities", new JsonArray());
        account.addProperty("created_at", now());
        account.addProperty("updated_at", now());
        account.add("devices", new JsonArray());
        account.addProperty("password_generation", 1);
        account.addProperty("required_change_password", false);
        call.state().list("accounts").add(account);
        return wrap("account", withoutPassword(account));
    }

    private static JsonElement login(Call call) {
        JsonObject body = call.body();
        JsonObject account = call.state().find("accounts", "account_zuid", State.text(body, "identity"));
        if (account == null || !Objects.equals(State.text(account, "password"), State.text(body, "password"))) {
            throw new Failure(401, "Wrong identity or password");
        }
        String reference = required(body, "device_reference");
        JsonObject device = null;
        for (JsonElement element : account.getAsJsonArray("devices")) {
            if (reference.equals(State.text(element.getAsJsonObject(), "device_reference"))) {
                device = element.getAsJsonObject();
            }
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("account_zuid", State.text(account, "account_zuid"));
            device.addProperty("device_zuid", State.newZuid());
            device.addProperty("device_reference", reference);
            device.addProperty("created_at", now());
            device.addProperty("blocked", false);
            device.add("third_party_keystores", new JsonArray());
            account.getAsJsonArray("devices").add(device);
        }
        device.addProperty("application_version", State.text(body, "software_version"));
        device.addProperty("platform", State.text(body, "platform"));
        device.addProperty("push_reference", State.text(body, "push_reference"));
        device.add("locale", body.get("locale"));
        device.addProperty("logged_in_at", now());

        JsonObject session = new JsonObject();
        session.addProperty("token", State.newZuid());
        session.addProperty("account_zuid", State.text(account, "account_zuid"));
        session.addProperty("device_zuid", State.text(device, "device_zuid"));
        call.state().list("sessions").add(session);

        JsonObject answer = wrap("account", withoutPassword(account));
        answer.addProperty("token", State.text(session, "token"));
        answer.addProperty("timestamp", System.currentTimeMillis() / 1000);
        return answer;
    }

    private static JsonElement device(Call call) {
        return ownDevice(call);
    }

    private static JsonElement deviceKeys(Call call) {
        String deviceZuid = State.text(ownDevice(call), "device_zuid");
        List<String> wanted = call.query("keys[]");
        JsonArray keys = new JsonArray();
        for (JsonObject key : keysOf(call.state(), deviceZuid)) {
            if (wanted.isEmpty() || wanted.contains(State.text(key, "key_zuid"))) {
                keys.add(key);
            }
        }
        return wrap("keys", keys);
    }

    private static JsonElement startSync(Call call) {
        JsonObject session = session(call);
        if (!Objects.equals(State.text(session, "device_zuid"), State.text(call.body(), "device_zuid"))) {
            throw new Failure(403, "A device syncs only its own keys");
        }
        JsonObject sync = call.state().find("syncs", "device_zuid", State.text(session, "device_zuid"));
        if (sync == null) {
            sync = new JsonObject();
            sync.addProperty("device_zuid", State.text(session, "device_zuid"));
            call.state().list("syncs").add(sync);
        }
        sync.add("local_keys", call.body().get("local_keys"));
        sync.addProperty("started_at", now());
        return new JsonObject();
    }

    /**
     * The keys the device holds; keys still being created at a vendor count as in transit.
     */
    private static JsonElement synced(Call call) {
        String deviceZuid = State.text(session(call), "device_zuid");
        if (call.state().find("syncs", "device_zuid", deviceZuid) == null) {
            throw new Failure(409, "No key sync was started for this device");
        }
        JsonArray synced = new JsonArray();
        int inTransit = 0;
        for (JsonObject key : keysOf(call.state(), deviceZuid)) {
            int keyState = key.get("state").getAsInt();
            if (keyState == KEY_PENDING_EXTERNAL_CREATE_REQUEST || keyState == KEY_PENDING_EXTERNAL_CREATE) {
                inTransit++;
            } else {
                synced.add(key);
            }
        }
        JsonObject answer = wrap("synced_keys", synced);
        answer.addProperty("are_keys_synced", "FINISH_OK");
        answer.addProperty("keys_in_transit", inTransit);
        return answer;
    }

    /**
     * Grants the unlock only for an active key held by the asking device that opens the door named
     * in the payload's deviceId.
     */
    private static JsonElement unlock(Call call) {
        String deviceZuid = State.text(session(call), "device_zuid");
        JsonObject key = call.state().find("keys", "key_zuid", call.param("key"));
        if (key == null) {
            throw new Failure(404, "Unknown key " + call.param("key"));
        }
        JsonObject data = call.body().has("payload") ? call.body().getAsJsonObject("payload").getAsJsonObject("data") : null;
        if (data == null || !call.param("key").equals(State.text(data, "keyid"))) {
            throw new Failure(400, "The payload names another key");
        }
        String door = State.text(data, "deviceId");
        String error = null;
        if (!deviceZuid.equals(State.text(key, "device_zuid"))) {
            error = "The key is not held by this device";
        } else if (key.get("state").getAsInt() != KEY_ACTIVE) {
            error = "The key is not active (state " + key.get("state").getAsInt() + ")";
        } else if (!key.getAsJsonArray("door_zuids").contains(new JsonPrimitive(String.valueOf(door)))) {
            error = "The key does not open door " + door;
        }
        JsonObject unlock = new JsonObject();
        unlock.addProperty("unlock_id", State.newZuid());
        unlock.addProperty("key_zuid", State.text(key, "key_zuid"));
        unlock.addProperty("door_zuid", door);
        unlock.addProperty("device_zuid", deviceZuid);
        unlock.addProperty("status", error == null ? "success" : "rejected");
        unlock.addProperty("error", error);
        unlock.addProperty("created_at", now());
        call.state().list("unlocks").add(unlock);
        JsonObject answer = new JsonObject();
        answer.addProperty("unlock_id", State.text(unlock, "unlock_id"));
        return answer;
    }

    private static JsonElement unlockStatus(Call call) {
        session(call);
        JsonObject unlock = call.state().find("unlocks", "unlock_id", call.param("unlock"));
        if (unlock == null || !call.param("key").equals(State.text(unlock, "key_zuid"))) {
            throw new Failure(404, "Unknown unlock " + call.param("unlock"));
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("error", State.text(unlock, "error"));
        payload.addProperty("result", "success".equals(State.text(unlock, "status")) ? "open" : null);
        JsonObject answer = wrap("openpayload", payload);
        answer.addProperty("status", State.text(unlock, "status"));
        return answer;
    }

    private static JsonElement logUnlock(Call call) {
        String deviceZuid = State.text(session(call), "device_zuid");
        JsonArray events = call.body().getAsJsonArray("unlock_events");
        if (events == null) {
            throw new Failure(400, "No unlock_events");
        }
        for (JsonElement event : events) {
            JsonObject logged = event.getAsJsonObject().deepCopy();
            logged.addProperty("logged_by_device", deviceZuid);
            call.state().list("unlock_log").add(logged);
        }
        return new JsonObject();
    }

    /**
     * The session of the request's "Authorization: Zauth <token>".
     */
    static JsonObject session(Call call) {
        String authorization = call.header("Authorization");
        JsonObject session = authorization == null || !authorization.startsWith("Zauth ") ? null
                : call.state().find("sessions", "token", authorization.substring("Zauth ".length()));
        if (session == null) {
            throw new Failure(401, "Not logged in");
        }
        return session;
    }

    /**
     * The device of the path, which must be the asking account's.
     */
    static JsonObject ownDevice(Call call) {
        JsonObject session = session(call);
        if (!call.param("account").equals(State.text(session, "account_zuid"))) {
            throw new Failure(403, "Another account");
        }
        JsonObject account = call.state().find("accounts", "account_zuid", call.param("account"));
        for (JsonElement device : account.getAsJsonArray("devices")) {
            if (call.param("device").equals(State.text(device.getAsJsonObject(), "device_zuid"))) {
                return device.getAsJsonObject();
            }
        }
        throw new Failure(404, "Unknown device " + call.param("device"));
    }

    private static List<JsonObject> keysOf(State state, String deviceZuid) {
        List<JsonObject> keys = new ArrayList<>();
        for (JsonElement key : state.list("keys")) {
            if (deviceZuid.equals(State.text(key.getAsJsonObject(), "device_zuid"))) {
                keys.add(key.getAsJsonObject());
            }
        }
        return keys;
    }

    static String required(JsonObject body, String field) {
        String value = State.text(body, field);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "Missing " + field);
        }
        return value;
    }

    private static JsonObject withoutPassword(JsonObject account) {
        JsonObject copy = account.deepCopy();
        copy.remove("password");
        return copy;
    }

    static JsonObject wrap(String name, JsonElement value) {
        JsonObject wrapper = new JsonObject();
        wrapper.add(name, value);
        return wrapper;
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
