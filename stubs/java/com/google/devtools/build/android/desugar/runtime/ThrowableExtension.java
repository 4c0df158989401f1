// Stand-in for the D8/desugar runtime class com.google.devtools.build.android.desugar.runtime.ThrowableExtension,
// which the Android build tools inject when desugaring try-with-resources; it is no Maven artifact.
package com.google.devtools.build.android.desugar.runtime;

import java.io.PrintWriter;

/**
 * Desugar runtime helper: prints a throwable's stack trace (with its suppressed exceptions, which
 * the JVM's own printStackTrace already includes) to standard error or to a given writer.
 */
public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }

    public static void printStackTrace(Throwable throwable, PrintWriter writer) {
        throwable.printStackTrace(writer);
    }
}
