// Stand-in for com.device.umid.UmidHelper, the device-id SDK that supplies the "umid" parameter of
// the app's H5 URLs (not served by any Maven registry).
package com.device.umid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives this install's device id: made once as a random UUID and kept in the app's preferences.
 */
public class UmidHelper {

    private static final String PREFS = "umid";
    private static final String KEY_UMID = "umid";

    public static synchronized String getUmid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String umid = prefs.getString(KEY_UMID, null);
        if (umid == null) {
            umid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_UMID, umid).apply();
        }
        return umid;
    }
}
