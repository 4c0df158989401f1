/*
 * Resolves an id resource by name in the context's own package through Resources.getIdentifier,
 * always with the type "id".
 */
package com.solsabex.framework.utils;

import android.content.Context;

/**
 * Looks up view ids by their resource name.
 */
public class ResourceUtil {

    /**
     * Returns the id named name in the app's package, or 0 when there is none.
     */
    public static int getIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
