/*
 * Callback that reports a logout result with its start listener and error number.
 */
package com.cyvorio.rc.ocr.logout;

public interface LogoutResultListener {
    void onLogoutResult(LogoutStartListener startListener, String errorNo);
}
