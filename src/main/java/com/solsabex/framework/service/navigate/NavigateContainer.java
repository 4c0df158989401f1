/*
 * Contract a host activity fulfils so animations can draw in a ViewGroup above the scenes; callers
 * find it by its service key.
 */
package com.solsabex.framework.service.navigate;

import android.view.ViewGroup;

import com.solsabex.framework.service.Service;

/**
 * The overlay that shared-view animations draw in (key navigate_svs), served by the host activity.
 */
public interface NavigateContainer extends Service {

    ViewGroup getContainer();
}
