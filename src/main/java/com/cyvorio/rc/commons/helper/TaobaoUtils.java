/*
 * Opens a shop or item page in the target shopping app through a custom-scheme VIEW intent, or
 * shows a toast when the app's package is not installed. A non-empty shopId wins over itemId, and
 * when both are empty nothing happens.
 */
package com.cyvorio.rc.commons.helper;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.solsabex.framework.utils.BaseApp;

/**
 * 调起淘宝客户端工具--shop_id或者item_id
 */
public class TaobaoUtils {

    public static void openTaobao(String shopId, String itemId)
    {
        if (!TextUtils.isEmpty(shopId))
        {
            if (isTaobaoInstalled())
            {
                String url = "taobao://shop.m.taobao.com/shop/shop_index.htm?shop_id=" + shopId;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The activity is started from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK because there is no calling activity task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseApp.getAppContext().startActivity(intent);
            } else
            {
                ToastUtils.showToast(BaseApp.getAppContext(), "未安装淘宝");
            }

            return;
        }

        if (!TextUtils.isEmpty(itemId))
        {
            if (isTaobaoInstalled())
            {
                String url = "taobao://item.taobao.com/item.htm?id=" + itemId;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseApp.getAppContext().startActivity(intent);
            } else
            {
                ToastUtils.showToast(BaseApp.getAppContext(), "未安装淘宝");
            }

            return;
        }
    }


    /**
     * 判断是否安装淘宝
     */
    public static boolean isTaobaoInstalled()
    {
        // Detects the app by asking the package manager for it.
        try {
            // Flags 0 requests no extra package details; only the presence of the package matters.
            BaseApp.getAppContext().getPackageManager().getPackageInfo("com.taobao.taobao", 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
