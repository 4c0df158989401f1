/*
 * Number of grid columns at a given minimum column width: 1080 px / 320 = 3.375 rounds to 3, 1080
 * / 300 = 3.6 rounds to 4, and 0 becomes 1.
 */
package com.cyvorio.rc.ocr.scanthing.util;

import android.content.Context;

public class ScreenUtil {


    public static int getColumnCount(Context ctx, int minWidth) {
        int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        int columnCount = Math.round(screenWidth / (minWidth * 1f));
        return columnCount == 0 ? 1 : columnCount;
    }


}
