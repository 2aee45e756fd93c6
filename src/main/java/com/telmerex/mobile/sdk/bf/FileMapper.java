package com.telmerex.mobile.sdk.bf;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.telmerex.mobile.sdk.ak.Deployment;
import com.telmerex.mobile.sdk.ak.DeploymentState;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;

import java.util.LinkedHashMap;
import java.util.Map;

/** Turns the core's deployments into the public file. */
public final class FileMapper {

    private FileMapper() {
    }

    public static TelmerexNeonFile toFile(Deployment deployment) {
        // Meta data arrive as JSON: a string is a string value, a number a long value, and an
        // object {"base64": "..."} a binary value.
        Map<String, Object> metaData = new LinkedHashMap<>();
        // A LinkedHashMap keeps the meta data in the order the JSON lists them.
        for (Map.Entry<String, JsonElement> entry : deployment.getMetadata().entrySet()) {
            JsonElement value = entry.getValue();
            // Checked before the primitive case. An object without a base64 member, an array and a
            // JSON null are all skipped.
            if (value.isJsonObject() && value.getAsJsonObject().has("base64")) {
                // Base64.decode throws IllegalArgumentException on a malformed string, which
                // aborts the whole mapping.
                metaData.put(entry.getKey(), Base64.decode(value.getAsJsonObject().get("base64").getAsString(), Base64.NO_WRAP));
            } else if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                // getAsLong truncates a fraction, so 3.7 becomes 3. A boolean is stored as the
                // string "true" or "false".
                metaData.put(entry.getKey(), primitive.isNumber() ? (Object) primitive.getAsLong() : primitive.getAsString());
            }
        }
        // isGlobalDefault becomes the mobile app default flag.
        return new TelmerexNeonFile(deployment.getProjectId(), deployment.getFileId(), deployment.getDefinitionName(),
                deployment.getDisplayName(), deployment.getDescription(), toFileState(deployment.getState()),
                deployment.isActive(), deployment.isProjectDefault(), deployment.isGlobalDefault(),
                deployment.containsVcp(), deployment.getIcon(), metaData);
    }

    /**
     * Locale.ROOT keeps the upper-casing the same on every device locale. A name with no public
     * counterpart makes valueOf throw IllegalArgumentException.
     */
    private static TelmerexNeonFileState toFileState(DeploymentState state) {
        // The public states are the internal ones by name; a state the backend did not name is
        // one no reader may use.
        return state == DeploymentState.unknown ? TelmerexNeonFileState.REJECTED
                : TelmerexNeonFileState.valueOf(state.name().toUpperCase(java.util.Locale.ROOT));
    }
}
