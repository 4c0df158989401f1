/*
 * Builds the app's file locations: MediaType folders under an "as_ocr" folder on external storage,
 * created when asked for, and city.json paths in the app's cache and files directories.
 */
package com.cyvorio.rc.ocr.scanthing.util;

import android.os.Environment;

import com.solsabex.framework.utils.BaseApp;

import java.io.File;

public class StorageUtil {
    public static File getMediaDir(MediaType type) {
        File root = getRootDir();
        return getOrCreateDir(root, type.getDirName());
    }

    public static File getOrCreateDir(File parent, String name) {
        File dir = new File(parent, name);
        // The File is returned whether or not mkdirs succeeded, so a caller can get a path whose
        // folder does not exist.
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getRootDir() {
        return new File(Environment.getExternalStorageDirectory(), "as_ocr");
    }


    public static File getImageDir() {
        return getMediaDir(MediaType.Image);
    }

    public static File getVideoDir() {
        return getMediaDir(MediaType.Video);
    }

    /**
     * The copy in the cache directory can be cleared by the system, unlike the one from
     * getCityFilesFile.
     */
    public static File getCityCacheFile() {
        return new File(BaseApp.getAppContext().getCacheDir(), "city.json");
    }

    public static File getCityFilesFile() {
        return new File(BaseApp.getAppContext().getFilesDir(), "city.json");
    }

    /**
     * Each constant's dirName is its subfolder name under the as_ocr root.
     */
    enum MediaType {
        Image("images"),
        Preload("preload"),
        Audio("audio"),
        Video("video");

        private String dirName;

        MediaType(String dirName) {
            this.dirName = dirName;
        }

        public String getDirName() {
            return dirName;
        }
    }
}
