package com.solsabex.framework.download;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.download.handler.ByteArrayDataSource;

/**
 * Mutable state record of one download, filled in by the downloader.
 */
public class DownloadTask {

    /**
     * Stays -1 until the downloader sets it.
     */
    public int code = -1;

    // 起始下标
    public long startOffset = -1;

    // 下载完成
    public boolean finished = false;

    // 下载取消
    public boolean cancelled = false;

    // 下载的大小
    public long downloadedBytes = 0;

    // 下载资源总大小
    public long contentLength;

    public long lastUpdated = 0;

    public long startedAt = 0;

    // url
    public String url;

    // 1 表示成功, -1/-2/-5 表示进行中 (HttpDownloader sets 0 when a download fails)
    public int state = 1;

    public DownloadListener source;

    /**
     * getStatus() of a download that has succeeded.
     */
    public static final int STATUS_DONE = 6;

    /**
     * Hears about the URL tasks of DownloadManager, on the main thread.
     */
    public interface DownloadTaskListener {

        void onStart(DownloadTask task);

        /**
         * The body is being read: bytes so far and the total (-1 when unknown).
         */
        void onProgress(DownloadTask task, long downloaded, long total);

        /**
         * status 0 when the download succeeded, -1 when it failed.
         */
        void onFinish(DownloadTask task, int status);

        /**
         * The body starts (again, on a retry) at startOffset, total bytes long (-1 when unknown).
         */
        void onUpdate(DownloadTask task, long startOffset, long total);
    }

    public String getUrl() {
        return url;
    }

    /**
     * {@link #STATUS_DONE} once the download has succeeded, otherwise the state.
     */
    public int getStatus() {
        return finished ? STATUS_DONE : state;
    }

    public boolean isSuccess() {
        return state == 1;
    }

    /**
     * Any state other than 1, -1, -2 or -5 is neither success nor in progress.
     */
    public boolean isInProgress() {
        return state == -1 || state == -2 ||
                state == -5;
    }

    /**
     * Text only for the in-progress states; any other state gives "未知".
     */
    public String getStateText() {
        switch (state) {
            case -1:
                return "开始下载时";
            case -2:
                return "正在读取时";
            case -5:
                return "准备开始时";
        }
        return "未知";
    }

    /**
     * Only used for success case
     *
     * @return 返回下载字符串内容
     */
    public String readString() {
        // Returns null unless the task succeeded and its listener buffered the body as bytes.
        if (source != null && source instanceof ByteArrayDataSource) {
            ByteArrayDataSource ba = (ByteArrayDataSource) source;
            if (isSuccess() && ba.getBytes() != null) {
                try {
                    // Assumes the body is UTF-8; an unsupported encoding is caught and yields
                    // null.
                    return new String(ba.getBytes(), "UTF-8");
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return null;
    }
}
