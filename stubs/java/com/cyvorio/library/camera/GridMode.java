// Stand-in for GridMode of the renamed CameraView fork (com.cyvorio.library.camera), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.library.camera;

/**
 * Lines a {@link GridLinesLayout} draws; OFF draws none.
 */
public enum GridMode {
    OFF,
    DRAW_3X3
}
