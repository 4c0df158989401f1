/*
 * Checks and requests runtime permissions. The activity must forward its permission result
 * callback to onRequestPermissionsResult, which reports the outcome to getListeners.
 */
package com.cyvorio.rc.commons.service.permission;

import android.app.Activity;

import com.solsabex.framework.service.Service;

public interface PermissionService extends Service {

    boolean hasPermission(Activity activity, String permission);

    void requestPermissions(Activity activity, String... permissions);

    void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults);

    PermissionListenerList getListeners();

}
