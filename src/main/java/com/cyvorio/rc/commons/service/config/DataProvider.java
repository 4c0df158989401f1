package com.cyvorio.rc.commons.service.config;

import com.solsabex.framework.service.Service2;
import com.cyvorio.rc.commons.data.HomeConfig;

/**
 * Holds the home config and lets observers hear when a refresh delivers a new one.
 */
public interface DataProvider extends Service2 {

    HomeConfig getData();

    void refresh();

    DataSubject getSubject();
}
