/*
 * Static shortcut returning the distribution channel for the application context via DeviceUtils.
 */
package com.cyvorio.rc.commons;

import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.rc.commons.helper.DeviceUtils;

public class DeviceInfo {

    public static String getChannel() {
        return DeviceUtils.getChannel(BaseApp.getAppContext());
    }
}
