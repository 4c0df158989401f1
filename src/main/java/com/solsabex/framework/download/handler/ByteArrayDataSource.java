/*
 * Keeps the body in a byte buffer. writeChunk appends each chunk and restarts the buffer whenever
 * a chunk at offset 0 arrives. onProgress marks the body complete at 100, which is what getBytes
 * and isFinished test. It never cancels and always accepts chunks.
 */
package com.solsabex.framework.download.handler;

import com.solsabex.framework.download.DownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The default download listener: keeps the whole response body in memory, so that
 * DownloadTask.readString can return it once the download has succeeded.
 */
public class ByteArrayDataSource implements DownloadListener {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Volatile because onProgress sets it on the downloader's thread, while getBytes may be called
     * from another thread.
     */
    private volatile boolean finished;

    /**
     * The body, or null until the downloader has reported it complete.
     */
    public byte[] getBytes() {
        // toByteArray returns a copy, so each call allocates the whole body anew.
        return finished ? out.toByteArray() : null;
    }

    /**
     * offset is where buffer[0] lies in the body; a retry sends the body again from 0.
     */
    @Override
    public boolean writeChunk(byte[] buffer, int len, int offset) {
        if (offset == 0) {
            // Drops what an earlier attempt wrote, so a retry does not duplicate the body.
            out.reset();
        }
        out.write(buffer, 0, len);
        return true;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    /**
     * Whether the bytes from offset on, len of them, are already held.
     */
    @Override
    public boolean isWithin(long offset, long len) {
        // E.g. with 100 bytes held, offset 40 and len 60 gives true, while len 61 gives false.
        return offset >= 0 && offset + len <= out.size();
    }

    /**
     * pos is the percent done; 100 marks the body complete.
     */
    @Override
    public void onProgress(int pos) {
        if (pos >= 100) {
            finished = true;
        }
    }

    @Override
    public boolean copyStream(InputStream is, OutputStream os, int bufferSize,
                              String url, String method, long startOffset,
                              boolean useCache, boolean ignoreEncode) {
        return copy(is, os, bufferSize);
    }

    @Override
    public boolean isValidUrl(String path) {
        return isHttpUrl(path);
    }

    /** Copies the whole stream in chunks of bufferSize; false when reading or writing fails. */
    public static boolean copy(InputStream is, OutputStream os, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        try {
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isHttpUrl(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    @Override
    public boolean isFinished() {
        return finished;
    }
}
