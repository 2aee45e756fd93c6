package com.dortanex.sdk.internal;

import com.dortanex.zdk.CachePolicy;

/**
 * The work behind a Source: invoke() reads the source chosen for this run through getSourceType().
 */
public abstract class Action<T> {
    private CachePolicy sourceType = CachePolicy.NETWORK_ELSE_CACHED;

    public abstract T invoke();

    /**
     * Synchronized so that invoke() reads the source set just before it, even when several threads
     * call this.
     */
    public final synchronized T invoke(CachePolicy sourceType) {
        this.sourceType = sourceType;
        return invoke();
    }

    protected CachePolicy getSourceType() {
        return sourceType;
    }
}
