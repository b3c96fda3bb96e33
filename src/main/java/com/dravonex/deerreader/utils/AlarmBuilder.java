/*
 * Registers, checks and cancels the repeating alarm that starts SyncService. All three methods
 * look up the same PendingIntent (request code 0 and a SyncService intent), so a FLAG_NO_CREATE
 * lookup reveals whether the alarm is already registered. buildAlarm does nothing unless the
 * "Auto" setting is on, and it takes its interval from "Freq".
 */
package com.dravonex.deerreader.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.dravonex.deerreader.services.SyncService;

public class AlarmBuilder {
    /**
     * Checks if the service pendingIntent exists.
     */
    public static boolean checkAlarm(Context context) {
        Intent serviceCheck = new Intent(context, SyncService.class);

        PendingIntent existing =
                PendingIntent.getService(context, 0, serviceCheck,
                        PendingIntent.FLAG_NO_CREATE);
        return (existing != null);
    }

    /**
     * When onLaunch is true, an existing alarm is left as it is, so its timing is not reset. When
     * false, any existing alarm is always replaced.
     */
    public static void buildAlarm(Context context, boolean onLaunch) {
        Intent service = new Intent(context, SyncService.class);

        SharedPreferences settings = context.getSharedPreferences(
                "Settings", Context.MODE_PRIVATE);

        String autoSync = settings.getString("Auto", "false");
        if (autoSync.equals("false")) {
            /*
            If auto sync is set to off, do not enable alarm.
             */
            return;
        }

        if (onLaunch) {
            PendingIntent existing =
                    PendingIntent.getService(context, 0, service,
                            PendingIntent.FLAG_NO_CREATE);
            if (existing != null) {
                return;
            }
        }

        // Clears any earlier schedule before registering the new one.
        stopAlarm(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending =
                PendingIntent.getService(context, 0, service,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        long current = SystemClock.elapsedRealtime();
        // "Freq" is in hours: the default "1" gives 1 * 1000 * 60 * 60 = 3,600,000 ms. parseLong
        // makes the product a long, and a non-numeric value throws NumberFormatException.
        long updateFreq =
                Long.parseLong(context.getSharedPreferences("Settings",
                        Context.MODE_PRIVATE).getString("Freq", "1")) * 1000 * 60 * 60;

        DebugUtils.d("Sync", "check time: " + updateFreq);

        // The first run fires immediately. ELAPSED_REALTIME does not wake a sleeping device.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, current, updateFreq, pending);
    }

    public static void stopAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent service = new Intent(context, SyncService.class);
        PendingIntent existing =
                PendingIntent.getService(context, 0, service,
                        PendingIntent.FLAG_NO_CREATE);

        // Cancels only when an alarm is registered; any exception from cancel is printed and
        // ignored.
        if (existing != null) {
            try {
                am.cancel(PendingIntent.getService(context, 0, service,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
