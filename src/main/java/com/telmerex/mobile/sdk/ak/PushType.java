package com.telmerex.mobile.sdk.ak;

/** The push service of the registered push token. */
public enum PushType {
    UNKNOWN,
    FCM,
    GCM
}
