/*
 * Blocking HTTP transfer driven by a retry loop. execute calls request once per attempt until one
 * succeeds, the task is cancelled or the attempts run out, then sets the final state and sends one
 * last progress call. Each attempt opens its own connection, writes any body, and streams the
 * reply into the listener chunk by chunk while updating the shared DownloadTask fields.
 */
package com.solsabex.framework.download;

import com.solsabex.framework.http.Header;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link Downloader} over HttpURLConnection: enqueue runs the request on the calling thread,
 * enqueueAsync on a background thread and returns the task at once.
 * <p>
 * A request with files is sent as a multipart POST, one with a DataSource as a POST of its data,
 * any other as a GET; cookies go into one Cookie header. A failed attempt is tried again up to
 * retryCount times. The task goes from state -5 (queued) through -1 (connecting) and -2 (reading
 * the body) to 1 with finished set; a download that fails ends in state 0. The listener receives
 * the body by writeChunk(buffer, len, offset), offset being where buffer[0] lies in the body (a
 * retry starts again at 0), is asked isCancelled() before each chunk, and gets onProgress(percent)
 * whenever the percent changes and once more when the download has ended, after the task's final
 * state is set (100 on success).
 */
public class HttpDownloader implements Downloader {

    /**
     * The one terminal state for a download that did not succeed, whether it failed, was cancelled
     * or ran out of retries.
     */
    private static final int STATE_FAILED = 0;

    @Override
    public DownloadTask enqueueAsync(String url, final RequestParams params, final DownloadListener listener) {
        final DownloadTask task = newTask(url, listener);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                execute(task, params, listener);
            }
        }, "downloader");
        // A daemon thread does not keep the JVM alive, so a running download does not hold up
        // process exit.
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    @Override
    public DownloadTask enqueue(String url, RequestParams params, DownloadListener listener) {
        DownloadTask task = newTask(url, listener);
        execute(task, params, listener);
        return task;
    }

    private DownloadTask newTask(String url, DownloadListener listener) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.source = listener;
        task.state = -5;
        task.startedAt = System.currentTimeMillis();
        return task;
    }

    private void execute(DownloadTask task, RequestParams params, DownloadListener listener) {
        boolean success = false;
        // attempt <= retryCount gives retryCount + 1 tries in all: with retryCount 2, up to three
        // requests. A cancellation seen inside request ends the loop at once.
        for (int attempt = 0; attempt <= params.retryCount && !success && !task.cancelled; attempt++) {
            success = request(task, params, listener);
        }
        int percent = 100;
        if (success) {
            task.state = 1;
            task.finished = true;
        } else {
            task.state = STATE_FAILED;
            // E.g. 500 of 2000 bytes gives 25; an unknown length (getContentLength gives -1) gives
            // 0.
            percent = task.contentLength > 0 ? (int) (task.downloadedBytes * 100 / task.contentLength) : 0;
        }
        // Sent on failure too, so the listener always hears once when the download ends.
        listener.onProgress(percent);
    }

    /**
     * One attempt; true when the whole body has been handed to the listener.
     */
    private boolean request(DownloadTask task, RequestParams params, DownloadListener listener) {
        task.state = -1;
        // Reset on every attempt, so a retry hands the body out again from offset 0.
        task.downloadedBytes = 0;
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            if (params.timeoutMs > 0) {
                // The same limit applies to connecting and to each read; 0 or less keeps the
                // connection's defaults.
                connection.setConnectTimeout((int) params.timeoutMs);
                connection.setReadTimeout((int) params.timeoutMs);
            }
            connection.setUseCaches(params.useCache);
            if (params.headers != null) {
                for (Map.Entry<String, String> header : params.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (params.cookies != null && !params.cookies.isEmpty()) {
                connection.setRequestProperty("Cookie", cookieHeader(params.cookies));
            }
            if (params.files != null) {
                // Files take precedence over a DataSource body when both are set; with neither,
                // the connection stays a GET.
                writeFiles(connection, params.files);
            } else if (params.callback != null) {
                connection.setDoOutput(true);
                // Fixed-length mode streams the body without buffering it, and needs getLength to
                // match exactly the bytes writeTo writes.
                connection.setFixedLengthStreamingMode(params.callback.getLength());
                OutputStream os = connection.getOutputStream();
                params.callback.writeTo(os);
                os.close();
            }

            task.code = connection.getResponseCode();
            if (task.code < 200 || task.code >= 300) {
                // A non-2xx reply fails this attempt without its body being read, and it is
                // retried like a network error.
                return false;
            }
            // This is -1 when the server sends no length; progress calls are then skipped until
            // the end.
            task.contentLength = connection.getContentLength();
            task.startOffset = 0;
            task.state = -2;

            in = connection.getInputStream();
            byte[] buffer = new byte[params.bufferSize];
            int percent = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Checked after each read and before the chunk is handed over, so a cancelled
                // download never writes the chunk it just read.
                if (listener.isCancelled()) {
                    task.cancelled = true;
                    return false;
                }
                // A listener returning false aborts this attempt, which is then retried unless the
                // task is cancelled.
                if (!listener.writeChunk(buffer, len, (int) task.downloadedBytes)) {
                    return false;
                }
                task.downloadedBytes += len;
                task.lastUpdated = System.currentTimeMillis();
                if (task.contentLength > 0) {
                    // E.g. 4096 of 10000 bytes gives 40; only changes are reported, so the
                    // listener gets at most one call per percent.
                    int now = (int) (task.downloadedBytes * 100 / task.contentLength);
                    if (now != percent) {
                        percent = now;
                        listener.onProgress(now);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // Malformed URLs, timeouts and broken streams all end up here; the retry loop decides
            // what happens next.
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String cookieHeader(ArrayList<Header> cookies) {
        StringBuilder builder = new StringBuilder();
        for (Header cookie : cookies) {
            if (builder.length() > 0) {
                builder.append("; ");
            }
            // E.g. cookies a=1 and b=2 give "a=1; b=2"; names and values are written as they are.
            builder.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return builder.toString();
    }

    /**
     * Sends the files as a multipart/form-data POST, each under its part name and file name.
     */
    private static void writeFiles(HttpURLConnection connection, HashMap<String, Part> files) throws IOException {
        // The nano-time suffix makes the boundary differ from one request to the next.
        String boundary = "----Downloader" + Long.toHexString(System.nanoTime());
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream os = connection.getOutputStream();
        // Parts go out in HashMap order, which need not match the order they were added.
        for (Part part : files.values()) {
            os.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + part.name + "\"; filename=\""
                    + part.fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            os.write(part.data);
            os.write("\r\n".getBytes("UTF-8"));
        }
        os.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        os.close();
    }
}
