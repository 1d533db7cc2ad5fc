/*
 * Gives the services one shared notification id and builds the notification they show in the
 * foreground. Because the id is a constant, every caller refers to the same notification.
 */
package com.tortelor.winkrelay.helpers;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.tortelor.winkrelay.R;

/**
 * The one notification that the five background services show while they run in the foreground.
 */
public class ServiceNotificationCreator {

    private static final int NOTIFICATION_ID = 1;

    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public static Notification getNotification(Context context) {
        // On Android 8 and later the "services" channel must already exist for this to show. This
        // builder does not create it.
        return new NotificationCompat.Builder(context, "services")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Services running")
                .build();
    }
}
