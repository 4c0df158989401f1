/*
 * Posts a system notification built from a title, content text and an optional bitmap; tapping it
 * opens MainActivity with the PushPayload as an extra. showNotification builds the notification
 * through buildNotification and posts it under the caller's id, so reusing an id replaces the
 * notification posted earlier with that id.
 */
package com.cyvorio.ocr.modules.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.ocr.MainActivity;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.PushPayload;

public class NotificationHelper {

    public static void showNotification(int notificationId, String title, String content, Bitmap largeIconBitmap, PushPayload pushItem) {
        NotificationCompat.Builder notificationBuild = buildNotification(title, content, largeIconBitmap, pushItem);
        NotificationManager manager = (NotificationManager) BaseApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notificationBuild.build());
    }

    private static NotificationCompat.Builder buildNotification(String title, String content, Bitmap largeIconBitmap, PushPayload pushItem) {
        // Uses the notification channel id cyvorio.ocr.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApp.getAppContext(), "cyvorio.ocr");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // A null bitmap falls back to the launcher icon decoded from resources.
        if (largeIconBitmap == null) {
            builder.setLargeIcon(BitmapFactory.decodeResource(BaseApp.getAppContext().getResources(), R.mipmap.ic_launcher));
        } else {
            builder.setLargeIcon(largeIconBitmap);
        }
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        // The sound comes from a raw resource, addressed by an android.resource URI made of the
        // package name and the resource id.
        builder.setSound(Uri.parse("android.resource://" + BaseApp.getAppContext().getPackageName() + "/" + R.raw.notification_message));

        // BigTextStyle lets long content show in full when the notification is expanded.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(content);
        builder.setStyle(bigTextStyle);

        Intent intent = new Intent(BaseApp.getAppContext(), MainActivity.class);
        intent.putExtra("pushItem", pushItem);
        // The cast binds before %, so the time is first cut to an int, which can be negative, and
        // the request code lies between -999999 and 999999. Different request codes keep separate
        // PendingIntents; an equal one is reused and, through FLAG_UPDATE_CURRENT, takes this
        // intent's pushItem extra.
        builder.setContentIntent(PendingIntent.getActivity(BaseApp.getAppContext(), (int) System.currentTimeMillis() % 1000000, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder;
    }
}
