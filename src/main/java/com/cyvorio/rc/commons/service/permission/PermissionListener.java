/*
 * Receives a permission request's outcome: granted, denied, or never ask again.
 */
package com.cyvorio.rc.commons.service.permission;

public interface PermissionListener {

    void onGranted();

    void onNeverAskAgain();

    void onDenied();

}
