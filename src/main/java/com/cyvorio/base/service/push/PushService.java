package com.cyvorio.base.service.push;

import com.solsabex.framework.service.Service;

/**
 * Push service: binds the push client id (channel id) that the push SDK assigns to this install
 * with the app's server. The app registers its implementation under "com.jens.base.push".
 */
public abstract class PushService implements Service {

    /**
     * Binds the push channel id with the server; returns the implementation's result.
     */
    public abstract String bindChannelId(String channelId);
}
