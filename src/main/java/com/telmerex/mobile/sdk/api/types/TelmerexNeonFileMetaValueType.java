package com.telmerex.mobile.sdk.api.types;

/** The type of a file's meta data value. */
public enum TelmerexNeonFileMetaValueType {
    stringValue,
    longValue,
    /**
     * Holds the decoded bytes; the name refers to the base64 form in which the value arrives.
     */
    base64Value
}
