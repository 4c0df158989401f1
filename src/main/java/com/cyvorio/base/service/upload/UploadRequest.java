/*
 * Carries one file's kind and path plus a random id fixed at construction, which UploadService
 * uses as the key of its running uploads.
 */
package com.cyvorio.base.service.upload;

import java.util.UUID;

/**
 * One file to upload. {@link #path} may be changed (e.g. to a compressed copy) until the upload
 * starts; {@link #getTaskId()} names the upload for {@link UploadService#cancel(String)}.
 */
public class UploadRequest {

    /** The kind of file; the app passes 1 (an image). */
    public int type;
    /**
     * Read by the upload thread only once the token reply has arrived.
     */
    public String path;
    private final String taskId = UUID.randomUUID().toString();

    public UploadRequest(int type, String path) {
        this.type = type;
        this.path = path;
    }

    public String getTaskId() {
        return taskId;
    }
}
