/*
 * Holds the app configuration that refresh fetches from the config URL, and passes each result to
 * DataSubject observers. Until a refresh has finished, getData hands out an empty HomeConfig made
 * on first call. Refresh replaces the held object in the background, and observers hear of it
 * afterwards on the main thread.
 */
package com.cyvorio.rc.commons.service.config;

import android.os.AsyncTask;

import com.solsabex.framework.network.HttpRequest;
import com.cyvorio.rc.commons.data.HomeConfig;
import com.cyvorio.rc.commons.helper.ApiUrls;

/**
 * 用于提供一些必要的网络数据
 */
public class DataProviderImpl implements DataProvider {

    private HomeConfig data;
    private DataSubject subject;

    public DataProviderImpl() {
        subject = new DataSubject();
    }

    @Override
    public synchronized HomeConfig getData() {
        if (data != null) {
            return data;
        }

        data = new HomeConfig();
        return data;
    }

    @Override
    public void refresh() {
        new AsyncTask<Void, Void, HomeConfig>() {
            @Override
            protected HomeConfig doInBackground(Void... voids) {
                String url = ApiUrls.getAppConfigUrl();
                HomeConfig config = new HttpRequest<HomeConfig>().get(url, new HomeConfig());
                data = config;
                return data;
            }

            @Override
            protected void onPostExecute(HomeConfig config) {
                super.onPostExecute(config);
                if (subject != null) {
                    subject.dispatchData(config);
                }
            }
        }.execute();
    }

    @Override
    public DataSubject getSubject() {
        if (subject != null) {
            return subject;
        }

        return null;
    }
}
