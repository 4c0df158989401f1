// Stand-in for CameraOptions of the renamed CameraView fork (com.cyvorio.library.camera), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.library.camera;

/**
 * What the opened camera offers; passed to {@link CameraListener#onCameraOpened}.
 */
public class CameraOptions {

    CameraOptions() {
    }
}
