/*
 * Runs DownloadUtils.download off the UI thread with params[0] as the address and params[1] as the
 * target path. Its percent callbacks go through publishProgress, so they reach the listener on the
 * UI thread. Callbacks that arrive while the listener is null are dropped.
 */
package com.cyvorio.ocr.service;

import android.os.AsyncTask;

import com.solsabex.framework.utils.DownloadUtils;

/**
 * Downloads a new APK to a file; execute(url, path). The listener hears onStart and onProgress
 * (percent) from the background thread and onSuccess or onFailure from the UI thread.
 */
public class ApkDownloadTask extends AsyncTask<String, Integer, Boolean> {

    public interface ProgressListener {
        void onStart();

        void onProgress(int progress);

        void onSuccess();

        void onFailure();
    }

    private ProgressListener progressListener;

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (progressListener != null) {
            progressListener.onStart();
        }
        // The returned boolean decides in onPostExecute between onSuccess and onFailure.
        return DownloadUtils.download(params[0], params[1], new DownloadUtils.OnProgressListener() {
            @Override
            public void onProgress(int percent) {
                publishProgress(percent);
            }
        });
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the single percent that each publishProgress call sends.
        if (progressListener != null) {
            progressListener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (progressListener == null) {
            return;
        }
        if (success) {
            progressListener.onSuccess();
        } else {
            progressListener.onFailure();
        }
    }
}
