/*
 * Click listener whose final onClick reports the click to VdsAgent and then runs handleClick,
 * catching and printing any Exception it throws.
 */
package com.cyvorio.ocr.modules.model;

import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public abstract class SafeClickListener implements View.OnClickListener {

    @Override
    @Instrumented
    public final void onClick(View v) {
        VdsAgent.onClick(this, v);
        try {
            handleClick(v);
        } catch (Exception e) {
            // Only Exception subclasses are caught; an Error still propagates.
            ThrowableExtension.printStackTrace(e);
        }
    }

    public abstract void handleClick(View v);
}
