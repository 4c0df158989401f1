// Stand-in for the GeTui push SDK's com.igexin.sdk.PushManager (the SDK is not served by any Maven
// registry). No push server exists here: the SDK's part is to give this install a client id and
// hand it to the app's registered GTIntentService; push messages reach the app as the broadcast
// its receiver listens for (com.jens.base.service.push), sent by the host.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Starts the push client; each start reports the install's client id (made on the first start and
 * kept) to the registered service, on the SDK's own thread as the real SDK does, once the client
 * has connected to its push server (here: after CONNECT_MILLIS).
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private static final long CONNECT_MILLIS = 1000;

    private Class<? extends GTIntentService> serviceClass;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        serviceClass = service;
    }

    public void initialize(Context context) {
        final Context app = context.getApplicationContext();
        final Class<? extends GTIntentService> service = serviceClass;
        if (service == null) {
            return;
        }
        new Thread("getui-stub") {
            @Override
            public void run() {
                try {
                    Thread.sleep(CONNECT_MILLIS);
                    service.newInstance().onReceiveClientId(app, getClientid(app));
                } catch (InterruptedException e) {
                    return;
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }.start();
    }

    public synchronized String getClientid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("getui_stub", Context.MODE_PRIVATE);
        String id = prefs.getString("clientid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", id).commit();
        }
        return id;
    }
}
