/*
 * Resolves a scene name to a fragment class name through RouteTable and creates that fragment for
 * the activity. It then gives the fragment the arguments and the optional animation and shows it
 * from the current fragment.
 */
package com.solsabex.framework.service.navigate.impl;

import android.app.Activity;
import android.os.Bundle;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.service.navigate.SceneNavigator;
import com.solsabex.framework.service.navigate.error.NavigateException;
import com.solsabex.router.RouteTable;

/**
 * Opens the scene's fragment, found through the route table, over the current screen.
 */
public class DefaultSceneNavigator implements SceneNavigator {

    @Override
    public Object openScene(Activity activity, BaseUIFragment<?> current, String name, Bundle arguments,
                            int resultCode, SceneAnimation animation, SceneCallback callback) throws NavigateException {
        // The cast expects route entries to be class-name strings; a value of another type throws
        // ClassCastException, not NavigateException.
        String className = (String) RouteTable.getInstance().get(name);
        if (className == null) {
            // An unknown name fails here, before any class is loaded.
            throw new NavigateException("no scene " + name);
        }
        try {
            BaseUIFragment<?> fragment = BaseUIFragment.newFragment(activity, Class.forName(className));
            fragment.setArguments(arguments);
            // Without an animation, the fragment keeps its default animation type.
            if (animation != null) {
                fragment.setAnimationType(animation);
            }
            // current must be non-null, since the new fragment is shown through it.
            current.showFragment(fragment);
            return fragment;
        } catch (ClassNotFoundException e) {
            // A route whose class cannot be loaded is reported with the scene name as message and
            // the lookup failure as cause.
            throw new NavigateException(name, e);
        }
    }
}
