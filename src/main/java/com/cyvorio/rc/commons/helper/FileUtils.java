/*
 * Stateless file helpers: readBytes buffers a stream in memory, createDirs and deleteRecursively
 * manage folders without reporting failures, saveScreenshot writes a PNG under the external cache,
 * and saveImageToGallery hands a bitmap to the media store.
 */
package com.cyvorio.rc.commons.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.solsabex.framework.utils.BaseApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers: reading streams, making and removing folders, and saving bitmaps for sharing or to
 * the gallery.
 */
public class FileUtils {

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // Copies in 8 KB chunks until read returns -1, so the whole stream must fit in memory.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public static void createDirs(String path) {
        // The boolean result is dropped, so an existing folder and a failed creation look the same
        // to the caller.
        new File(path).mkdirs();
    }

    /**
     * Deletes the file or folder at path with everything inside it.
     */
    public static void deleteRecursively(String path) {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable folder, so recursion stops
        // there and only the delete below runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children go first because a folder can only be deleted once it is empty; a failed delete
        // is not reported.
        file.delete();
    }

    /**
     * Saves the bitmap as a PNG in the app's external "screenshot" folder, where share targets can
     * read it, and returns its path, or null when writing fails.
     */
    public static String saveScreenshot(Bitmap bitmap) {
        File dir = new File(BaseApp.getAppContext().getExternalCacheDir(), "screenshot");
        dir.mkdirs();
        // The name is the current time in milliseconds, so two saves in the same millisecond write
        // to one file.
        File file = new File(dir, System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Adds the bitmap to the device's photo gallery.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "IMG_" + System.currentTimeMillis(), null);
    }
}
