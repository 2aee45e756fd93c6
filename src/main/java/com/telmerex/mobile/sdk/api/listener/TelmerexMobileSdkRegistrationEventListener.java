/*
 * Each callback carries a TelmerexMobileSdkStatus, because the registration calls it answers
 * declare no exception.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/** Outcomes of the backend registration: initiateRegistration, register and unregister. */
public interface TelmerexMobileSdkRegistrationEventListener extends TelmerexMobileSdkBaseEventListener {

    /**
     * Answers initiateRegistration, which comes before register is called with the confirmation
     * code.
     */
    void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus status);

    void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus status);

    void backendUnregisterDoneEvent(TelmerexMobileSdkStatus status);
}
