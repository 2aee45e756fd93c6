package com.telmerex.mobile.sdk.ao;

/** How the backend confirms a registration to its user. */
public enum ConfirmationMethod {
    EMAIL,
    SMS,
    NONE
}
