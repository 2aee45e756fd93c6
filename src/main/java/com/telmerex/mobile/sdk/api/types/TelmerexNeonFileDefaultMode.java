package com.telmerex.mobile.sdk.api.types;

/** The scope in which a file is the default one. */
public enum TelmerexNeonFileDefaultMode {
    /**
     * The default file within its LC project, as opposed to the mobile app's default file.
     */
    LC_PROJECT_DEFAULT,
    MOBILE_APP_DEFAULT
}
