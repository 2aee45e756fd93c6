package com.telmerex.mobile.sdk.api.listener;

/** The common type of all SDK listeners; one object may implement several listener kinds. */
public interface TelmerexMobileSdkBaseEventListener {
}
