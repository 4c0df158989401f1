/*
 * Builds the cyvorio_ocr directory path under the external storage root; the File is only
 * constructed, not created on disk.
 */
package com.cyvorio.ocr.service;

import android.os.Environment;

import java.io.File;

public class AppStorage {

    public static File getAppDir() {
        return new File(Environment.getExternalStorageDirectory(), "cyvorio_ocr");
    }
}
