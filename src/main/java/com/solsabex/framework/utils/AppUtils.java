/*
 * Reads this app's own PackageInfo, with no extra flags, each time a value is asked for. A lookup
 * failure becomes a neutral default instead of an exception.
 */
package com.solsabex.framework.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version code and name of the installed app, read from its package info.
 */
public class AppUtils {

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Flags of 0 suffice, since only versionCode and versionName are read.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Returns "" when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
