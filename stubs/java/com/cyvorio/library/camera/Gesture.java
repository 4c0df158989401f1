// Stand-in for Gesture of the renamed CameraView fork (com.cyvorio.library.camera), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.library.camera;

/**
 * A touch gesture on the camera view; each is mapped to a {@link GestureAction}.
 */
public enum Gesture {
    TAP,
    LONG_TAP,
    PINCH,
    SCROLL_HORIZONTAL,
    SCROLL_VERTICAL
}
