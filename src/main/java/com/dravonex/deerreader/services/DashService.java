/*
 * Feeds a DashClock widget from the ITEMS table. publishData reads the "DashContentType"
 * preference and shows one of two views. One is the title and abstract of the first unread item
 * under the saved sort, opening LazyActivity on click. The other is the unread count with that
 * item's time, opening SplashActivity. It runs on each DashClock update request and whenever
 * DashReceiver gets one of the app's refresh broadcasts; the receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.dravonex.deerreader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.Html;
import android.text.format.DateUtils;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.SplashActivity;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.lazy.LazyActivity;

public class DashService extends DashClockExtension {

    /**
     * Lets the app request a republish outside DashClock's own update schedule.
     */
    private DashReceiver dashReceiver;

    private SQLiteHelper mSQLiteHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        initReceiver();
    }

    private void initReceiver() {
        dashReceiver = new DashReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravonex.deerreader.refreshdashcursor");
        filter.addAction("com.dravonex.deerreader.changedashcontent");
        filter.addAction("com.dravonex.amber.dash_click");
        registerReceiver(dashReceiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the call is wrapped and the error is only printed.
            unregisterReceiver(dashReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onUpdateData(int reason) {
        publishData();
    }

    @Override
    protected void onInitialize(boolean isReconnect) {
        super.onInitialize(isReconnect);
    }

    /**
     * Returns at most one unread row with title, abstract and time, ordered by the given ORDER BY
     * text. Returns null when no helper or database is available.
     */
    private Cursor getNextArticle(String sort) {
        if (mSQLiteHelper == null || mSQLiteHelper.getReadableDatabase() == null) {
            return null;
        }

        return mSQLiteHelper.getReadableDatabase().query("ITEMS",
                new String[]{
                        "contenttitle",
                        "abstract",
                        "time"
                },
                "read=?",
                new String[]{
                        "false"
                }, null, null, sort, "1");
    }

    private void publishData() {
        // The helper is fetched on the first publish rather than in onCreate.
        if (mSQLiteHelper == null) {
            mSQLiteHelper = SQLiteHelper.getInstance(this);
        }
        SharedPreferences pref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // The sort text goes straight into the query's ORDER BY; the default "time DESC" puts the
        // most recent item first.
        String sort = pref.getString("sort", "time DESC");
        Cursor cursor = getNextArticle(sort);
        // Any value other than "title", including the default "unread", selects the count view.
        if (pref.getString("DashContentType", "unread").equals("title")) {
            if (cursor != null && cursor.moveToNext()) {
                final String title = Html.fromHtml(cursor.getString(0)).toString();
                // The abstract column is read as a blob, decoded with the platform default charset
                // and given a trailing ellipsis.
                String body = new String(cursor.getBlob(1)) + "...";
                Intent intentActivity = new Intent(this, LazyActivity.class);
                intentActivity.putExtra("FromDash", true);
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent
                        .FLAG_ACTIVITY_NEW_TASK);
                // The query returns a single row, so the position passed here is 0.
                intentActivity.putExtra("position", cursor.getPosition());

                publishUpdate(new ExtensionData()
                        .visible(true)
                        .icon(R.drawable.ic_dock_rsssync)
                                // Title Text
                        .status(title)
                                // Text after expanded
                        .expandedTitle(title)
                                // Text on body
                        .expandedBody(body)
                        .clickIntent(intentActivity));
            } else {
                publishUpdate(null);
            }
        } else {
            if (cursor != null && cursor.moveToFirst()) {
                // Counts all unread rows separately from the one-row cursor, which only supplies
                // the time. For example, 12 unread rows give the status "12" and an expanded title
                // of "12" plus the unread label.
                int unread = (int) DatabaseUtils.queryNumEntries(mSQLiteHelper
                        .getReadableDatabase(), "ITEMS", "read=?", new
                        String[]{"false"});
                // Time is stored as text holding epoch milliseconds, and parseLong throws on any
                // other text. The relative string has minute resolution and switches to an
                // absolute date beyond a week.
                String time = cursor.getString(2);
                Intent intentActivity = new Intent(this, SplashActivity.class);
                publishUpdate(new ExtensionData()
                        .visible(true)
                        .icon(R.drawable.ic_dock_rsssync)
                                // Title Text
                        .status(String.valueOf(unread))
                                // Text after expanded
                        .expandedTitle(unread + " " + getResources().getString(R.string
                                .dash_unread_text))
                                // Text on body
                        .expandedBody(getResources().getString(R.string.dash_last_refresh_text)
                                + DateUtils.getRelativeDateTimeString(DashService.this, Long
                                .parseLong(time), DateUtils.MINUTE_IN_MILLIS, DateUtils
                                .WEEK_IN_MILLIS, 0))
                        .clickIntent(intentActivity));
            } else {
                publishUpdate(null);
            }
        }
        // Closed on every path, including after publishing null.
        if (cursor != null) {
            cursor.close();
        }
    }

    class DashReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions lead to the same republish; any other registered action is ignored.
            if (intent.getAction().equals("com.dravonex.deerreader.refreshdashcursor")) {
                DashService.this.publishData();
            } else if (intent.getAction().equals("com.dravonex.deerreader.changedashcontent")) {
                DashService.this.publishData();
            }
        }
    }
}
