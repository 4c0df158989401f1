// Stand-in for CameraListener of the renamed CameraView fork (com.cyvorio.library.camera), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.library.camera;

/**
 * Receives the camera view's events on the main thread; every method does nothing unless
 * overridden.
 */
public abstract class CameraListener {

    /**
     * The camera has been opened by start().
     */
    public void onCameraOpened(CameraOptions options) {
    }

    /**
     * A picture asked for with capturePicture(), as JPEG bytes.
     */
    public void onPictureTaken(byte[] jpeg) {
    }

    /**
     * The device turned to 0, 90, 180 or 270 degrees.
     */
    public void onOrientationChanged(int orientation) {
    }

    /**
     * A horizontal swipe ended; scrollX is its distance in pixels, positive to the right.
     */
    public void onHorizontalScroll(float scrollX) {
    }

    /**
     * A pinch changed the zoom, from 0 (none) to 1 (full).
     */
    public void onZoomChanged(float zoom) {
    }

    /**
     * The scene turned dark (true) or light again (false).
     */
    public void onDarkChanged(boolean dark) {
    }
}
