/*
 * Returns a new raw HashMap that maps two short keys to the fully qualified class names of web
 * fragments.
 */
package com.cyvorio.ocr.web.registry;

import java.util.HashMap;

public class WebFragmentRegistry {
    public static HashMap getWebFragments() {
        HashMap hashMap = new HashMap();
        hashMap.put("web_fragment", "com.cyvorio.rc.commons.web.WebFragment");
        hashMap.put("base_web_fragment", "com.cyvorio.rc.commons.web.BaseWebFragment");
        return hashMap;
    }
}
