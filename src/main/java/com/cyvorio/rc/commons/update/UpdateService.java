/*
 * Contract for the app update check: start a check with a direct listener, read the last newer
 * version found, and reach the shared notifier.
 */
package com.cyvorio.rc.commons.update;

import com.solsabex.framework.service.Service;
import com.cyvorio.rc.commons.data.VersionInfo;

public interface UpdateService extends Service {

    VersionInfo getUpdateInfo();

    void checkUpdate(boolean isManual, UpdateListener listener);

    UpdateNotifier getNotifier();
}
