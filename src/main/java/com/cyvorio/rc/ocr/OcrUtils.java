/*
 * Static helpers that size views from the default display's metrics, dismiss the soft keyboard,
 * convert dp to pixels and write bitmaps as JPEG files under the external storage root. The
 * display-based helpers get their WindowManager through BaseApp.getAppContext(), so callers need
 * not pass a context. The three-argument saveBitmap falls back to the two-argument one when the
 * folder name is empty. Both saveBitmap methods return the file's absolute path on success and
 * null when writing throws an IOException.
 */
package com.cyvorio.rc.ocr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.rc.commons.helper.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OcrUtils {

    /**
     * 根据屏幕比例及参赛设置view的宽、高
     */
    public static void setViewSizeByRatio(View view, float widthRatio, float hightRatio) {
        // Width is the default display's full pixel width, not the parent's width, so widthRatio
        // is a fraction of the screen.
        WindowManager wm = (WindowManager) BaseApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has no layout params yet cannot be sized this way, so the method throws and
        // puts the view id in the message instead of silently doing nothing.
        if (params == null) {
            throw new RuntimeException("view.getLayoutParams()=null ,view.getId()=" + view.getId());
        }
        // Height is derived from the computed width, not from screen height, so hightRatio works
        // as an aspect ratio: a 1080 px screen with widthRatio 0.8 and hightRatio 0.75 gives width
        // 864 and height 648. The existing params object is changed in place.
        params.width = (int) (width * widthRatio);
        params.height = (int) (params.width * hightRatio);
    }


    /**
     * 关闭输入法软键盘
     */
    public static void hideSoftInput(Activity activity) {
        // A null activity makes this a no-op.
        if (activity == null) {
            return;
        }
        InputMethodManager inputmanger = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hiding is skipped when the window's soft input mode is exactly SOFT_INPUT_STATE_HIDDEN
        // or no view has focus, because the focused view supplies the window token.
        // HIDE_NOT_ALWAYS leaves a keyboard open that the user explicitly forced open.
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && activity.getCurrentFocus() != null) {
            inputmanger.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns the default display's width in pixels.
     */
    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) BaseApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int dpToPx(float dp) {
        WindowManager wm = (WindowManager) BaseApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        float density = displaymetrics.density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Writes to <external storage>/folderName/fileName.jpg and creates the folder first. Opening a
     * FileOutputStream truncates any existing file with that name, so it is overwritten. JPEG
     * quality is 100.
     */
    public static String saveBitmap(Bitmap bitmap, String fileName, String folderName) {
        if(TextUtils.isEmpty(folderName)){
            return saveBitmap(bitmap, fileName);
        }
        String dir = Environment.getExternalStorageDirectory() + "/" + folderName;
        FileUtils.createDirs(dir);
        File file = new File( Environment.getExternalStorageDirectory() + "/" + folderName + "/" + fileName + ".jpg");

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Same as the folder variant, but the file goes straight into the external storage root with
     * no directory creation.
     */
    public static String saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName + ".jpg");

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
