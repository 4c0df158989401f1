/*
 * Converts dp and px with a Context's display metrics, reads the pixel size of an activity's
 * default display, and shows or hides the soft keyboard through InputMethodManager. Every method
 * is static and keeps no state, so the metrics are read afresh on each call.
 */
package com.solsabex.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen metrics, dp/sp conversion and the soft keyboard. Conversions without a Context use the
 * application's display metrics.
 */
public class DimenUtils {

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 28.
     */
    public static int dpToPx(float dp) {
        return dpToPx(BaseApp.getAppContext(), dp);
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // The half-pixel offset before the cast rounds non-negative results; for negative dp the
        // cast truncates toward zero, so -1 dp at density 2 gives -1.
        return (int) (dp * density + 0.5f);
    }

    public static float pxToSp(Context context, float px) {
        // scaledDensity includes the user's font scale, so 42 px at scaledDensity 3 gives 14 sp;
        // the result is not rounded.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Shows the keyboard for the focused view; with no focus yet, asks the window to show it once
     * an editor takes focus.
     */
    public static void showKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // hideSoftInputFromWindow needs a window token, so with no focused view the token of the
        // activity's decor view is used instead.
        View tokenView = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tokenView.getWindowToken(), 0);
    }
}
