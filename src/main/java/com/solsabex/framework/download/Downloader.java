/*
 * Declares the downloader that DownloadManager hands its requests to: enqueue and enqueueAsync
 * each take a URL, RequestParams and a DownloadListener and return a DownloadTask, and
 * DownloadManager uses enqueueAsync for URL tasks and for its retry-and-timeout overload.
 */
package com.solsabex.framework.download;

import com.solsabex.framework.http.Header;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public interface Downloader {

    DownloadTask enqueueAsync(String url, RequestParams params, DownloadListener listener);

    DownloadTask enqueue(String url, RequestParams params, DownloadListener listener);

    /**
     * One Meta instance reached through the interface, with public fields that any holder can
     * change.
     */
    final Meta DEFAULT = new Meta();

    public static class Meta {

        public String name;

        public int count;
    }

    /**
     * {@link Downloader} 的请求参数
     */
    public static class RequestParams {

        /**
         * 下载文件请求Header
         */
        public HashMap<String, String> headers;

        /**
         * 请求附带的Cookie
         */
        public ArrayList<Header> cookies;

        /**
         * 请求附带的文件数据
         */
        public HashMap<String, Part> files;

        /**
         * 设置数据源
         */
        public DataSource callback;

        /**
         * 设置缓存标识
         */
        public String cacheKey;

        /**
         * 下载超时时间
         */
        public long timeoutMs = 0;

        /**
         * 重试次数<br/>
         * 默认值为0
         */
        public int retryCount = 0;

        /**
         * 内存缓冲区大小<br/>
         * 默认值为1024
         */
        public int bufferSize = 1024;

        /**
         * 是否使用缓存
         */
        public boolean useCache;
    }

    /**
     * One file sent with a request: its bytes, a file name and a name.
     */
    public static class Part {

        public byte[] data;

        public String fileName;

        public String name;
    }

    /**
     * Supplies request data of a known length by writing it into a given stream.
     */
    public interface DataSource {

        /**
         * 获取数据长度
         *
         * @return 数据长度
         */
        long getLength();

        /**
         * 通过传入的OutputStream写入数据
         *
         * @param os OutputStream
         */
        void writeTo(OutputStream os);
    }
}
