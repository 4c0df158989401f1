/*
 * Reads install-time facts from the package manager; getChannel looks up the app's own manifest
 * meta-data and always returns a string, never null.
 */
package com.cyvorio.rc.commons.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Device and install facts reported with requests.
 */
public class DeviceUtils {

    /**
     * The distribution channel from the manifest's application meta-data "CHANNEL", or "" when
     * the manifest names none.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
                // String.valueOf turns a numeric meta-data value into text, so a channel written
                // as a number still comes back as its digits.
                return String.valueOf(info.metaData.get("CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return "";
    }
}
