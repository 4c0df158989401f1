/*
 * Requests runtime permissions with a fixed request code and turns the result into one listener
 * event. A denied permission counts as never ask again once it has been asked before (tracked per
 * permission in AppPrefs) and the platform no longer suggests showing a rationale. For each
 * request the priority is never ask again, then denied, then granted.
 */
package com.cyvorio.rc.commons.service.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.solsabex.framework.utils.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionServiceImpl implements PermissionService {

    private PermissionListenerList listenerList;

    public PermissionServiceImpl() {
        listenerList = new PermissionListenerList();
    }

    @Override
    public boolean hasPermission(Activity activity, String permission) {
        return PermissionChecker.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestPermissions(Activity activity, String... permissions) {
        // The fixed code 0xFF is the only one onRequestPermissionsResult acts on; results carrying
        // other codes are ignored.
        ActivityCompat.requestPermissions(activity, permissions, 0xFF);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        List<String> grantedPermissions = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();

        // An empty or null permissions array notifies no listener.
        if (requestCode == 0xFF && permissions != null && permissions.length != 0) {
            boolean isNeverAskAgain = false;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (permission == null) continue;

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permission);
                } else {
                    //被拒绝的权限, 非首次申请, 且shouldShow返回false时视为不再询问
                    deniedPermissions.add(permission);
                    // Example: the first time CAMERA is denied, the flag is still its default
                    // true, so only denied is reported. After a later denial with "don't ask
                    // again" chosen, the flag is false and the rationale check returns false, so
                    // never ask again is reported.
                    if (!AppPrefs.getBoolean("first_request_permission" + permission, true) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        isNeverAskAgain = true;
                    }
                }
                // Runs for every non-null permission, granted or not, so only its first request is
                // treated as the first.
                AppPrefs.putBoolean("first_request_permission" + permission, false);
            }

            // A single never-ask-again permission outranks the others. For example, one granted
            // and one permanently denied gives notifyNeverAskAgain.
            if (isNeverAskAgain) {
                listenerList.notifyNeverAskAgain();
            } else if (deniedPermissions.size() > 0) {
                listenerList.notifyDenied();
            } else {
                listenerList.notifyGranted();
            }
        }
    }

    @Override
    public PermissionListenerList getListeners() {
        return listenerList;
    }
}
