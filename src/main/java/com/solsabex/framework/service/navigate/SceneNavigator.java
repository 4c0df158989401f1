/*
 * Contract for opening a named scene from the current fragment, with optional arguments, animation
 * and a result callback. Failures come out as NavigateException.
 */
package com.solsabex.framework.service.navigate;

import android.app.Activity;
import android.os.Bundle;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.service.Service;
import com.solsabex.framework.service.navigate.error.NavigateException;

/**
 * Opens a scene by its name (key srv_scene_manager).
 */
public interface SceneNavigator extends Service {

    /**
     * Receives the code and Bundle that a scene returns.
     */
    interface SceneCallback {
        void onResult(int resultCode, Bundle result);
    }

    /**
     * Returns the opened scene as an Object, for callers to cast.
     */
    Object openScene(Activity activity, BaseUIFragment<?> current, String name, Bundle arguments,
                     int resultCode, SceneAnimation animation, SceneCallback callback) throws NavigateException;
}
