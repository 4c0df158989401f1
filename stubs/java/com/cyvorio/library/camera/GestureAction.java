// Stand-in for GestureAction of the renamed CameraView fork (com.cyvorio.library.camera), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.library.camera;

/**
 * What a {@link Gesture} does on the camera view.
 */
public enum GestureAction {
    /**
     * CameraView also has focus and capture actions.
     */
    NONE,
    ZOOM,
    EXPOSURE_CORRECTION
}
