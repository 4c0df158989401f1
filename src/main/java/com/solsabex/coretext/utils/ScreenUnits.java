/*
 * Computed once, when the class loads, from the system display metrics: density 1.5 gives 2 and
 * density 0.75 gives 1.
 */
package com.solsabex.coretext.utils;

import android.content.res.Resources;

/**
 * Screen units: the number of pixels in one dp on this screen, rounded to whole pixels (at least 1).
 */
public class ScreenUnits {

    public static int dp = Math.max(1, Math.round(Resources.getSystem().getDisplayMetrics().density));
}
