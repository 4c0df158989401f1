// Stand-in for CameraUtils of the renamed CameraView fork (com.cyvorio.library.camera), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.library.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Camera helpers.
 */
public class CameraUtils {

    /**
     * True when the app holds the CAMERA permission.
     */
    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
