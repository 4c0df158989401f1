// Stand-in for the GrowingIO analytics SDK class com.growingio.android.sdk.autoburry.VdsAgent
// (not served by any Maven registry): the hooks its build plugin weaves into click, focus, list,
// location, toast, dialog and WebView calls. Analytics are not collected here: every hook is a no-op.
package com.growingio.android.sdk.autoburry;

import android.app.Dialog;
import android.location.Location;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

/**
 * GrowingIO auto-tracking hooks. No-op stand-in.
 */
public class VdsAgent {

    private VdsAgent() {
    }

    public static void onClick(Object listener, View view) {
    }

    public static void onFocusChange(Object listener, View view, boolean hasFocus) {
    }

    public static void onItemClick(Object listener, AdapterView<?> parent, View view, int position, long id) {
    }

    public static void onGroupClick(Object listener, ExpandableListView parent, View view, int groupPosition, long id) {
    }

    public static void handleClickResult(Boolean result) {
    }

    public static void onLocationChanged(Object listener, Location location) {
    }

    public static void showToast(Toast toast) {
    }

    public static void showDialog(Dialog dialog) {
    }

    /**
     * Whether the woven WebView call in className belongs to a WebView type the SDK tracks; with
     * tracking off, none is, so the WebView hooks below are never reached through this check.
     */
    public static boolean isRightClass(String className, String methodName, String methodDesc, String targetClass) {
        return false;
    }

    public static void loadUrl(View webView, String url) {
    }

    public static void setWebChromeClient(View webView, Object webChromeClient) {
    }

    public static void onProgressChangedStart(View webView, int progress) {
    }

    public static void onProgressChangedEnd(View webView, int progress) {
    }
}
