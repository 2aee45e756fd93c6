package com.telmerex.mobile.sdk.api.types;

/** The push service the app's push token belongs to. */
public enum TelmerexMobileSdkPushType {
    /**
     * Names the service that issued the token given to setPushToken.
     */
    FCM,
    GCM
}
