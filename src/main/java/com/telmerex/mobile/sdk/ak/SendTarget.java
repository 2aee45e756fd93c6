package com.telmerex.mobile.sdk.ak;

/** Where an LC message for the backend goes: the file's LC project, or the mobile app's. */
public enum SendTarget {
    LCPROJ,
    LCMOB
}
