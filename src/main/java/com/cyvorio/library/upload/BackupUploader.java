/*
 * Uploads one file through one or two storage services chosen by a numeric mode: 1 tries Qiniu and
 * falls back to UFile, 2 tries UFile and falls back to Qiniu, 3 uses only Qiniu, 4 and any other
 * value use only UFile. The constructor keeps only the services the mode needs, and each upload
 * path reports a missing one through the caller's onUploadError. Every path wraps the caller's
 * callback, logging each event and forwarding start, success and error, while progress and retry
 * events are dropped. Fallback modes notify the optional listener before trying the second
 * service.
 */
package com.cyvorio.library.upload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solsabex.framework.log.LogUtils;
import com.cyvorio.base.service.upload.QiniuUploadService;
import com.cyvorio.base.service.upload.UFileUploadService;
import com.cyvorio.base.service.upload.UploadCallback;
import com.cyvorio.base.service.upload.UploadRequest;
import com.cyvorio.base.service.upload.UploadService;

/**
 * Uploader
 */
public class BackupUploader {

    private final String tag = "uploadBackup";
    /**
     * uploader
     */
    private UploadService ufileUploader;
    /**
     * Stays null unless the mode uses Qiniu (1, 2 or 3); ufileUploader likewise stays null for
     * mode 3.
     */
    private UploadService qiniuUploader;
    /**
     * 上传策略
     */
    private int mode = 0;

    /**
     * @param mode 上传策略
     *             1：七牛->UFile
     *             2：UFile->七牛
     *             3：七牛
     *             4：UFile
     */
    public BackupUploader(int mode, QiniuUploadService qiniuUploadService, UFileUploadService ufileUploadService) {
        // This switch must mirror the one in upload, since each upload path treats a null service
        // as not initialised.
        this.mode = mode;
        switch (mode) {
            case 3:
                qiniuUploader = qiniuUploadService;
                break;
            case 4:
                ufileUploader = ufileUploadService;
                break;
            case 2:
            case 1:
                qiniuUploader = qiniuUploadService;
                ufileUploader = ufileUploadService;
                break;
            // Any unknown mode, including 0, keeps only UFile, matching the default branch in
            // upload.
            default:
                ufileUploader = ufileUploadService;
                break;
        }
    }

    public interface UploadFallbackListener {
        void onFallback(String fallback);
    }

    /**
     * 上传
     *
     * @param filePath         文件路径
     * @param callback         上传回调
     * @param fallbackListener 回退方法监听
     */
    public void upload(String filePath, @NonNull final UploadCallback callback, @Nullable UploadFallbackListener fallbackListener) {
        // Only modes 1 and 2 use fallbackListener; the other modes ignore it.
        switch (mode) {
            case 1:
                uploadQiniuThenUFile(filePath, callback, fallbackListener);
                break;
            case 2:
                uploadUFileThenQiniu(filePath, callback, fallbackListener);
                break;
            case 3:
                uploadQiniu(filePath, callback);
                break;
            case 4:
                uploadUFile(filePath, callback);
                break;
            default:
                uploadUFile(filePath, callback);
                break;
        }
    }

    /**
     * Single-service UFile path for mode 4 and the default; its log lines say scheme 4 in both
     * cases.
     */
    private void uploadUFile(String filePath, final UploadCallback callback) {
        if (ufileUploader != null) {
            UploadRequest request = new UploadRequest(1, filePath);
            // The anonymous callback captures the caller's callback, which is why that parameter
            // is final.
            ufileUploader.upload(request, new UploadCallback() {
                @Override
                public void onUploadStart(UploadRequest request) {
                    LogUtils.e(tag, "方案4，uFile start");
                    callback.onUploadStart(request);
                }

                // Progress is not forwarded, so the caller's onUploadProgress is never invoked
                // from this path.
                @Override
                public void onUploadProgress(UploadRequest request, double progress) {

                }

                @Override
                public void onUploadSuccess(UploadRequest request, String url) {
                    LogUtils.e(tag, "方案4，uFile complete");
                    callback.onUploadSuccess(request, url);
                }

                @Override
                public void onUploadError(UploadRequest request, int errorId, String message, String url) {
                    // The error passes through with the service's own errorId, message and url
                    // untouched.
                    LogUtils.e(tag, "方案4，uFile fail,reason:" + message + "," + url);
                    callback.onUploadError(request, errorId, message, url);
                }


                // Retry notices are swallowed; the caller hears only onUploadError.
                @Override
                public void onUploadRetry(UploadRequest request, int errorId, String message, String url) {

                }
            });
        } else {
            LogUtils.e(tag, "方案4，uFile未初始化");
            // With no UFile service the caller gets an error with a null request, errorId 0 and an
            // empty url, and never sees onUploadStart, so callers must tolerate a null request.
            callback.onUploadError(null, 0, "方案4，uFile未初始化", "");
        }
    }

    /**
     * Same wrapping as uploadUFile but through Qiniu, used only for mode 3.
     */
    private void uploadQiniu(String filePath, final UploadCallback callback) {

        if (qiniuUploader != null) {
            UploadRequest request = new UploadRequest(1, filePath);
            qiniuUploader.upload(request, new UploadCallback() {
                @Override
                public void onUploadStart(UploadRequest request) {
                    LogUtils.e(tag, "方案3，qiniu start");
                    callback.onUploadStart(request);
                }

                @Override
                public void onUploadProgress(UploadRequest request, double progress) {

                }

                @Override
                public void onUploadSuccess(UploadRequest request, String url) {
                    LogUtils.e(tag, "方案3，qiniu complete");
                    callback.onUploadSuccess(request, url);
                }

                @Override
                public void onUploadError(UploadRequest request, int errorId, String message, String url) {
                    LogUtils.e(tag, "方案3，qiniu fail,reason:" + message + "," + url);
                    callback.onUploadError(request, errorId, message, url);
                }


                @Override
                public void onUploadRetry(UploadRequest request, int errorId, String message, String url) {

                }
            });
        } else {
            LogUtils.e(tag, "方案3，qiniu未初始化");
            // Reports the missing Qiniu service the same way, with a null request.
            callback.onUploadError(null, 0, "方案3，qiniu未初始化", "");
        }
    }


    /**
     * Mode 2: tries UFile first and, only if it reports an error, uploads the same file again with
     * Qiniu. The caller may see onUploadStart twice but gets a single final outcome.
     */
    private void uploadUFileThenQiniu(String filePath, final UploadCallback callback, final UploadFallbackListener fallbackListener) {
        if (ufileUploader != null) {
            UploadRequest request = new UploadRequest(1, filePath);
            // Success from UFile ends the flow; Qiniu is touched only inside onUploadError.
            ufileUploader.upload(request, new UploadCallback() {
                @Override
                public void onUploadStart(UploadRequest request) {
                    LogUtils.e(tag, "方案2，uFile start");
                    callback.onUploadStart(request);
                }

                @Override
                public void onUploadProgress(UploadRequest request, double progress) {

                }

                @Override
                public void onUploadSuccess(UploadRequest request, String url) {
                    LogUtils.e(tag, "方案2，uFile complete");
                    callback.onUploadSuccess(request, url);
                }

                @Override
                public void onUploadError(UploadRequest request, int errorId, String message, String url) {
                    LogUtils.e(tag, "方案2，uFile fail,reason:" + message + "," + url);
                    // The listener is told which service failed, by identifier string, before the
                    // Qiniu attempt and even if Qiniu turns out to be missing.
                    if (fallbackListener != null) {
                        fallbackListener.onFallback("com.cyvorio.service.upload_ufile");
                    }
                    if (qiniuUploader != null) {
                        // A fresh request is built from the same filePath rather than reusing the
                        // failed one.
                        UploadRequest request1 = new UploadRequest(1, filePath);
                        qiniuUploader.upload(request1, new UploadCallback() {
                            @Override
                            public void onUploadStart(UploadRequest request) {
                                LogUtils.e(tag, "方案2，qiniu start");
                                // This is the second onUploadStart the caller receives for one
                                // upload call.
                                callback.onUploadStart(request);
                            }

                            @Override
                            public void onUploadProgress(UploadRequest request, double progress) {

                            }

                            @Override
                            public void onUploadSuccess(UploadRequest request, String url) {
                                LogUtils.e(tag, "方案2，qiniu complete");
                                callback.onUploadSuccess(request, url);
                            }

                            @Override
                            public void onUploadError(UploadRequest request, int errorId, String message, String url) {
                                LogUtils.e(tag, "方案2，qiniu fail,reason:" + message + "," + url);
                                // The Qiniu error replaces the UFile one; the first failure
                                // survives only in the log.
                                callback.onUploadError(request, errorId, message, url);
                            }


                            @Override
                            public void onUploadRetry(UploadRequest request, int errorId, String message, String url) {

                            }
                        });
                    } else {
                        // Here request is this callback's own parameter, so the caller gets the
                        // UFile failure unchanged.
                        callback.onUploadError(request, errorId, message, url);
                        LogUtils.e(tag, "方案2，qiniu未初始化");
                    }
                }


                @Override
                public void onUploadRetry(UploadRequest request, int errorId, String message, String url) {

                }
            });
        } else {
            LogUtils.e(tag, "方案2，uFile未初始化");
            // If UFile itself is absent, the Qiniu fallback is not tried at all.
            callback.onUploadError(null, 0, "方案2，uFile未初始化", "");
        }
    }

    /**
     * Mode 1, the mirror of uploadUFileThenQiniu with Qiniu first and UFile as fallback, so the
     * caller can likewise see onUploadStart twice but gets one success or one error.
     */
    private void uploadQiniuThenUFile(String filePath, final UploadCallback callback, final UploadFallbackListener fallbackListener) {

        if (qiniuUploader != null) {
            UploadRequest request = new UploadRequest(1, filePath);
            // Qiniu success goes straight to the caller and UFile is never used.
            qiniuUploader.upload(request, new UploadCallback() {
                @Override
                public void onUploadStart(UploadRequest request) {
                    LogUtils.e(tag, "方案1，qiniu start");
                    callback.onUploadStart(request);
                }

                @Override
                public void onUploadProgress(UploadRequest request, double progress) {

                }

                @Override
                public void onUploadSuccess(UploadRequest request, String url) {
                    LogUtils.e(tag, "方案1，qiniu complete");
                    callback.onUploadSuccess(request, url);
                }

                @Override
                public void onUploadError(UploadRequest request, int errorId, String message, String url) {
                    LogUtils.e(tag, "方案1，qiniu fail,reason:" + message + "," + url);
                    if (fallbackListener != null) {
                        // Sent before the UFile attempt, naming the Qiniu service as the one that
                        // failed.
                        fallbackListener.onFallback("com.cyvorio.service.upload_qiniu");
                    }
                    if (ufileUploader != null) {
                        UploadRequest request1 = new UploadRequest(1, filePath);
                        ufileUploader.upload(request1, new UploadCallback() {
                            @Override
                            public void onUploadStart(UploadRequest request) {
                                LogUtils.e(tag, "方案1，uFile start");
                                callback.onUploadStart(request);
                            }

                            @Override
                            public void onUploadProgress(UploadRequest request, double progress) {

                            }

                            @Override
                            public void onUploadSuccess(UploadRequest request, String url) {
                                LogUtils.e(tag, "方案1，uFile complete");
                                callback.onUploadSuccess(request, url);
                            }

                            @Override
                            public void onUploadError(UploadRequest request, int errorId, String message, String url) {
                                LogUtils.e(tag, "方案1，uFile fail,reason:" + message + "," + url);
                                // Only the UFile error reaches the caller; the Qiniu failure is
                                // kept in the log.
                                callback.onUploadError(request, errorId, message, url);
                            }


                            @Override
                            public void onUploadRetry(UploadRequest request, int errorId, String message, String url) {

                            }
                        });
                    } else {
                        // Without UFile, the original Qiniu failure is passed on unchanged.
                        callback.onUploadError(request, errorId, message, url);
                        LogUtils.e(tag, "方案1，uFile未初始化");
                    }
                }

                @Override
                public void onUploadRetry(UploadRequest request, int errorId, String message, String url) {

                }
            });
        } else {
            LogUtils.e(tag, "方案1，qiniu未初始化");
            // No fallback when Qiniu is absent, even if UFile is set.
            callback.onUploadError(null, 0, "方案1,qiniu未初始化", "");
        }
    }

    /**
     * Calls cancel on every service this instance holds, whichever upload is running; what that
     * does to pending callbacks depends on the UploadService implementation.
     */
    public void cancelAll() {
        if(ufileUploader!=null){
            ufileUploader.cancel();
        }
        if(qiniuUploader!=null){
            qiniuUploader.cancel();
        }
    }


}
