/*
 * Builds notifications that open SlidingUpActivity when tapped: an ongoing progress bar, a sync
 * status line, and an auto-cancelling loading notice. Each one creates its PendingIntent with
 * request code 0 and FLAG_UPDATE_CURRENT. None of them posts the notification; callers pass the
 * result to NotificationManager themselves.
 */
package com.dravonex.deerreader.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.SlidingUpActivity;

import java.text.SimpleDateFormat;

public class NotificationBuilder {
    int sdk = android.os.Build.VERSION.SDK_INT;
    SharedPreferences Settings;
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm MM/dd");
    Context context;

    public NotificationBuilder(Context context) {
        this.context = context;
        Settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /**
     * The bar becomes indeterminate when total equals current: 20 of 100 shows 20%, while 100 of
     * 100, or 0 of 0, shows an animated bar. Because the notification is ongoing, the user cannot
     * swipe it away, so the caller must cancel it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Notification buildProgressNotification(String desc, int current, int total) {
        Intent notificationIntent = new Intent(context, SlidingUpActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.Notification.Builder builder = new android.app.Notification.Builder(
                context);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setTicker(context.getString(R.string.app_name));
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(desc);
        builder.setProgress(total, current, total == current);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_notify);
        // getNotification is the older name of Builder.build.
        return builder.getNotification();
    }

    /**
     * A plain status line with a fixed English title, no progress bar, and not ongoing.
     */
    public Notification buildSyncNotification(String noti) {
        Intent notificationIntent = new Intent(context, SlidingUpActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.Notification.Builder builder = new android.app.Notification.Builder(
                context);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setTicker("Sync Progress");
        builder.setContentTitle("Sync Progress");
        builder.setContentText(noti);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.ic_notify);
        return builder.getNotification();
    }

    /**
     * Uses the legacy Notification fields and setLatestEventInfo instead of Builder.
     * FLAG_AUTO_CANCEL removes the notification when it is tapped.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Notification buildNotificationForNotify(int unread, int star, int engage) {
        Intent i1 = new Intent(context, SlidingUpActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces any existing task for the activity;
        // TASK_ON_HOME makes Back return to the home screen.
        i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        PendingIntent pintent = PendingIntent.getActivity(context, 0, i1, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification();
        notification.tickerText = context.getResources().getString(R.string.loading);
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = R.drawable.ic_notify;
        notification.setLatestEventInfo(context, context.getResources()
                        .getString(R.string.loading),
                context.getResources()
                        .getString(R.string.string_noti_initialized),
                pintent);
        return notification;
    }
}
