// Stand-in for Facing of the renamed CameraView fork (com.cyvorio.library.camera), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.library.camera;

/**
 * Which camera the view uses.
 */
public enum Facing {
    /**
     * CameraView's Facing also has FRONT.
     */
    BACK
}
