package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

/**
 * The stand-in server's state: the data file's JSON object, one named list per kind of record,
 * changed by the routes. Requests are answered one at a time while holding this object's lock;
 * other threads (e.g. tests) hold it too when they read or change the state.
 */
public final class State {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final JsonObject data;

    State(JsonObject data) {
        this.data = data;
    }

    /**
     * The list of this name (created empty when the data file has none).
     */
    public synchronized JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /**
     * The first record of the list whose field has this text value, or null.
     */
    public synchronized JsonObject find(String list, String field, String value) {
        for (JsonElement element : list(list)) {
            JsonObject record = element.getAsJsonObject();
            if (value != null && value.equals(text(record, field))) {
                return record;
            }
        }
        return null;
    }

    public static String text(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * A new zuid: 32 uppercase hex digits.
     */
    public static String newZuid() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder zuid = new StringBuilder();
        for (byte b : bytes) {
            zuid.append(String.format("%02X", b));
        }
        return zuid.toString();
    }
}
