/*
 * Linear blend of two ARGB colors, worked out separately for each channel.
 */
package com.cyvorio.rc.ocr.scanthing.util;

import android.graphics.Color;

public class ColorUtil {

    public static int blendColor(int color1, int color2, float percentage) {
        // Clamping to 0..1 keeps every result between the two input colors, so 1.5 gives color2
        // exactly.
        if (percentage < 0) {
            percentage = 0;
        } else if (percentage > 1) {
            percentage = 1;
        }

        int alphaDiff = Color.alpha(color2) - Color.alpha(color1);
        int redDiff = Color.red(color2) - Color.red(color1);
        int greenDiff = Color.green(color2) - Color.green(color1);
        int blueDiff = Color.blue(color2) - Color.blue(color1);

        // The diff variables now hold the blended channel value; for example, alpha 0 to 255 at
        // 0.5 gives 0 + 127.5, which rounds to 128.
        alphaDiff = Math.round(Color.alpha(color1) + alphaDiff * percentage);
        redDiff = Math.round(Color.red(color1) + redDiff * percentage);
        greenDiff = Math.round(Color.green(color1) + greenDiff * percentage);
        blueDiff = Math.round(Color.blue(color1) + blueDiff * percentage);

        return Color.argb(alphaDiff, redDiff, greenDiff, blueDiff);
    }

}
