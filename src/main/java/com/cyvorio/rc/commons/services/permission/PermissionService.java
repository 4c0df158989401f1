/*
 * A service contract for the permission dialog: getPermissionList gives the rows to show,
 * getStatus reports each row's state, and openPermission is called for closed ones.
 */
package com.cyvorio.rc.commons.services.permission;

import android.content.Context;

import com.solsabex.framework.service.Service;

import java.util.List;

/**
 * The permissions the app needs, each open (granted) or closed, as the permission dialog lists
 * them. Not the runtime-request service of com.cyvorio.rc.commons.service.permission.
 */
public interface PermissionService extends Service {

    /**
     * Takes an Android permission name as held in PermissionItem.permission.
     */
    PermissionItem.PermissionStatus getStatus(Context context, String permission);

    /**
     * Asks the user for a closed permission.
     */
    void openPermission(Context context, String permission);

    PermissionList getPermissionList();

    interface PermissionList {
        List<PermissionItem> getItems();
    }
}
