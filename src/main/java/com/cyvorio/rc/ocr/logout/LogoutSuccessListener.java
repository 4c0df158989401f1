/*
 * Callback invoked after a logout succeeds; it takes no arguments.
 */
package com.cyvorio.rc.ocr.logout;

public interface LogoutSuccessListener {
    void onLogoutSuccess();
}
