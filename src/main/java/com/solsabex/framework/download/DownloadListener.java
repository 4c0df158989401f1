/*
 * Receives a download's body and reports on it: writeChunk takes each chunk at its offset in the
 * body and returns whether the write succeeded, while onProgress, isCancelled and isFinished
 * follow the run.
 */
package com.solsabex.framework.download;

import java.io.InputStream;
import java.io.OutputStream;

public interface DownloadListener {

    boolean writeChunk(byte[] buffer, int len, int offset);

    boolean isCancelled();

    boolean isWithin(long offset, long len);

    void onProgress(int pos);

    boolean copyStream(InputStream is, OutputStream os, int bufferSize,
                       String url, String method, long startOffset,
                       boolean useCache, boolean ignoreEncode);

    boolean isValidUrl(String path);

    boolean isFinished();
}
