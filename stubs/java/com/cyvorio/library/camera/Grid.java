// Stand-in for Grid of the renamed CameraView fork (com.cyvorio.library.camera), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.library.camera;

/**
 * Grid lines drawn over the camera preview; OFF draws none.
 */
public enum Grid {
    /**
     * CameraView's Grid also has DRAW_4X4 and DRAW_PHI.
     */
    OFF,
    DRAW_3X3
}
