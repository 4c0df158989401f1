// Stand-in for Flash of the renamed CameraView fork (com.cyvorio.library.camera), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.library.camera;

/**
 * Flash mode: off, or the torch lit for as long as it is set.
 */
public enum Flash {
    /**
     * CameraView's Flash also has ON and AUTO.
     */
    OFF,
    TORCH
}
