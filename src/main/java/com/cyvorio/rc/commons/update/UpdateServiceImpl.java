/*
 * Checks for a newer app version on a new thread. It fetches version info from the server, turns
 * the dotted version into an integer and compares it with the installed version code. The result
 * goes first to the listener passed to checkUpdate, then to every notifier listener, on that
 * worker thread. A newer version is kept in updateInfo and in preferences. Otherwise status 1
 * (installed build is current) or 2 (failed) is sent.
 */
package com.cyvorio.rc.commons.update;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.AppUtils;
import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.rc.commons.data.VersionInfo;
import com.cyvorio.rc.commons.helper.ApiUrls;

public class UpdateServiceImpl implements UpdateService {

    private VersionInfo updateInfo;
    private UpdateNotifier notifier = new UpdateNotifier();
    /**
     * Set by the worker thread for the length of a check. checkUpdate returns at once while it is
     * true.
     */
    private boolean checking = false;

    @Override
    public VersionInfo getUpdateInfo() {
        return updateInfo;
    }

    @Override
    public void checkUpdate(final boolean isManual, final UpdateListener listener) {
        // A call made during a running check gets no callback at all, not even through the
        // notifier.
        if (checking) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                checking = true;
                try {
                    doCheck(isManual, listener);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    // Listeners always hear back: the home screen logs in only after the check.
                    dispatchUpdateCode(isManual, 2, listener);
                }
                checking = false;
            }
        }.start();
    }

    @Override
    public UpdateNotifier getNotifier() {
        return notifier;
    }

    private void doCheck(boolean isManual, UpdateListener listener) {
        String url = ApiUrls.getAppVersionUrl();

        HttpRequest<VersionInfo> request = new HttpRequest<>();
        VersionInfo tmpInfo = request.get(url, new VersionInfo());
        if (tmpInfo.isAvailable()) {
            if (tmpInfo.version != null) {
                int versionCode = -1;
                try {
                    // Dots are removed before parsing, e.g. "2.3.1" becomes 231. A non-numeric
                    // version leaves versionCode at -1.
                    versionCode = Integer.valueOf(tmpInfo.version.replace(".", ""));
                } catch (Exception e) {
                }

                // An unparseable version counts as a failed check: the stored info is cleared and
                // status 2 is sent.
                if (versionCode < 0) {
                    updateInfo = null;
                    AppPrefs.putString("versionInfo", "");
                    dispatchUpdateCode(isManual, 2, listener);
                    return;
                }

                // Compares against the installed version code. For example, installed 230 with
                // server 231 reports an update, while installed 231 or higher sends status 1.
                if (AppUtils.getVersionCode(BaseApp.getAppContext()) < versionCode) {
                    // Stores the info's toString under "versionInfo"; the other branches write an
                    // empty string there.
                    AppPrefs.putString("versionInfo", tmpInfo.toString());
                    updateInfo = tmpInfo;
                    dispatchUpdateInfo(isManual, tmpInfo, listener);
                } else {
                    AppPrefs.putString("versionInfo", "");
                    updateInfo = null;
                    dispatchUpdateCode(isManual, 1, listener);
                }
            } else {
                AppPrefs.putString("versionInfo", "");
                updateInfo = null;
                dispatchUpdateCode(isManual, 2, listener);
            }
        } else {
            // When the response is not available, status 2 is sent but the previously stored info
            // and preference are left unchanged.
            dispatchUpdateCode(isManual, 2, listener);
        }
    }

    /**
     * The direct listener is called first, then every notifier listener, so a listener registered
     * in both places hears the result twice.
     */
    private void dispatchUpdateInfo(boolean isManual, VersionInfo info, UpdateListener listener) {
        if (listener != null) {
            listener.onUpdateInfo(isManual, info);
        }
        getNotifier().notifyUpdateInfo(isManual, info);
    }

    private void dispatchUpdateCode(boolean isManual, int code, UpdateListener listener) {
        if (listener != null) {
            listener.onUpdateCode(isManual, code);
        }
        getNotifier().notifyUpdateCode(isManual, code);
    }
}
