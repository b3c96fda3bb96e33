/*
 * Supplies Muzei wallpaper artwork from stored feed items. onCreate opens a one-row query for a
 * random item from the ITEMS table, filtered by the source chosen in the "Settings" preferences.
 * onTryUpdate publishes that row's preview image with its titles and schedules the next update.
 * The cursor is built once, kept in mCursor between calls and closed in onDestroy.
 */
package com.dravonex.deerreader.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.syncutils.SyncEngine;

public class AmberMuzeiExtension extends RemoteMuzeiArtSource {

    private SQLiteHelper mSQLiteHelper;

    private Cursor mCursor;

    public AmberMuzeiExtension() {
        super("AmberNewsImage");
    }

    public AmberMuzeiExtension(String name) {
        super(name);
    }

    /**
     * Builds a query for one random row. With IsCategory on (the default) and the default category
     * chosen, any unread item qualifies, and another category filters on feedtag. With IsCategory
     * off, SelectedFeed filters on feedname; when no feed is saved the selection stays null, so
     * any item, read or not, can be picked. Read state is matched as the text "false".
     */
    private Cursor buildCursor() {
        String selection = null;
        String[] selectionArgs = null;
        SharedPreferences sharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("IsCategory", true)) {
            String defaultString = getString(R.string.muzei_settings_default_cate);
            String category = sharedPreferences.getString("SelectedCategory",
                    defaultString);
            if (category.equals(defaultString)) {
                selection = "read=?";
                selectionArgs = new String[]{
                        "false"
                };
            } else {
                selection = "feedtag=? AND read=?";
                selectionArgs = new String[]{
                        category,
                        "false"
                };
            }
        } else {
            String feed = sharedPreferences.getString("SelectedFeed", null);
            if (feed != null) {
                selection = "feedname=? AND read=?";
                selectionArgs = new String[]{
                        feed,
                        "false"
                };
            }
        }

        return mSQLiteHelper.getReadableDatabase().query("ITEMS",
                new String[]{
                        "contenttitle",
                        "feedtitle",
                        "previewimage"
                },
                selection,
                selectionArgs, null,
                null, "RANDOM()", "1");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MuzeiSettings sends this command in its HANDLE_COMMAND intent.
        setUserCommands(BUILTIN_COMMAND_ID_NEXT_ARTWORK);
        // The helper must be set before buildCursor, which queries through it.
        mSQLiteHelper = SQLiteHelper.getInstance(this);
        mCursor = buildCursor();
    }

    @Override
    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onTryUpdate(int reason) throws RetryException {
        SharedPreferences sharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (mCursor != null) {
            // Columns 0, 1 and 2 follow the projection in buildCursor: content title, feed title,
            // preview image address.
            if (mCursor.moveToNext()) {
                // Publishes only when the Wi-Fi-only preference is off or a Wi-Fi connection is
                // reported; otherwise nothing is published or scheduled.
                if (!sharedPreferences.getBoolean("OnWifiOnly", true) || SyncEngine
                        .checkWifiConnection(this)) {
                    publishArtwork(new Artwork.Builder().title(mCursor.getString(0))
                            .byline(mCursor.getString(1)).imageUri(Uri.parse(mCursor
                                    .getString(2))).build());
                    // The saved interval is in hours, so 6 gives 6 * 3,600,000 = 21,600,000 ms
                    // from now; 24 hours gives 86,400,000, still within int range.
                    scheduleUpdate(System.currentTimeMillis() + sharedPreferences.getInt(
                            "SelectedInterval", 1) * 60 * 60 * 1000);
                }
            }
        }
    }


}
