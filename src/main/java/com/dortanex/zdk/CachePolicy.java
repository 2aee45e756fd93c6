/*
 * Four values passed to fetch methods to choose between cached and network data.
 */
package com.dortanex.zdk;

public enum CachePolicy {
    CACHED_ONLY,
    CACHED_ELSE_NETWORKED,
    NETWORK_ELSE_CACHED,
    NETWORK_ONLY;
}
