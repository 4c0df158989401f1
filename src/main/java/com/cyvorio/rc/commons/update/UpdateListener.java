/*
 * Callbacks for an update check: either new version details or a status code.
 */
package com.cyvorio.rc.commons.update;

import com.cyvorio.rc.commons.data.VersionInfo;

public interface UpdateListener {

    void onUpdateInfo(boolean isManual, VersionInfo info);

    void onUpdateCode(boolean isManual, int status);
}
