package com.solsabex.framework.download;

import android.os.Handler;
import android.os.Looper;

import com.solsabex.framework.app.FrameworkHolder;
import com.solsabex.framework.download.handler.ByteArrayDataSource;
import com.solsabex.framework.http.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds RequestParams from each download overload and hands them to the framework's Downloader.
 * It also runs URL tasks (a URL saved to a file) under a task id, for task listeners.
 */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    private static final int EVENT_START = 0;
    private static final int EVENT_UPDATE = 1;
    private static final int EVENT_PROGRESS = 2;
    private static final int EVENT_FINISH = 3;

    /**
     * URL tasks by id; a task stays after it ends, so a finished download is found again.
     */
    private final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    private final List<DownloadTask.DownloadTaskListener> taskListeners =
            new CopyOnWriteArrayList<DownloadTask.DownloadTaskListener>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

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

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * A URL task is known by its URL.
     */
    public String getTaskId(String url) {
        return url;
    }

    /**
     * The URL task under taskId, running or ended, or null.
     */
    public DownloadTask getTask(String taskId) {
        synchronized (tasks) {
            return tasks.get(taskId);
        }
    }

    public void addTaskListener(DownloadTask.DownloadTaskListener listener) {
        if (!taskListeners.contains(listener)) {
            taskListeners.add(listener);
        }
    }

    public void removeTaskListener(DownloadTask.DownloadTaskListener listener) {
        taskListeners.remove(listener);
    }

    /**
     * Downloads url into the file at path on a background thread, as the task taskId. type names
     * the kind of task; the one kind there is, "urltask", is a URL saved to a file. Nothing new is
     * started while the task under taskId is still running.
     */
    public void startTask(String taskId, String type, String url, String path) {
        DownloadTask task;
        synchronized (tasks) {
            DownloadTask running = tasks.get(taskId);
            if (running != null && running.isInProgress()) {
                return;
            }
            Downloader.RequestParams params = new Downloader.RequestParams();
            params.useCache = useCache;
            FileSink sink = new FileSink(new File(path));
            task = getDownloader().enqueueAsync(url, params, sink);
            sink.task = task;
            tasks.put(taskId, task);
            // posted under the lock, so it comes before anything the sink posts
            post(task, EVENT_START);
        }
    }

    /**
     * Tells the task listeners of an event on the main thread.
     */
    private void post(final DownloadTask task, final int event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadTask.DownloadTaskListener listener : taskListeners) {
                    switch (event) {
                        case EVENT_START:
                            listener.onStart(task);
                            break;
                        case EVENT_UPDATE:
                            listener.onUpdate(task, task.startOffset, task.contentLength);
                            break;
                        case EVENT_PROGRESS:
                            listener.onProgress(task, task.downloadedBytes, task.contentLength);
                            break;
                        case EVENT_FINISH:
                            listener.onFinish(task, task.isSuccess() ? 0 : -1);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Writes the body of a URL task into its file and passes the downloader's reports on to the
     * task listeners.
     */
    private class FileSink implements DownloadListener {

        private final File file;

        /**
         * Set under the tasks lock right after the downloader has made the task.
         */
        private DownloadTask task;

        private OutputStream out;

        FileSink(File file) {
            this.file = file;
        }

        private DownloadTask task() {
            synchronized (tasks) {
                return task;
            }
        }

        /**
         * At offset 0 the body starts (again, on a retry), and so does the file.
         */
        @Override
        public boolean writeChunk(byte[] buffer, int len, int offset) {
            try {
                if (offset == 0) {
                    closeFile();
                    file.getParentFile().mkdirs();
                    out = new FileOutputStream(file);
                    post(task(), EVENT_UPDATE);
                }
                out.write(buffer, 0, len);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        /**
         * Whether the bytes from offset on, len of them, are already in the file.
         */
        @Override
        public boolean isWithin(long offset, long len) {
            return offset >= 0 && offset + len <= file.length();
        }

        /**
         * Called while reading and once more when the download has ended.
         */
        @Override
        public void onProgress(int pos) {
            DownloadTask task = task();
            if (task.isInProgress()) {
                post(task, EVENT_PROGRESS);
            } else {
                closeFile();
                post(task, EVENT_FINISH);
            }
        }

        @Override
        public boolean copyStream(InputStream is, OutputStream os, int bufferSize,
                                  String url, String method, long startOffset,
                                  boolean useCache, boolean ignoreEncode) {
            return ByteArrayDataSource.copy(is, os, bufferSize);
        }

        @Override
        public boolean isValidUrl(String path) {
            return ByteArrayDataSource.isHttpUrl(path);
        }

        @Override
        public boolean isFinished() {
            return task().finished;
        }

        private void closeFile() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                out = null;
            }
        }
    }
}
