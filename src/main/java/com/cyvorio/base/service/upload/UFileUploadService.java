/*
 * Narrows requestToken to return Result, a TokenResponse subclass, so every reply passes
 * UploadService's type check and is judged only on availability and a non-empty domainName.
 */
package com.cyvorio.base.service.upload;

import com.cyvorio.base.data.TokenResponse;

/**
 * Upload through UFile-style storage: the app supplies the setting endpoint and the token request;
 * the upload itself is {@link UploadService}'s.
 */
public abstract class UFileUploadService extends UploadService {

    /** The app server's upload-setting endpoint. */
    public abstract String getTokenUrl();

    @Override
    public abstract Result requestToken(UploadRequest uploadRequest);

    /**
     * The upload setting: the token and upload URL under "data", read by {@link TokenResponse}'s
     * parse.
     */
    public static class Result extends TokenResponse {
    }
}
