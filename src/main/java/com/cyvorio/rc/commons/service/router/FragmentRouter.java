/*
 * Base for per-module navigation. A subclass maps a requested name to a fragment class name, and
 * showPage loads that class by reflection, builds the fragment, attaches the arguments and asks
 * the current fragment to show it.
 */
package com.cyvorio.rc.commons.service.router;

import android.os.Bundle;
import android.text.TextUtils;

import com.solsabex.framework.annotation.NotProguard;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

@NotProguard
public abstract class FragmentRouter {

    public void showPage(BaseUIFragment currentFragment, String className, Bundle args) {
        // A null or empty result from the subclass stops navigation silently.
        String fragmentClass = resolveClassName(className);
        if (TextUtils.isEmpty(fragmentClass)) return;
        try {
            // The class is loaded and initialised through this router's own class loader. If it is
            // not found, the stack trace is printed and nothing is shown; other exceptions are not
            // caught.
            Class fragmentClazz = Class.forName(fragmentClass, true, getClass().getClassLoader());
            BaseUIFragment fragment = BaseUIFragment.newFragment(currentFragment.getContext(), fragmentClazz);
            fragment.setArguments(args);
            currentFragment.showFragment(fragment);
        } catch (ClassNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    protected abstract String resolveClassName(String className);
}
