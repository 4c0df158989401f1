/*
 * Static helpers that read display metrics through the application context. They size a view by
 * the screen width, read the status bar height and convert dp to pixels.
 */
package com.cyvorio.ocr.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.ocr.App;

public class ScreenUtils {

    /**
     * Width is the screen width times screenRatio, and height is that width times heightRatio: on
     * a 1080-pixel screen, 0.5 and 0.75 give 540 by 405. The values go into the view's existing
     * layout params, so those must be present.
     */
    public static void setWidthByScreenRatio(View view, float screenRatio, float heightRatio) {
        Context context = BaseApp.getAppContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            throw new RuntimeException("view.getLayoutParams()=null ,view.getId()=" + view.getId());
        }

        lp.width = (int) (screenWidth * screenRatio);
        float layoutHeight = lp.width * heightRatio;
        lp.height = (int) layoutHeight;
    }

    public static int getStatusBarHeight() {
        Resources resources = App.getAppContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        // A missing resource gives an id of 0, so the method returns 0.
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public static int getScreenWidth() {
        Context context = BaseApp.getAppContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int dpToPx(float dpValue) {
        WindowManager wm = (WindowManager) BaseApp.getAppContext().getSystemService(Context
                .WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        final float scale = metrics.density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 1 dp at density 2.75 gives 3.25,
        // which becomes 3.
        return (int) (dpValue * scale + 0.5f);
    }
}
