/*
 * Connects the reader to the FeedHQ service through the Google Reader style API inherited from
 * OpenReaderSync, supplying its own stream addresses. fetchContent pulls one page of kept-unread
 * items and hands the body to the shared feed parser. postStarredItem pushes locally starred items
 * that are still pending to the edit-tag endpoint and then marks them as sent.
 */
package com.dravonex.deerreader.syncutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class FeedHQSync extends OpenReaderSync {
    private String getItemUrl = "https://feedhq.org/reader/api/0/stream/contents/user/-/"
            + "state/com.google/kept-unread?output=json";

    public FeedHQSync(Context context, AmberApplication app) {
        super(context, "https://feedhq.org", app);
        // Replaces the inherited starred-stream address with this service's.
        mStarredItemsAPI = "https://feedhq.org/reader/api/0/stream/contents/user/-"
                + "/state/com.google/starred?output=json";
    }

    @Override
    protected SyncReturn fetchContent(String token, int amount, String lastItemTime)
            throws IOException {
        String target;
        // A null token asks for the first page; otherwise c resumes after the previous page and n
        // caps the page size, so amount 50 with token abc appends &n=50&c=abc.
        if (token == null) {
            target = getItemUrl + "&n=" + amount;
        } else {
            target = getItemUrl + "&n=" + amount + "&c=" + token;
        }

        Request request = new Request.Builder().addHeader("Authorization", "GoogleLogin auth="
                        + getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                        .getString("AuthKey", ""))
                .url(target).build();
        // The call blocks the calling thread, and network failures surface as IOException.
        Response response = getClient().newCall(request).execute();

        String body = response.body().string();
        return getFeedParser().parseEntries(body, lastItemTime, "ITEMS");
    }

    @Override
    public int postStarredItem(String sessionId) throws IOException {
        SQLiteHelper dbHelper = SQLiteHelper.getInstance(getContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rows whose feedaddress is "sync" are the stars not yet sent to the server.
        Cursor c = db.query("STAR", new String[]{"feedname", "itemid"},
                "feedaddress=?",
                new String[]{"sync"}, null, null, null
        );

        List<BasicNameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("a", "user/-/state/com.google/starred"));
        params.add(new BasicNameValuePair("T", getToken()));
        while (c.moveToNext()) {
            params.add(new BasicNameValuePair("s", c.getString(0)));

            // Item ids are stored in tag form with a hexadecimal suffix, but the request sends
            // decimal; a suffix of 1a is sent as 26.
            String hex = c.getString(1).replace("tag:google.com,2005:reader/item/", "");
            params.add(new BasicNameValuePair("i", String.valueOf(Long.parseLong(hex, 16))));
        }
        // Counted before the cursor is closed; with no pending rows no request is made and the
        // method still returns 0.
        boolean pending = c.getCount() > 0;
        c.close();
        if (pending) {
            // A failed post leaves the rows pending for the next sync and fails this one.
            doPost(mEditTagsAPI, params, null);

            ContentValues cv = new ContentValues();
            // Once the server has them, setting the flag to "true" removes these rows from the
            // pending set, so they are not posted again.
            cv.put("feedaddress", "true");
            dbHelper = SQLiteHelper.getInstance(getContext());
            db = dbHelper.getWritableDatabase();
            db.update("STAR", cv, "feedaddress=?", new String[]{"sync"});
        }
        return 0;
    }
}
