package com.telmerex.mobile.sdk.api.listener;

/** The first form of the file listener; its events are delivered to {@link TelmerexNeonFileEventListenerV2}. */
public interface TelmerexNeonFileEventListener extends TelmerexMobileSdkBaseEventListener {
}
