package com.dortanex.sdk;

import com.dortanex.sdk.internal.Action;
import com.dortanex.zdk.CachePolicy;

/**
 * Data that can come from the network, the local store or one with the other as fallback; the
 * action reads the chosen CachePolicy through getSourceType().
 */
public class Source<T> {
    private final Action<T> action;

    private Source(Action<T> action) {
        this.action = action;
    }

    public static <T> Source<T> prepare(Action<T> action) {
        return new Source<>(action);
    }

    public Request<T> fromNetwork() {
        return Request.enqueue(() -> action.invoke(CachePolicy.NETWORK_ONLY));
    }

    public Request<T> fromLocalStore() {
        // Only this one runs on the local worker. The fallback policies run on the network worker.
        return Request.enqueueLocal(() -> action.invoke(CachePolicy.CACHED_ONLY));
    }

    public Request<T> fromNetworkFallbackToLocalStore() {
        return Request.enqueue(() -> action.invoke(CachePolicy.NETWORK_ELSE_CACHED));
    }

    public Request<T> fromLocalStoreFallbackToNetwork() {
        // Runs on the network worker even though it reads the local store first, so it queues
        // behind network calls.
        return Request.enqueue(() -> action.invoke(CachePolicy.CACHED_ELSE_NETWORKED));
    }
}
