/*
 * Where a loaded bitmap came from: network, disc cache or memory cache.
 */
package com.solsabex.framework.image;

public enum LoadedFrom {
    NETWORK, DISC_CACHE, MEMORY_CACHE
}
