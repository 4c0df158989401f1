/*
 * A plain row model pairing a permission name with its description and icon; PermissionStatus
 * tells whether it is open or closed.
 */
package com.cyvorio.rc.commons.services.permission;

/**
 * A permission the app asks for, as a row of the permission dialog: its text, the Android
 * permission name and the icon shown while it is closed.
 */
public class PermissionItem {

    public enum PermissionStatus {
        OPEN, CLOSE
    }

    public String desc;

    public String permission;

    public int iconResId;
}
