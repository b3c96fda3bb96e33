/*
 * Sets up process-wide state when the application process starts: onCreate stores the application
 * context and then calls init. init reads the "Settings" preferences into a new AmberStatus
 * holder, the static settings reference and the static app color, then broadcasts a widget
 * refresh, schedules an alarm if needed and configures the shared image loader. AmberStatus is an
 * inner class, so its theme lookup uses this application's preferences and resources. logout
 * clears account-related preference keys and three database tables, then restarts at the splash
 * screen. getStatus returns null until init has run.
 */
package com.dravonex.deerreader;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dravonex.deerreader.activities.SplashActivity;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.utils.AlarmBuilder;
import com.dravonex.deerreader.utils.UserProfile;

public class AmberApplication extends Application {
    public SQLiteHelper helper;

    private AmberStatus mAmberStatus;

    /**
     * Assigned only in init, so it stays null until onCreate has run.
     */
    public static SharedPreferences generalSettings;

    private static boolean isAppForeground;

    /**
     * Holds whatever cursor was last passed to setCurrentLoadedCursor; nothing in this class
     * closes or replaces it.
     */
    private static Cursor currentLoadedCursor;

    /**
     * Stays 0 until init loads the saved "AppColor" value or its default.
     */
    private static int mAppColor;

    /**
     * Set in onCreate before init runs, because init uses it for the database helper, fonts, the
     * broadcast, dimensions and the alarm.
     */
    public Context context;

    public static boolean isAppForeground() {
        return isAppForeground;
    }

    public static void setIsAppForeground(boolean isForeground) {
        isAppForeground = isForeground;
    }

    public static void setCurrentLoadedCursor(Cursor cursor) {
        currentLoadedCursor = cursor;
    }

    public static Cursor getCurrentLoadedCursor() {
        return currentLoadedCursor;
    }

    public static void setAppColor(int color) {
        mAppColor = color;
    }

    public static int getAppColor() {
        return mAppColor;
    }

    /**
     * Mutable UI state for the running process; a new instance is created on every init call,
     * discarding earlier values.
     */
    public class AmberStatus {
        public boolean isPaneExpanded;

        public boolean isDark;

        public int snippetHeight;
        public int paddings;
        public int contentPaddings;

        public boolean isFullScreen;
        public boolean isBackFromFeedlyLogin;

        public boolean hasItemSwiped;

        public boolean backFromContent = false;

        public Typeface mCurrentFont;

        public boolean isTablet = false;

        public boolean settingChanged = false;

        public boolean isFromCoverPage;

        public boolean clickPreference = false;

        /**
         * init overwrites this with the "sort" preference, using the same default.
         */
        public String sort = "time DESC";

        public boolean showRead;

        public boolean rightFragmentMark;

        public boolean needRestart;

        private int mBackgroundColor;

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        /**
         * Maps the "Theme" preference to a background color and isDark: "dark" (also the value
         * when unset) uses the dark theme color, "black" uses pure black with isDark true, and any
         * other value, e.g. "light", uses the light color with isDark false.
         */
        public void initBackgroundColor() {
            SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
            if (settings.getString("Theme", "dark").equals("dark")) {
                mBackgroundColor = getResources().getColor(R.color.dark_theme_background);
                isDark = true;
            } else if (settings.getString("Theme", "dark").equals("black")) {
                isDark = true;
                mBackgroundColor = Color.BLACK;
            } else {
                isDark = false;
                mBackgroundColor = getResources().getColor(R.color.light_theme_background);
            }
        }
    }

    /**
     * Chooses the typeface from the "Typeface" preference: three names load font files through the
     * given context's assets, the default name maps to the system "sans-serif-light" family, and
     * any unknown name falls back to Typeface.DEFAULT. mAmberStatus must already exist, so this
     * only works after init has created it.
     */
    public void changeFont(Context context) {
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String current = settings.getString("Typeface", "Roboto Light");
        if (current.equals("Roboto Slab"))
            mAmberStatus.mCurrentFont = Typeface
                    .createFromAsset(context.getAssets(), "RobotoSlab-Light.ttf");
        else if (current.equals("Source Sans Pro"))
            mAmberStatus.mCurrentFont = Typeface
                    .createFromAsset(context.getAssets(), "SourceSansPro-Regular.ttf");
        else if (current.equals("Merriweather"))
            mAmberStatus.mCurrentFont = Typeface
                    .createFromAsset(context.getAssets(), "Merriweather-Regular.otf");
        else if (current.equals("Roboto Light"))
            mAmberStatus.mCurrentFont = Typeface.create("sans-serif-light", Typeface.NORMAL);
        else
            mAmberStatus.mCurrentFont = Typeface.DEFAULT;
    }

    /**
     * The order of steps matters: mAmberStatus is created before changeFont and
     * initBackgroundColor write into it, and context must already be set by onCreate.
     */
    public void init() {
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        generalSettings = settings;
        mAmberStatus = new AmberStatus();
        mAmberStatus.isBackFromFeedlyLogin = false;
        helper = SQLiteHelper.getInstance(context);
        mAmberStatus.isPaneExpanded = false;

        changeFont(context);

        mAmberStatus.sort = settings.getString("sort", "time DESC");

        mAmberStatus.showRead = settings.getBoolean("showRead", false);

        // The flag is stored as a string, so only the exact text "true" enables it; it is on when
        // the key is absent.
        mAmberStatus.isFullScreen = settings.getString("Fullscreen", "true").equals(
                "true");

        // Sent on every init, which means once each time the process starts.
        context.sendBroadcast(new Intent("refreshWidget"));

        // Without a saved color the default is rgb(230, 181, 34).
        mAppColor = settings.getInt(
                "AppColor", Color.rgb(230, 181, 34));

        mAmberStatus.initBackgroundColor();
        mAmberStatus.paddings = context.getResources().getDimensionPixelSize(
                R.dimen.amber_paddings);
        mAmberStatus.contentPaddings = context.getResources().getDimensionPixelSize(
                R.dimen.content_padding);

        // An alarm is built only when checkAlarm returns false, so starting the process again does
        // not rebuild an existing alarm.
        if (!AlarmBuilder.checkAlarm(context))
            AlarmBuilder.buildAlarm(context, true);

        // By default images are cached in memory and on disk, and they are decoded with
        // power-of-two subsampling to reduce memory use.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        // The image cache preference is a string in megabytes, turned into bytes, e.g. "50"
        // becomes 50 * 1024 * 1024 = 52428800. Because there is one thread and a FIFO queue,
        // images load one at a time in request order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .diskCacheSize(Integer.valueOf(UserProfile.getPreferredImageCache(this)) * 1024 * 1024)
                .threadPoolSize(1)
                .defaultDisplayImageOptions(defaultOptions).build();
        // The singleton loader has to be initialized before any image display call.
        ImageLoader.getInstance().init(config);

        // Remove obsolete SharedPreference item
        if (UserProfile.isFromOldVersion(this)) {
            UserProfile.getSharedPreferences(this).edit().remove("LastAccess").apply();
        }
    }

    /**
     * commit writes the removals synchronously, so the keys are gone before the restart below.
     */
    public void logout(Context context) {

        // Clean SharedPreference
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().remove("StartUpTitle").remove("StartUpTime")
                .remove("StartUpImagePath").remove("StartUpFeedTitle").remove("AuthKey")
                .remove("Token").remove("LastSync").remove("LastStartSync")
                .remove("Amber.LatestItemTime").commit();

        // Clean up databases
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        // A null where clause deletes every row, so ITEMS, STAR and SUBLIST are emptied, not just
        // filtered.
        db.delete("ITEMS", null, null);
        db.delete("STAR", null, null);
        db.delete("SUBLIST", null, null);

        // Restart
        Intent intent = new Intent(context, SplashActivity.class);
        // NEW_TASK is needed when starting from a non-activity context; with CLEAR_TASK, any
        // activities already in the task are removed, so the splash screen starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns true only when there is an active network and it reports connected; no active
     * network gives false.
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public AmberStatus getStatus() {
        return mAmberStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
