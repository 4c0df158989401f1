/*
 * Passes the given image URL, with null params, to the inherited logEventWithParams.
 */
package com.cyvorio.rc.ocr.scanthing.util;

import com.cyvorio.rc.commons.StatLogger;

public class PhotoLoader extends StatLogger {

    public static void loadPhoto(String imageUrl) {
        logEventWithParams(imageUrl, null);
    }

}
