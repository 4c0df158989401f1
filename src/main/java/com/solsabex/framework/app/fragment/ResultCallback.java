package com.solsabex.framework.app.fragment;

import android.os.Bundle;

/**
 * 返回结果的回调
 *
 */
public interface ResultCallback {

    /**
     * 通知回调结果的函数
     *
     * @param succeed  是否成功
     * @param result   结果
     */
    public void onResult(boolean succeed, Bundle result);

}
