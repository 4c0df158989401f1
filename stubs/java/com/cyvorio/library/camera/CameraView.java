// Stand-in for CameraView of the renamed CameraView fork (com.cyvorio.library.camera), which no Maven
// registry serves; written from the app's callers. The camera is a device: this view takes its
// pictures from a JPEG file.
package com.cyvorio.library.camera;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera preview view. start() opens the camera (only with the CAMERA permission) and reports
 * onCameraOpened; capturePicture() takes one picture and hands its JPEG bytes to the listeners'
 * onPictureTaken, later on the main thread, as a camera does. The picture is the JPEG file named by
 * the system property {@code camera.picture}, by default {@code stubs/camera/page.jpg} (a page
 * with a few lines of sums). A horizontal swipe is reported with onHorizontalScroll and a pinch
 * mapped to ZOOM with onZoomChanged. This camera has no lens or light sensor, so it reports no
 * focus movement, orientation or darkness of its own.
 */
public class CameraView extends FrameLayout {

    /**
     * System property naming the JPEG file that pictures are taken from.
     */
    public static final String PICTURE_PROPERTY = "camera.picture";
    private static final String DEFAULT_PICTURE = "stubs/camera/page.jpg";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private final Map<Gesture, GestureAction> gestures = new EnumMap<>(Gesture.class);
    private final GridLinesLayout gridLines;
    private final ScaleGestureDetector scaleDetector;

    private boolean cropOutput;
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private boolean playSounds = true;
    private int oritation;
    private Camera.AutoFocusMoveCallback autoFocusMoveCallback;

    private boolean started;
    private boolean capturing;
    private float zoom;
    private float downX;
    private float downY;
    private boolean multiTouch;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        for (Gesture gesture : Gesture.values()) {
            gestures.put(gesture, GestureAction.NONE);
        }
        gridLines = new GridLinesLayout(context);
        addView(gridLines, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (gestures.get(Gesture.PINCH) != GestureAction.ZOOM) {
                    return false;
                }
                zoom = Math.max(0f, Math.min(1f, zoom + detector.getScaleFactor() - 1f));
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    listener.onZoomChanged(zoom);
                }
                return true;
            }
        });
    }

    /**
     * Whether pictures are cropped to this view's aspect ratio. The stand-in delivers the picture
     * file as it is.
     */
    public void setCropOutput(boolean cropOutput) {
        this.cropOutput = cropOutput;
    }

    public void setFacing(Facing facing) {
        // Only stored in this stub, so pictures come from the same file whichever side is chosen,
        // whereas the library's CameraView switches to the other camera.
        this.facing = facing;
    }

    /**
     * TORCH keeps the light on until OFF is set.
     */
    public void setFlash(Flash flash) {
        // Only stored in this stub, so no light ever turns on, whereas the library's CameraView
        // applies the flash mode to the camera.
        this.flash = flash;
    }

    public void setGrid(Grid grid) {
        gridLines.setGridMode(GridMode.valueOf(grid.name()));
    }

    /**
     * Whether a shutter sound plays on capture.
     */
    public void setPlaySounds(boolean playSounds) {
        this.playSounds = playSounds;
    }

    public void mapGesture(Gesture gesture, GestureAction action) {
        gestures.put(gesture, action);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /**
     * Called while the lens focuses by itself; this camera has no moving lens.
     */
    public void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback callback) {
        // Kept but never called in this stub, whereas on a device the callback is called as the
        // lens starts and stops moving.
        this.autoFocusMoveCallback = callback;
    }

    /**
     * The device orientation pictures are taken at, in degrees.
     */
    public void setOritation(int oritation) {
        this.oritation = oritation;
    }

    public int getOritation() {
        return oritation;
    }

    /**
     * Opens the camera if it is not open and the app holds the CAMERA permission; onCameraOpened
     * follows on the main thread.
     */
    public void start() {
        if (started || !CameraUtils.hasCameraPermission(getContext())) {
            return;
        }
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                CameraOptions options = new CameraOptions();
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    listener.onCameraOpened(options);
                }
            }
        });
    }

    /**
     * Closes the camera; a picture not yet delivered is dropped.
     */
    public void stop() {
        started = false;
        capturing = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Closes the camera and forgets the listeners.
     */
    public void destroy() {
        stop();
        listeners.clear();
    }

    /**
     * Takes a picture. Returns false, taking none, while the camera is closed or a picture is still
     * on its way.
     */
    public boolean capturePicture() {
        if (!started || capturing) {
            return false;
        }
        capturing = true;
        if (playSounds) {
            new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                capturing = false;
                byte[] jpeg = readPicture();
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    listener.onPictureTaken(jpeg);
                }
            }
        });
        return true;
    }

    private static byte[] readPicture() {
        String path = System.getProperty(PICTURE_PROPERTY, DEFAULT_PICTURE);
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("camera picture " + path + " cannot be read", e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                multiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // a pinch, not a swipe
                multiTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                if (multiTouch) {
                    break;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > Math.abs(dy) && gestures.get(Gesture.SCROLL_HORIZONTAL) != GestureAction.NONE) {
                    for (CameraListener listener : new ArrayList<>(listeners)) {
                        listener.onHorizontalScroll(dx);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
