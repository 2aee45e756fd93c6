package com.telmerex.mobile.sdk.transporttypes;

/** What an id enabled on a transport names: the mobile app's LC project, or a file's LC project. */
public enum IdMode {
    /**
     * The id names the mobile app's LC project.
     */
    MobileAppIdMode,
    ProjectIdMode
}
