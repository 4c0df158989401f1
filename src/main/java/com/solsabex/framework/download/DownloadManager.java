package com.solsabex.framework.download;

import com.solsabex.framework.app.FrameworkHolder;
import com.solsabex.framework.download.handler.ByteArrayDataSource;
import com.solsabex.framework.http.Header;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds RequestParams from each download overload and hands them to the framework's Downloader.
 */
public class DownloadManager {

    /**
     * Never changed within this class, so every request asks for the cache.
     */
    private boolean useCache = true;

    /**
     * Looked up on every call, not held, so it follows whatever downloader the holder currently
     * has.
     */
    private Downloader getDownloader() {
        return FrameworkHolder.getInstance().getDownloader();
    }

    /**
     * 让框架直接下载, 调用方通过回调获取数据
     *
     * @param url              资源地址
     * @param retryPolicyTimes 重试次数
     * @param listener         下载监听器, 为null时使用默认监听器
     * @return 下载任务
     */
    public DownloadTask download(String url, int retryPolicyTimes, DownloadListener listener) {
        // A timeout of -1 with an empty header array means no extra headers are sent.
        return download(url, retryPolicyTimes, -1, listener, new Header[0]);
    }

    /**
     * 让框架直接下载, 调用方通过回调获取数据
     *
     * @param url              资源地址
     * @param retryPolicyTimes 重试次数
     * @param retryTimeoutMs   超时时间
     * @param listener         下载监听器, 为null时使用默认监听器
     * @param headers          下载附带的头信息
     * @return 下载任务
     */
    public DownloadTask download(String url, int retryPolicyTimes, long retryTimeoutMs, DownloadListener listener,
                                 Header... headers) {
        // Cookies are null here; only retry, timeout and headers are set.
        return enqueueTask(url, null, retryPolicyTimes, retryTimeoutMs, listener, headers);
    }

    /**
     * 附带Cookie和文件数据下载
     *
     * @param url      资源地址
     * @param args     请求的Cookie
     * @param params   请求附带的文件数据
     * @param listener 下载监听器, 为null时使用默认监听器
     * @param headers  头信息
     * @return 下载任务
     */
    public DownloadTask download(String url, ArrayList<Header> args, HashMap<String, Downloader.Part> params,
                                 DownloadListener listener, Header... headers) {
        // No cache key is passed, so a request with cookies or files gets no caching key.
        return enqueueTask(url, null, args, params,
                null, listener, headers);
    }

    /**
     * 附带缓存标识下载
     *
     * @param url               资源地址
     * @param requestUniqueInfo 表示本地缓存的资源唯一标示
     * @param listener          下载监听器, 为null时使用默认监听器
     * @param headers           头信息
     * @return 下载任务
     */
    public DownloadTask download(String url, String requestUniqueInfo, DownloadListener listener,
                                 Header... headers) {
        // requestUniqueInfo becomes params.cacheKey, the name under which the response is cached.
        return enqueueTask(url, null, null, null, requestUniqueInfo,
                listener, headers);
    }

    /**
     * Retry path: goes through enqueueAsync. The ArrayList here fills cookies, while the varargs
     * fill the header map.
     */
    private DownloadTask enqueueTask(String url, ArrayList<Header> headers, int retryPolicyTimes,
                                     long retryTimeoutMs, DownloadListener listener, Header... extraHeaders) {
        Downloader.RequestParams params = new Downloader.RequestParams();
        params.cookies = headers;
        params.retryCount = retryPolicyTimes;
        params.timeoutMs = retryTimeoutMs;

        // Headers with the same name collapse and the last one wins; with no headers the map stays
        // null instead of empty.
        if (extraHeaders != null && extraHeaders.length > 0) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (Header header1 : extraHeaders) {
                map.put(header1.getName(), header1.getValue());
            }
            params.headers = map;
        }

        params.useCache = useCache;

        // A null listener gets a ByteArrayDataSource, which buffers the body so
        // DownloadTask.readString can return it.
        DownloadListener outerListener = (listener == null ? new ByteArrayDataSource() : listener);
        return getDownloader().enqueueAsync(url, params, outerListener);
    }

    /**
     * Cookie, file and cache-key path: goes through enqueue, which leaves retryCount and timeoutMs
     * at their defaults of 0.
     */
    private DownloadTask enqueueTask(String url, Downloader.DataSource paramCallback,
                                     ArrayList<Header> cookies, HashMap<String, Downloader.Part> files,
                                     String extraMsgToServer, DownloadListener listener, Header... headers) {
        Downloader.RequestParams params = new Downloader.RequestParams();
        params.callback = paramCallback;
        params.cookies = cookies;
        params.cacheKey = extraMsgToServer;

        if (headers != null && headers.length > 0) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (Header header1 : headers) {
                map.put(header1.getName(), header1.getValue());
            }
            params.headers = map;
        }

        // An empty file map is left null, so the downloader sees the same thing as having no
        // files.
        if (files != null && files.size() > 0) {
            params.files = files;
        }

        params.useCache = useCache;

        DownloadListener outerListener = (listener == null ? new ByteArrayDataSource() : listener);
        return getDownloader().enqueue(url, params, outerListener);
    }
}
