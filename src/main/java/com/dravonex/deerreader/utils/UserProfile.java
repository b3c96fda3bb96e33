/*
 * Holds the keys of the "Settings" preference store and static helpers that read them with their
 * defaults. Most keys are kept as the strings "true"/"false" and compared with equals, while
 * CONFIRM_MARK_AS_READ and OLD_VERSION_FLAG are real booleans.
 */
package com.dravonex.deerreader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravonex.deerreader.syncutils.SyncEngine;

public class UserProfile {

    public static final String PREFERENCE_NAME = "Settings";

    public static final String SCROLL_MARK = "EnterScrollMark";
    public static final String SHOW_READ = "showRead";

    public static final String CONFIRM_MARK_AS_READ = "ConfirmMarkAsRead";

    public static final String NOTIFICATION = "Notification";

    public static final String START_SYNC = "StartSync";

    public static final String PRELOAD_IMAGE = "PreloadImage";
    public static final String IMAGE_CACHE_SIZE = "ImageCacheSize";

    public static final String PRELOAD_ON_WIFI = "PreloadOnWifi";

    /**
     * Set until the first check, cleared afterwards.
     */
    private static final String OLD_VERSION_FLAG = "2.2.3.1";

    /**
     * Boolean key defaulting to true, so confirmation is on until it is stored as false.
     */
    public static boolean isConfirmMarkUsed(Context context) {
        return getSharedPreferences(context).getBoolean(CONFIRM_MARK_AS_READ, true);
    }

    /**
     * String key; only an exact "true" counts as on, and a missing key reads as "true".
     */
    public static boolean isNotificationUsed(Context context) {
        return getSharedPreferences(context).getString(NOTIFICATION, "true").equals("true");
    }

    public static boolean isSyncOnStart(Context context) {
        return getSharedPreferences(context).getString(START_SYNC, "true").equals("true");
    }

    /**
     * Returns the stored IMAGE_CACHE_SIZE (default "50") only when PRELOAD_IMAGE is exactly
     * "true"; any other value, including a missing key, yields "50".
     */
    public static String getPreferredImageCache(Context context) {
        return getSharedPreferences(context).getString(PRELOAD_IMAGE, "50").equals("true") ?
                getSharedPreferences(context).getString(IMAGE_CACHE_SIZE, "50") : "50";
    }

    /**
     * PRELOAD_IMAGE must be anything but "false". Then PRELOAD_ON_WIFI "true" (the default) also
     * needs a Wi-Fi connection, "false" allows any connection, and any other value leaves the
     * result false.
     */
    public static boolean shouldPreloadImage(Context context) {
        boolean shouldPreload = false;
        final SharedPreferences preferences = getSharedPreferences(context);
        if (!preferences.getString(PRELOAD_IMAGE, "false").equals("false")) {
            if (preferences.getString(PRELOAD_ON_WIFI, "true").equals("true")
                    && SyncEngine.checkWifiConnection(context)) {
                shouldPreload = true;
            } else if (preferences.getString(PRELOAD_ON_WIFI, "true").equals("false")) {
                shouldPreload = true;
            }
        }
        return shouldPreload;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(UserProfile.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns true only on the first call against a store without this key, and writes false so
     * every later call returns false.
     */
    public static boolean isFromOldVersion(Context context) {
        boolean result = getSharedPreferences(context).getBoolean(OLD_VERSION_FLAG, true);
        if (result) {
            getSharedPreferences(context).edit().putBoolean(OLD_VERSION_FLAG, false)
                    .apply();
        }
        return result;
    }

}
