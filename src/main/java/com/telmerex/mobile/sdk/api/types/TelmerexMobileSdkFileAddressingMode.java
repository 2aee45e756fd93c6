package com.telmerex.mobile.sdk.api.types;

/** How a reader selects the file: the default file of its LC project, or the mobile app's default file. */
public enum TelmerexMobileSdkFileAddressingMode {
    /**
     * Matches the mode set with setLcProjectAddressingMode.
     */
    LC_PROJECT,
    MOBILE_APP
}
