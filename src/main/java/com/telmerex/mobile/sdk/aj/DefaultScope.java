package com.telmerex.mobile.sdk.aj;

/** The scope of a default file: within its LC project, or for the whole mobile app. */
public enum DefaultScope {
    PROJECT_DEFAULT,
    GLOBAL_DEFAULT
}
