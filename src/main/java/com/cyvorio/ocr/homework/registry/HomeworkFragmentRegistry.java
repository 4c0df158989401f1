/*
 * Returns a new raw HashMap that maps the single key HomeworkCheckGuideFragment to a fully
 * qualified fragment class name.
 */
package com.cyvorio.ocr.homework.registry;

import java.util.HashMap;

public class HomeworkFragmentRegistry {
    public static HashMap getHomeworkFragments() {
        HashMap hashMap = new HashMap();
        hashMap.put("HomeworkCheckGuideFragment", "com.cyvorio.rc.ocr.HomeworkCheckGuideFragment");
        return hashMap;
    }
}
