package com.telmerex.mobile.sdk.api.types;

/** A key-value parameter loaded into a file when it is added. */
public class TelmerexNeonFileParameter {

    /**
     * Both the key and the value are strings; how a value is read is up to the file.
     */
    private final String key;
    private final String value;

    public TelmerexNeonFileParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
