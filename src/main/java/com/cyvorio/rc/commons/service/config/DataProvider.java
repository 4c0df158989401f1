/*
 * Serves the app's HomeConfig, refreshes it, and exposes a subject that announces each refresh.
 */
package com.cyvorio.rc.commons.service.config;

import com.solsabex.framework.service.Service;
import com.cyvorio.rc.commons.data.HomeConfig;

public interface DataProvider extends Service {

    HomeConfig getData();

    void refresh();

    DataSubject getSubject();
}
