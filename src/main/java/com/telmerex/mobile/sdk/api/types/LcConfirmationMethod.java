package com.telmerex.mobile.sdk.api.types;

/** How the backend confirms a registration to its user. */
public enum LcConfirmationMethod {
    EMAIL,
    SMS,
    /**
     * NONE asks for no confirmation step.
     */
    NONE
}
