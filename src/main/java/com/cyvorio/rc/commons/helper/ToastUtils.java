/*
 * Shows toasts with a custom inflated view instead of the platform default. The public overloads
 * funnel into three builders: showCenterToast for String text and showCenterSequenceToast for
 * CharSequence text, both using the toast_center layout, and showIconTextToast, which uses
 * toast_icon_text for the error and success variants. Each builder sets gravity to the center or
 * to the bottom with a 300-pixel offset, shows the icon only for a non-zero drawable id, calls
 * show() and then passes the toast to VdsAgent.showToast. Only the Activity overload moves the
 * work onto the UI thread; the others run on the caller's thread.
 */
package com.cyvorio.rc.commons.helper;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.cyvorio.rc.commons.R;

/**
 * Toast提示工具类
 */
public class ToastUtils {

    /**
     * 显示文字toast
     */
    public static void showToast(final Activity activity,
                                 final String text) {
        // Overload resolution picks this version only when the argument's static type is Activity;
        // a reference typed as Context goes to the direct, same-thread path.
        showToastOnUiThread(activity, text, Toast.LENGTH_SHORT, 0, true);
    }

    /**
     * Runs on the calling thread, and Toast creation needs a thread with a Looper, so call this
     * from the main thread.
     */
    public static void showToast(final Context context, final String text) {
        showToastWithIcon(context, text, Toast.LENGTH_SHORT, 0, true);
    }

    public static void showToast(final Context context,
                                 final CharSequence text) {
        // Passing a CharSequence keeps any styling spans on the text.
        showToastSequence(context, text, Toast.LENGTH_SHORT, 0, true);
    }

    public static void showToast(final Context context, final String text,
                                 final boolean needCenter) {
        showToastWithIcon(context, text, Toast.LENGTH_SHORT, 0, needCenter);
    }

    public static void showToastOnUiThread(final Activity activity,
                                           final String text, final int pulbTiem, final int drawableId,
                                           final boolean needCenter) {
        // runOnUiThread runs the task at once when already on the UI thread and otherwise posts
        // it, so the toast may appear after this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCenterToast(activity, text, pulbTiem, drawableId,
                        needCenter);
            }
        });
    }

    /**
     * 显示图文toast
     */
    public static void showToastWithIcon(Context context, String content,
                                         int pulbtime, int drawableId, boolean needCenter) {
        showCenterToast(context, content, pulbtime, drawableId,
                needCenter);

    }

    /**
     * 显示图文toast
     */
    public static void showToastSequence(Context context,
                                         CharSequence content, int pulbtime, int drawableId,
                                         boolean needCenter) {
        showCenterSequenceToast(context, content, pulbtime, drawableId,
                needCenter);
    }

    /**
     * pulbtime is passed straight to setDuration, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    private static void showCenterToast(Context context, String content,
                                        int pulbtime, int drawableId, boolean needCenter) {
        Toast returnToast = new Toast(context);
        View toastView = LayoutInflater.from(context).inflate(
                R.layout.toast_center, null);
        ImageView iv_toast_pic = (ImageView) toastView
                .findViewById(R.id.iv_toast_pic);
        TextView tv_toast_content = (TextView) toastView
                .findViewById(R.id.tv_toast_content);

        returnToast.setDuration(pulbtime);
        returnToast.setView(toastView);
        // Non-centered toasts sit at the bottom, raised 300 pixels by the y offset.
        if (needCenter)
            returnToast.setGravity(Gravity.CENTER, 0, 0);
        else
            returnToast.setGravity(Gravity.BOTTOM, 0, 300);

        // A drawableId of 0 means no icon: the image view is set to GONE so it takes no space.
        if (drawableId != 0) {
            iv_toast_pic.setVisibility(View.VISIBLE);
            iv_toast_pic.setImageResource(drawableId);
        } else
            iv_toast_pic.setVisibility(View.GONE);
        tv_toast_content.setText(content);

        returnToast.show();
        VdsAgent.showToast(returnToast);
    }

    /**
     * Same steps as showCenterToast, differing only in the text parameter type, so a change to one
     * should be made to both.
     */
    private static void showCenterSequenceToast(Context context,
                                                CharSequence content, int pulbtime, int drawableId,
                                                boolean needCenter) {
        Toast returnToast = new Toast(context);
        View toastView = LayoutInflater.from(context).inflate(
                R.layout.toast_center, null);
        ImageView iv_toast_pic = (ImageView) toastView
                .findViewById(R.id.iv_toast_pic);
        TextView tv_toast_content = (TextView) toastView
                .findViewById(R.id.tv_toast_content);

        returnToast.setDuration(pulbtime);
        returnToast.setView(toastView);
        if (needCenter)
            returnToast.setGravity(Gravity.CENTER, 0, 0);
        else
            returnToast.setGravity(Gravity.BOTTOM, 0, 300);

        if (drawableId != 0) {
            iv_toast_pic.setVisibility(View.VISIBLE);
            iv_toast_pic.setImageResource(drawableId);
        } else
            iv_toast_pic.setVisibility(View.GONE);
        tv_toast_content.setText(content);

        returnToast.show();
        VdsAgent.showToast(returnToast);
    }


    public static void showErrorToast(Context context, String content, boolean needCenter) {
        showIconTextToast(context, content, R.drawable.toast_icon_error, needCenter);
    }

    public static void showSuccessToast(Context context, String content, boolean needCenter) {
        showIconTextToast(context, content, R.drawable.toast_icon_right, needCenter);
    }

    /**
     * No duration is set here, so these toasts keep the Toast default; when called from this
     * class, the icon is always one of the two fixed drawables.
     */
    private static void showIconTextToast(Context context, String content, int drawableId, boolean needCenter) {
        Toast returnToast = new Toast(context);
        View toastView = LayoutInflater.from(context).inflate(
                R.layout.toast_icon_text, null);
        ImageView iv_toast_pic = (ImageView) toastView
                .findViewById(R.id.iv_toast_pic);
        TextView tv_toast_content = (TextView) toastView
                .findViewById(R.id.tv_toast_content);
        returnToast.setView(toastView);
        if (needCenter)
            returnToast.setGravity(Gravity.CENTER, 0, 0);
        else
            returnToast.setGravity(Gravity.BOTTOM, 0, 300);

        if (drawableId != 0) {
            iv_toast_pic.setVisibility(View.VISIBLE);
            iv_toast_pic.setImageResource(drawableId);
        } else {
            iv_toast_pic.setVisibility(View.GONE);
        }
        tv_toast_content.setText(content);
        returnToast.show();
        VdsAgent.showToast(returnToast);
    }
}
