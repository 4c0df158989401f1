package com.cyvorio.base.service.upload;

import com.cyvorio.base.model.BaseResponse;

/**
 * Upload through Qiniu-style storage: the app supplies the token endpoints and the token request;
 * the upload itself is {@link UploadService}'s.
 */
public abstract class QiniuUploadService extends UploadService {

    /** The app server's upload-token endpoint. */
    public abstract String getTokenUrl();

    /** The backup upload-token endpoint. */
    public abstract String getBackupTokenUrl();

    /** Must answer a {@link com.cyvorio.base.data.TokenResponse}. */
    @Override
    public abstract BaseResponse requestToken(UploadRequest uploadRequest);
}
