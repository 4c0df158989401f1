/*
 * Downloads a URL to a file on the calling thread, streams the body through an 8 KB buffer and
 * reports whole-percent progress to an optional listener. The connection, the streams and any
 * partial file are all cleaned up in the catch and finally blocks of the one download method.
 */
package com.solsabex.framework.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking file download over HttpURLConnection; call it off the UI thread.
 */
public class DownloadUtils {

    /**
     * Receives the share of the body written so far, in percent, when the size is known.
     */
    public interface OnProgressListener {
        void onProgress(int percent);
    }

    private static final int TIMEOUT_MS = 15000;

    /**
     * Downloads url into the file at path, creating its folder. Returns false on any failure, in
     * which case the partial file is deleted. listener may be null.
     */
    public static boolean download(String url, String path, OnProgressListener listener) {
        File file = new File(path);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // A non-200 status returns before the file is opened, so nothing is written and
            // nothing needs deleting.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength gives -1 when the size is unknown, and that turns progress reports
            // off.
            long total = connection.getContentLength();
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long written = 0;
            // Starting at -1 lets the first chunk report even when it is 0 percent; after that, a
            // report goes out only when the whole percent changes.
            int lastPercent = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                written += len;
                if (listener != null && total > 0) {
                    // written * 100 is computed in long, so it cannot overflow for files over
                    // about 21 MB; for example, 8192 of 50000 bytes gives 16.
                    int percent = (int) (written * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(percent);
                    }
                }
            }
            out.flush();
            return true;
        } catch (IOException e) {
            // Closing out before the delete lets go of the file, and setting it to null stops
            // finally from closing it a second time.
            closeQuietly(out);
            out = null;
            file.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
