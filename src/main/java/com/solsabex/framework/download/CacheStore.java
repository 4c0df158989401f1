/*
 * Declares a download cache: entry lookup by URL, cache keys built from request parameters, a size
 * cap and stored header lists.
 */
package com.solsabex.framework.download;

import com.solsabex.framework.http.Header;

import java.util.List;

public interface CacheStore {

    Downloader.Meta getEntry(String rawUrl, boolean force);

    String resolveKey(boolean force, String directory, Downloader.RequestParams params);

    void setMaxSize(long maxSize);

    boolean isEnabled();

    List<Header> listHeaders(String key, boolean requireFresh);
}
