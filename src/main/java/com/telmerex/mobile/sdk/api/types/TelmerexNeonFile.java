/*
 * Holds one wallet file's identity, deployment state, default flags and typed meta data, with
 * every field final. Byte arrays are cloned on the way out and the meta map is wrapped read-only,
 * so a caller can't change a file through its getters. The typed meta getters all read the same
 * map and return null when the entry is missing or holds another type.
 */
package com.telmerex.mobile.sdk.api.types;

import java.util.Collections;
import java.util.Map;

/**
 * A file (a key) of the device's wallet, as the SDK reports it. A file is identified within its LC
 * project by its file id or, before it is deployed, by its file definition name. Meta data values
 * are {@link String}, {@link Long} or, for base64 values, {@code byte[]}.
 */
public class TelmerexNeonFile {

    private final long lcProjectId;
    private final byte[] fileId;
    private final String fileDefinitionName;
    private final String displayName;
    private final String description;
    private final TelmerexNeonFileState fileState;
    private final boolean activated;
    private final boolean lcProjectDefault;
    private final boolean mobileAppDefault;
    private final boolean containsVcp;
    private final String iconData;
    private final Map<String, Object> metaData;

    public TelmerexNeonFile(long lcProjectId, byte[] fileId, String fileDefinitionName, String displayName,
                            String description, TelmerexNeonFileState fileState, boolean activated,
                            boolean lcProjectDefault, boolean mobileAppDefault, boolean containsVcp,
                            String iconData, Map<String, Object> metaData) {
        this.lcProjectId = lcProjectId;
        this.fileId = fileId;
        this.fileDefinitionName = fileDefinitionName;
        this.displayName = displayName;
        this.description = description;
        this.fileState = fileState;
        this.activated = activated;
        this.lcProjectDefault = lcProjectDefault;
        this.mobileAppDefault = mobileAppDefault;
        this.containsVcp = containsVcp;
        this.iconData = iconData;
        // A null map becomes an empty one, so the meta getters never need a null check.
        this.metaData = metaData == null ? Collections.emptyMap() : Collections.unmodifiableMap(metaData);
    }

    public long getLcProjectId() {
        return lcProjectId;
    }

    public boolean hasFileId() {
        return fileId != null;
    }

    public byte[] getFileId() {
        // A fresh copy on each call keeps this file's id unchanged when the caller writes into the
        // result; a file known only by its definition name gives null here.
        return fileId == null ? null : fileId.clone();
    }

    public boolean hasFileDefinitionName() {
        return fileDefinitionName != null;
    }

    public String getFileDefinitionName() {
        return fileDefinitionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public TelmerexNeonFileState getFileState() {
        return fileState;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isLcProjectDefault() {
        return lcProjectDefault;
    }

    public boolean isMobileAppDefault() {
        return mobileAppDefault;
    }

    public boolean containsVcp() {
        return containsVcp;
    }

    public String getIconData() {
        return iconData;
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }

    /** The type of a meta data value, or null when the file has no such entry. */
    public TelmerexNeonFileMetaValueType getMetaDataType(String name) {
        // The three types don't overlap, so the order of checks doesn't matter; an entry holding
        // Long 5 gives longValue, but one holding an Integer gives null because only Long is
        // matched.
        Object value = metaData.get(name);
        if (value instanceof String) {
            return TelmerexNeonFileMetaValueType.stringValue;
        }
        if (value instanceof Long) {
            return TelmerexNeonFileMetaValueType.longValue;
        }
        // A missing entry also lands here and yields null.
        return value instanceof byte[] ? TelmerexNeonFileMetaValueType.base64Value : null;
    }

    public String getMetaDataStringValue(String name) {
        Object value = metaData.get(name);
        return value instanceof String ? (String) value : null;
    }

    public Long getMetaDataLongValue(String name) {
        Object value = metaData.get(name);
        return value instanceof Long ? (Long) value : null;
    }

    public byte[] getMetaDataBase64BinaryValue(String name) {
        Object value = metaData.get(name);
        // Cloned like the file id, so the stored bytes stay unchanged.
        return value instanceof byte[] ? ((byte[]) value).clone() : null;
    }

    @Override
    public String toString() {
        // Falls back to the definition name when there is no display name; project 7, no display
        // name, definition name "door", DEPLOYED and activated gives TelmerexNeonFile{project 7,
        // door, DEPLOYED, active}.
        return "TelmerexNeonFile{project " + lcProjectId + ", " + (displayName != null ? displayName : fileDefinitionName)
                + ", " + fileState + (activated ? ", active" : "") + "}";
    }
}
