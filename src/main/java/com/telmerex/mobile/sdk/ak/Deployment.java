package com.telmerex.mobile.sdk.ak;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * One file of the device's wallet as the backend deploys it: its LC project, file id (once deployed),
 * definition name, display data, meta data, the file key that protects its LC messages, and the
 * device's own flags (active, defaults). Read from the backend's JSON and stored the same way.
 */
public class Deployment {

    @SerializedName("project_id")
    private long projectId;
    @SerializedName("file_id")
    private String fileId;
    @SerializedName("definition_name")
    private String definitionName;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("description")
    private String description;
    @SerializedName("state")
    private DeploymentState state;
    @SerializedName("file_key")
    private String fileKey;
    @SerializedName("contains_vcp")
    private boolean containsVcp;
    @SerializedName("icon")
    private String icon;
    @SerializedName("metadata")
    private JsonObject metadata;
    @SerializedName("active")
    private boolean active;
    @SerializedName("project_default")
    private boolean projectDefault;
    @SerializedName("global_default")
    private boolean globalDefault;
    @SerializedName("organization_id")
    private String organizationId;
    @SerializedName("key_set")
    private JsonObject keySet;

    public long getProjectId() {
        return projectId;
    }

    /** The file id, or null for a file that is not deployed yet. */
    public byte[] getFileId() {
        // The value is parsed from hex text on every call, so each call returns a new array.
        return fileId == null ? null : hexToBytes(fileId);
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public DeploymentState getState() {
        // Gson leaves the field null when the JSON has no state or a name it cannot map to a
        // constant.
        return state == null ? DeploymentState.unknown : state;
    }

    public void setState(DeploymentState state) {
        this.state = state;
    }

    /** Deployed on the device, so readers may read it. */
    public boolean isReady() {
        return getState() == DeploymentState.deployed;
    }

    public byte[] getFileKey() {
        // The value is decoded from Base64 on every call. Malformed text throws
        // IllegalArgumentException.
        return fileKey == null ? null : android.util.Base64.decode(fileKey, android.util.Base64.NO_WRAP);
    }

    public boolean containsVcp() {
        return containsVcp;
    }

    public String getIcon() {
        return icon;
    }

    public JsonObject getMetadata() {
        // When metadata is missing, a new empty object is returned and not stored, so changes to
        // it are lost.
        return metadata == null ? new JsonObject() : metadata;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isProjectDefault() {
        return projectDefault;
    }

    public void setProjectDefault(boolean projectDefault) {
        this.projectDefault = projectDefault;
    }

    public boolean isGlobalDefault() {
        return globalDefault;
    }

    public void setGlobalDefault(boolean globalDefault) {
        this.globalDefault = globalDefault;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    /** The key set readers of the emulated card use the file with (see KeySet); empty if it has none. */
    public JsonObject getKeySet() {
        // As with metadata, the empty object is not stored.
        return keySet == null ? new JsonObject() : keySet;
    }

    /** Takes over the device's own flags from the stored copy of the same file. */
    public void keepFlagsOf(Deployment stored) {
        // Only the three device flags are copied. State, keys and display data stay as this copy
        // has them.
        active = stored.active;
        projectDefault = stored.projectDefault;
        globalDefault = stored.globalDefault;
    }

    /** The same file: equal file ids, or, while neither is deployed, the same project and definition. */
    public boolean isSameFile(Deployment other) {
        // A deployed file never matches an undeployed one, even one with the same project and
        // definition.
        if (fileId != null || other.fileId != null) {
            return fileId != null && other.fileId != null && Arrays.equals(getFileId(), other.getFileId());
        }
        return projectId == other.projectId && definitionName != null && definitionName.equals(other.definitionName);
    }

    private static byte[] hexToBytes(String hex) {
        // The "10" prefix keeps leading zero bytes that BigInteger would drop, and no sign byte is
        // added. Example: "00ab" parses as 0x1000ab, which gives 10 00 ab, and cutting the first
        // byte leaves 00 ab. The hex must have an even length.
        byte[] value = new BigInteger("10" + hex, 16).toByteArray();
        return Arrays.copyOfRange(value, 1, value.length);
    }
}
