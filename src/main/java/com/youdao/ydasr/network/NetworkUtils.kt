/*
 * Reports whether the system ConnectivityManager's active network is connected, giving false when
 * there is no active network.
 */
package com.youdao.ydasr.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * 网络是否连接（包括wifi，2g,3g等）
     */
    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val mConnectivityManager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mNetworkInfo = mConnectivityManager.activeNetworkInfo
        return mNetworkInfo?.isConnected ?: false
    }
}
