package com.telmerex.mobile.sdk.ak;

/** The state of a file deployment, as the backend reports it. */
public enum DeploymentState {
    /**
     * Gson maps these by constant name, so each name must match the backend's state string.
     */
    available,
    deploy_in_progress,
    deployed,
    remove_in_progress,
    removed,
    request_add,
    request_remove,
    rejected,
    unknown
}
