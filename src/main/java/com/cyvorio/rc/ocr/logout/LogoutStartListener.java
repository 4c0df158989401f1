/*
 * Callback invoked when a logout begins; it takes no arguments.
 */
package com.cyvorio.rc.ocr.logout;

public interface LogoutStartListener {
    void onLogoutStart();
}
