/*
 * Callbacks for the SDK's own state rather than for file actions, registered through
 * registerForSdkEvents.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;

/** The SDK's own state: a reader session begins or ends, an RF interface changes state. */
public interface TelmerexMobileSdkEventListener extends TelmerexMobileSdkBaseEventListener {

    /**
     * Paired with sdkDeactivatedEvent, which carries the same three kinds of argument.
     */
    void sdkActivatedEvent(long eventIdentifier, TelmerexMobileSdkFileAddressingMode addressingMode,
                           RfInterface rfInterface);

    void sdkDeactivatedEvent(long eventIdentifier, TelmerexMobileSdkFileAddressingMode addressingMode,
                             RfInterface rfInterface);

    /**
     * The state is either ACTIVATED or DEACTIVATED; no other value is defined.
     */
    void sdkRfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState rfInterfaceState);
}
