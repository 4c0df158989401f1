/*
 * Eager singleton holding one replaceable Downloader reference behind a plain getter and setter.
 */
package com.solsabex.framework.app;

import com.solsabex.framework.download.Downloader;

/**
 * Process-wide holder of the framework parts the app plugs in at start; for now the
 * {@link Downloader} that DownloadManager sends its requests through.
 */
public class FrameworkHolder {

    private static final FrameworkHolder INSTANCE = new FrameworkHolder();

    private Downloader downloader;

    public static FrameworkHolder getInstance() {
        return INSTANCE;
    }

    public Downloader getDownloader() {
        // Returns null until setDownloader has been called.
        return downloader;
    }

    /**
     * Called by the app at start.
     */
    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }
}
