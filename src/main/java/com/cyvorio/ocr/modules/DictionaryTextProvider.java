/*
 * Maps a route path to a class name by looking it up in the shared RouteTable; an empty or null
 * path yields an empty string instead.
 */
package com.cyvorio.ocr.modules;

import android.text.TextUtils;

import com.solsabex.router.RouteTable;
import com.cyvorio.rc.commons.service.router.FragmentRouter;

public class DictionaryTextProvider extends FragmentRouter {

    @Override
    protected String resolveClassName(String routePath) {
        if (TextUtils.isEmpty(routePath)) {
            return "";
        }
        return (String) RouteTable.getInstance().get(routePath);
    }
}
