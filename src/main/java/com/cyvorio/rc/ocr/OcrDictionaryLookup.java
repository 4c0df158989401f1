/*
 * Resolves a fragment name to a class name by lookup in the homework fragment registry, and
 * returns an empty string for a null or empty name.
 */
package com.cyvorio.rc.ocr;

import android.text.TextUtils;

import com.cyvorio.ocr.homework.registry.HomeworkFragmentRegistry;
import com.cyvorio.rc.commons.service.router.FragmentRouter;

public class OcrDictionaryLookup extends FragmentRouter {

    @Override
    protected String resolveClassName(String fragmentName) {
        if (TextUtils.isEmpty(fragmentName)) {
            return "";
        }
        return (String) HomeworkFragmentRegistry.getHomeworkFragments().get(fragmentName);
    }
}
