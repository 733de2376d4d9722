/*
 * Turns the check-notifications broadcast into a status-bar notification: onReceive hands the
 * blocking request to a new thread, and checkNotifications posts the server's notification, if it
 * has an id, with a tap that opens its url.
 */
package com.galtalix.market;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galtalix.libserver.AFServerLib;

import org.json.JSONObject;

/**
 * Checks for notifications: asks the game's server for one and posts it in the status bar. A tap
 * opens its link.
 */
public class AdsAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (AdsService.ACTION_CHECK_NOTIFICATIONS.equals(intent.getAction())) {
            // onReceive runs on the main thread and getNotification blocks on the network, so the
            // request runs on a thread of its own.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkNotifications(context);
                }
            }).start();
        }
    }

    private void checkNotifications(Context context) {
        try {
            JSONObject news = AFServerLib.getInstance().getNotification();
            // The server answers an empty object when it has no notification.
            if (!news.has("id")) {
                return;
            }
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(news.getString("url")));
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(news.getString("title"))
                    .setContentText(news.getString("text"))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The server's id is also the notification's id, so posting the same id again replaces
            // the earlier notification instead of adding a second one.
            manager.notify(news.getInt("id"), notification);
        } catch (Exception ex) {
            // Any failure ends here, whether a network error, an error status or a missing title,
            // text or url key: it is printed and nothing is posted.
            ex.printStackTrace();
        }
    }
}
