/*
 * Starts a phone call with ACTION_CALL, first asking for the CALL_PHONE permission through the
 * app's permission service if it is not granted. A listener registered for that request places the
 * call on grant, and opens a dialog leading to the settings screen when the user has chosen never
 * to be asked again.
 */
package com.cyvorio.ocr.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.rc.commons.dialog.CommonDialog;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.DialogUtils;
import com.cyvorio.rc.commons.service.permission.PermissionListener;
import com.cyvorio.rc.commons.service.permission.PermissionService;

/**
 * 电话拨打相关
 */
public class PhoneCallHelper {

    public static void callPhone(final Activity activity, String phoneNumber) {
        // phoneNumber为你想拨打的电话号码
        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        // With the permission already granted the call starts at once and no listener is
        // registered.
        int phoneStatePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            final PermissionService permissionService = (PermissionService) activity
                    .getSystemService("service_permission");
            // The listener must be added before requestPermissions so the result callback reaches
            // it; each callback removes it so it does not react to later permission requests.
            permissionService.getListeners().addListener(new PermissionListener() {
                @Override
                public void onGranted() {
                    permissionService.getListeners().removeListener(this);
                    // Checks CALL_PHONE again before starting the call, since ACTION_CALL needs
                    // that exact permission to be granted.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        activity.startActivity(intent);
                    }
                }

                @Override
                public void onDenied() {
                    permissionService.getListeners().removeListener(this);
                }

                @Override
                public void onNeverAskAgain() {
                    permissionService.getListeners().removeListener(this);
                    // The system will no longer show the request, so the user is sent toward app
                    // settings instead.
                    showCallPermissionDialog(activity);
                }
            });
            permissionService.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE});
        } else {
            activity.startActivity(intent);
        }
    }


    /**
     * The context is cast to Activity, so callers must pass an Activity; button index 0 is handled
     * as the "去设置" settings action.
     */
    public static void showCallPermissionDialog(final Context context) {
        CommonDialog commonDialog = DialogUtils.showMessageDialog((Activity) context, "提示", "去设置", "取消", "需要有通话权限",
                new DialogUtils.DialogClickListener() {

                    @Override
                    public void onButtonClick(FrameDialog dialog, int index) {
                        if (dialog.isShown()) {
                            dialog.dismiss();
                        }
                        if (index == 0) {
                            // If the app details screen cannot be opened, the general settings
                            // screen is launched instead as a new task.
                            try {
                                openAppSettings(context);
                                dialog.dismiss();
                            } catch (Exception e) {
                                Intent intent = new Intent("android.settings.SETTINGS");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    }
                });
        // Shows the dialog only when one was created and is not already visible, so repeated calls
        // do not stack dialogs.
        if (commonDialog != null) {
            if (!commonDialog.isShown()) {
                commonDialog.show((BaseUIFragment) null);
            }
        }
    }

    /**
     * 跳转到应用设置,用户进行授权
     */
    public static void openAppSettings(Context context) {
        // The package comes from the application context, so this always opens this app's details
        // page whatever context is passed.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:"
                + BaseApp.getAppContext().getPackageName()));
        context.startActivity(intent);
    }
}
