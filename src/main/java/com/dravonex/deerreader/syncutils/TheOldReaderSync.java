/*
 * Adapts OpenReaderSync to a fixed base URL and overrides three steps. Item ids get a long tag
 * prefix, locally starred items are pushed in one edit-tag request, and quick-add sends the feed
 * address with the auth key header.
 */
package com.dravonex.deerreader.syncutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * TheOldReader (http://theoldreader.com) specific implementation.
 */
public class TheOldReaderSync extends OpenReaderSync {
    private static final String THE_OLD_READER_BASE = "https://theoldreader.com";

    public TheOldReaderSync(Context context, AmberApplication application) {
        super(context, THE_OLD_READER_BASE, application);
    }

    /**
     * Example: id "abc" becomes "tag:google.com,2005:reader/item/abc".
     */
    @Override
    protected String parseId(String id) {
        return "tag:google.com,2005:reader/item/" + id;
    }

    /**
     * Rows in STAR whose feedaddress is "sync" are the stars not yet sent. All their item ids go
     * into one request as repeated i parameters, and then those rows are set to "true" so they are
     * not sent again. Returns 0 in every case.
     */
    @Override
    public int postStarredItem(String sessionId) throws IOException {
        Cursor c = SQLiteHelper.getInstance(getContext()).getWritableDatabase().query(
                "STAR",
                new String[]{"feedname", "itemid"},
                "feedaddress=?",
                new String[]{"sync"}, null, null, null);
        //Modify sync tag
        List<BasicNameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("a", "user/-/state/com.google/starred"));
        params.add(new BasicNameValuePair("T", getToken()));
        while (c.moveToNext()) {
            String item_id = c.getString(1);
            params.add(new BasicNameValuePair("i", item_id));
        }
        // With no pending rows, no request is made and nothing is updated.
        if (c.getCount() > 0) {
            doPost(mEditTagsAPI, params, null);
            ContentValues cv = new ContentValues();
            cv.put("feedaddress", "true");
            SQLiteHelper.getInstance(getContext()).getWritableDatabase().update(
                    "STAR", cv, "feedaddress=?",
                    new String[]{"sync"});
        }
        return 0;
    }

    @Override
    public String quickAdd(String feed) throws IOException {
        //https://theoldreader.com/reader/api/0/subscription/quickadd?quickadd=URL
        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("quickadd", feed));
        Request request = new Request.Builder()
                .addHeader("Authorization", "GoogleLogin auth=" + getAuthKey())
                .url(mQuickAddAPI + "?" + URLEncodedUtils.format(params, "utf-8"))
                .post(null)
                .build();
        Response response = getClient().newCall(request).execute();
        // A non-200 answer returns a localized error message instead of throwing, so the caller
        // gets text either way.
        return response.code() == 200 ? response.body().string() :  getContext()
                .getString(R.string.error_cannot_find_feed);
    }
}
