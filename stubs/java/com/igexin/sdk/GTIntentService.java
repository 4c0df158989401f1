// Stand-in for the GeTui push SDK's com.igexin.sdk.GTIntentService (the SDK is not served by any
// Maven registry): the app's subclass receives the SDK's callbacks. Here the PushManager stand-in
// makes the instance itself and calls it on its own thread.
package com.igexin.sdk;

import android.content.Context;

/**
 * The SDK's callbacks to the app; only the client id is delivered here.
 */
public abstract class GTIntentService {

    /** The client id the push service assigned to this install. */
    public abstract void onReceiveClientId(Context context, String clientId);
}
