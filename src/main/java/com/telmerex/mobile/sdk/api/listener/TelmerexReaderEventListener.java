package com.telmerex.mobile.sdk.api.listener;

/** The first form of the reader listener; its events are delivered to {@link TelmerexReaderEventListenerV2}. */
public interface TelmerexReaderEventListener extends TelmerexMobileSdkBaseEventListener {
}
