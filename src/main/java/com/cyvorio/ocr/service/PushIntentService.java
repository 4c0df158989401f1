/*
 * Takes the client id that the push SDK reports, looks up PushService as a system service under
 * its name, and passes the id to bindChannelId.
 */
package com.cyvorio.ocr.service;

import android.content.Context;

import com.cyvorio.base.service.push.PushService;
import com.igexin.sdk.GTIntentService;

/**
 * Receives the push SDK's callbacks: the client id it assigns is bound with the app's server as
 * the push channel id (PushService "com.jens.base.push", which registers it once).
 */
public class PushIntentService extends GTIntentService {

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        ((PushService) context.getSystemService("com.jens.base.push")).bindChannelId(clientId);
    }
}
