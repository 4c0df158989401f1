/*
 * Runs each upload on its own thread: get a token from the subclass, stream a multipart POST to
 * the URL it names, read the served URL from the JSON reply, and post each event to the main
 * thread. A map of running uploads, keyed by task id and guarded by its own lock, lets cancel
 * reach an upload. Cancelling drops undelivered events and disconnects the live connection to end
 * a blocked transfer.
 */
package com.cyvorio.base.service.upload;

import android.os.Handler;
import android.os.Looper;

import com.solsabex.framework.network.HttpRequest;
import com.cyvorio.base.data.TokenResponse;
import com.cyvorio.base.model.BaseResponse;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Uploads files to the cloud storage the app's server names. Each upload runs on its own thread:
 * <ol>
 * <li>{@link #requestToken(UploadRequest)} asks the app's server for an upload token; the reply
 * must be an available {@link TokenResponse}.</li>
 * <li>The file is sent as {@code POST <TokenResponse.domainName>} (the full upload URL), body
 * {@code multipart/form-data} with two parts: {@code token} (the token text) and {@code file}
 * (the file's bytes, filename = the local file's name, {@code application/octet-stream}).</li>
 * <li>The storage answers HTTP 200 with the JSON {@code {"url": "<where the file is served>"}};
 * that URL goes to {@link UploadCallback#onUploadSuccess}. Any other reply is an error.</li>
 * </ol>
 * Callbacks are posted to the main thread.
 */
public abstract class UploadService {

    /**
     * Bound to the main looper, so the service can be built on any thread and events still run on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Upload> uploads = new HashMap<String, Upload>();

    /**
     * Asks the app's server for a token for this upload; runs on the upload's thread.
     */
    public abstract BaseResponse requestToken(UploadRequest request);

    public void upload(UploadRequest request, UploadCallback callback) {
        Upload upload = new Upload(request, callback);
        synchronized (uploads) {
            // Entered before the thread starts, so cancel(taskId) right after upload() finds it; a
            // repeat upload of the same request replaces the entry.
            uploads.put(request.getTaskId(), upload);
        }
        new Thread(upload, "upload-" + request.getTaskId()).start();
    }

    /** Cancels every running upload of this service. */
    public void cancel() {
        synchronized (uploads) {
            for (Upload upload : new ArrayList<Upload>(uploads.values())) {
                upload.cancel();
            }
            uploads.clear();
        }
    }

    public void cancel(String taskId) {
        Upload upload;
        synchronized (uploads) {
            // Removed under the lock but cancelled outside it, so the disconnect never holds up
            // the map.
            upload = uploads.remove(taskId);
        }
        if (upload != null) {
            upload.cancel();
        }
    }

    private class Upload implements Runnable {

        private final UploadRequest request;
        private final UploadCallback callback;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Upload(UploadRequest request, UploadCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        void cancel() {
            // The flag is set before disconnecting, so any error the disconnect causes is already
            // dropped.
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        @Override
        public void run() {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onUploadStart(request);
                }
            });
            // Stays "" until a token is accepted, so earlier errors report an empty URL.
            String uploadUrl = "";
            try {
                BaseResponse reply = requestToken(request);
                // Only an available TokenResponse naming a non-empty URL is accepted; e.g. a null
                // reply fails with "no upload token: no reply", and any other reply fails with its
                // error code and description.
                if (!(reply instanceof TokenResponse) || !reply.isAvailable()
                        || ((TokenResponse) reply).domainName == null
                        || ((TokenResponse) reply).domainName.length() == 0) {
                    fail(-1, "no upload token: " + (reply == null ? "no reply"
                            : reply.getErrorCode() + " " + reply.getErrorDescription()), uploadUrl);
                    return;
                }
                // A cancel during the token request stops here, before any connection opens.
                if (cancelled) {
                    return;
                }
                TokenResponse token = (TokenResponse) reply;
                uploadUrl = token.domainName;
                File file = new File(request.path);
                // A random boundary is unlikely to occur in the file; "----upload" plus 32 hex
                // digits gives 42 characters.
                String boundary = "----upload" + UUID.randomUUID().toString().replace("-", "");
                byte[] head = ("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"token\"\r\n\r\n"
                        + token.token + "\r\n"
                        + "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(Charset.forName("UTF-8"));
                byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(Charset.forName("UTF-8"));
                final long fileLength = file.length();

                connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The declared length must match the bytes written. A 100000-byte file with a
                // 200-byte head and the 50-byte tail (two line-break bytes, two dashes, the
                // boundary, two dashes, a line break) declares 100250. A file that changes size
                // after length() makes the request fail.
                connection.setFixedLengthStreamingMode(head.length + fileLength + tail.length);
                // A missing file reports length 0 above, then throws here and fails with code -1.
                InputStream in = new FileInputStream(file);
                try {
                    OutputStream out = connection.getOutputStream();
                    out.write(head);
                    byte[] buffer = new byte[64 * 1024];
                    long sent = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        sent += n;
                        // Reported per 64 KiB chunk: a 150000-byte file reports about 0.437, 0.874
                        // and 1.0, while an empty file posts no progress.
                        final double progress = fileLength == 0 ? 1 : (double) sent / fileLength;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUploadProgress(request, progress);
                            }
                        });
                    }
                    out.write(tail);
                    out.close();
                } finally {
                    in.close();
                }
                int status = connection.getResponseCode();
                InputStream replyIn = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
                String body = replyIn == null ? "" : HttpRequest.readText(replyIn);
                // Only a 200 reply is parsed. A non-JSON body throws into the catch as -1, and a
                // 200 without "url" fails with status 200.
                final String url = status == HttpURLConnection.HTTP_OK ? new JSONObject(body).optString("url") : "";
                if (url.length() == 0) {
                    fail(status, "upload refused: " + body, uploadUrl);
                    return;
                }
                // The entry leaves the map before success is posted, so a later cancel finds
                // nothing and success is still delivered.
                finish();
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUploadSuccess(request, url);
                    }
                });
            } catch (Exception e) {
                // Covers token, file, connection and JSON failures; the exception a cancel's
                // disconnect causes lands here too, and its event is dropped.
                fail(-1, e.toString(), uploadUrl);
            } finally {
                HttpURLConnection running = connection;
                if (running != null) {
                    running.disconnect();
                }
            }
        }

        private void fail(final int code, final String message, final String url) {
            finish();
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onUploadError(request, code, message, url);
                }
            });
        }

        private void finish() {
            synchronized (uploads) {
                // Removes the entry only if it is still this upload, so a newer upload of the same
                // request keeps its place.
                if (uploads.get(request.getTaskId()) == this) {
                    uploads.remove(request.getTaskId());
                }
            }
        }

        /** Posts to the main thread unless the upload was cancelled by then. */
        private void post(final Runnable event) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked at delivery on the main thread, so a cancel between posting and
                    // delivery still drops the event.
                    if (!cancelled) {
                        event.run();
                    }
                }
            });
        }
    }
}
