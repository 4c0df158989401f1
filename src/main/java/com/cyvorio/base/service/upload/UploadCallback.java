/*
 * Receives the events an UploadService posts for one UploadRequest, in order: start, progress per
 * chunk sent, then success or error. Every call carries the request, so one callback can serve
 * several uploads.
 */
package com.cyvorio.base.service.upload;

/**
 * Events of one upload, delivered on the main thread. Exactly one of onUploadSuccess and
 * onUploadError ends an upload that is not cancelled; a cancelled upload reports nothing more.
 */
public interface UploadCallback {

    /**
     * Posted before the token is requested; a cancel that comes before the main thread runs it
     * drops even this event.
     */
    void onUploadStart(UploadRequest request);

    /** progress: the share of the file sent so far, 0 to 1. */
    void onUploadProgress(UploadRequest request, double progress);

    /** url: where the uploaded file is served. */
    void onUploadSuccess(UploadRequest request, String url);

    /**
     * The upload failed. code: the upload server's HTTP status, or -1 when there was none (no
     * token, unreadable file, no connection); message: what went wrong; url: the upload URL tried
     * ("" when none).
     */
    void onUploadError(UploadRequest request, int code, String message, String url);

    /**
     * An attempt failed and another follows; same arguments as onUploadError. The services here
     * make one attempt, so they do not call it.
     */
    void onUploadRetry(UploadRequest request, int code, String message, String url);
}
