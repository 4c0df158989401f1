/*
 * Turns push broadcasts into notifications. For the matching action it parses the "msg" extra as
 * JSON, reads title, content and headPhoto, and wraps the whole object in a PushPayload. It then
 * loads the head photo asynchronously. Only when the image callback completes is the notification
 * posted, with the bitmap, through ThreadUtil.post. Malformed JSON is printed and dropped.
 */
package com.cyvorio.ocr.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.image.ImageLoadListener;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.ImageLoader;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.ocr.modules.model.PushPayload;
import com.cyvorio.ocr.modules.utils.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Any other action is ignored; the constant is on the left so a null action does not
        // throw.
        if ("com.jens.base.service.push".equals(action)) {
            LogUtils.info("pushGeTui", "receive message");
            String content = intent.getStringExtra("msg");
            // An absent or empty "msg" extra ends handling without an error.
            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject obj = new JSONObject(content);
                    // optString yields an empty string for missing keys, so a message without a
                    // title still gets a notification.
                    final String title = obj.optString("title");
                    final String content2 = obj.optString("content");
                    final String headPhoto = obj.optString("headPhoto");
                    final PushPayload payload = new PushPayload(obj);
                    // No target view is passed because only the bitmap is needed; the notification
                    // is raised only from onLoadComplete.
                    ImageLoader.getInstance().display(headPhoto, null, new ImageLoadListener() {
                        @Override
                        public void onLoadComplete(String imageUrl, final Bitmap bitmap, Object userData) {
                            ThreadUtil.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The payload's hash code is passed as the first argument, so
                                    // payloads with equal hash codes share that value.
                                    NotificationHelper.showNotification(payload != null ? payload.hashCode() : 0, title, content2, bitmap, payload);
                                }
                            });
                        }

                        @Override
                        public void onLoadProgress(String imageUrl, View view, int progress, int total) {

                        }
                    });

                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }
}
