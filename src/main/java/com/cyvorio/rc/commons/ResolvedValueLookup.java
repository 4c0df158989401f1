/*
 * Router that resolves a class name by looking it up in the web fragment registry's map, returning
 * an empty string for an empty name.
 */
package com.cyvorio.rc.commons;

import android.text.TextUtils;

import com.cyvorio.ocr.web.registry.WebFragmentRegistry;
import com.cyvorio.rc.commons.service.router.FragmentRouter;

public class ResolvedValueLookup extends FragmentRouter {
    @Override
    protected String resolveClassName(String className) {
        if (TextUtils.isEmpty(className)) {
            return "";
        }
        return (String) WebFragmentRegistry.getWebFragments().get(className);
    }
}
