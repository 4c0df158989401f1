// Stand-in for the GrowingIO analytics SDK annotation com.growingio.android.sdk.instrumentation.Instrumented
// (not served by any Maven registry), which its build plugin puts on the methods it has woven hooks into.
package com.growingio.android.sdk.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that carries GrowingIO tracking hooks. No behaviour.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
public @interface Instrumented {
}
