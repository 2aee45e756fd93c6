package com.telmerex.mobile.sdk.aj;

/** A key-value parameter sent with a request to add a file. */
public class FileParameter {

    private final String key;
    private final String value;

    public FileParameter(String key, String value) {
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
