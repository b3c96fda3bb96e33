/*
 * Brings subscriptions, taggings, unread IDs and entries from JSON responses into the local SQLite
 * tables (SUBLIST, FEEDBIN, ITEMS and a caller-named item table). JSON arrays are streamed with
 * Gson's JsonReader into Feed or Post objects, which are then written with compiled REPLACE
 * statements. Feed lookups join everything together: the feed URL is stored as feedname, and
 * entries resolve their feed_id against SUBLIST to get that name and the feed title. Subscriptions
 * should therefore be stored before entries are parsed, or those lookups find nothing.
 */
package com.dravonex.deerreader.syncutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.utils.DebugUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FeedbinParser {

    /**
     * Supplies the context for every SQLiteHelper lookup and the string resource used as the
     * default category.
     */
    private AmberApplication mApplication;

    /**
     * Columns read when an entry's feed_id is resolved: index 0 is the feed URL, index 1 its
     * title.
     */
    private static final String[] PROJECTION = {"feedname", "feedtitle"};

    public FeedbinParser(AmberApplication application) {
        mApplication = application;
    }

    /**
     * Returns the server's unread IDs that are not yet stored locally as unread. It also marks
     * local unread items that the server has dropped as read. A null response returns an empty
     * list and touches no rows. Example: server [1,2,3] and local unread [2,4] mark 4 as read and
     * return [1,3].
     */
    public List<String> getIds(String result, String table) {
        if (result == null) {
            return new ArrayList<String>();
        }

        Gson gson = new Gson();
        String[] serverResp = gson.fromJson(result, String[].class);
        String[] projection = {"itemid"};
        // Read state is stored as the text "false"/"true", not as a boolean column.
        Cursor localUnread = SQLiteHelper.getInstance(mApplication.getApplicationContext())
                .getReadableDatabase()
                .query(table, projection, "read=?", new String[]{"false"}, null, null, "time DESC");
        String latestPost = null;
        ArrayList<String> localUnreadIDList = new ArrayList<>();
        while (localUnread.moveToNext()) {
            if (latestPost == null) {
                latestPost = localUnread.getString(0);
            }
            localUnreadIDList.add(localUnread.getString(0));
        }
        localUnread.close();
        ArrayList<String> unreadIDList = new ArrayList<>(Arrays.asList(serverResp));

        // Local unread items that the server no longer lists as unread are marked read.
        ArrayList<String> temp = (ArrayList<String>) localUnreadIDList.clone();
        temp.removeAll(unreadIDList);
        ContentValues values = new ContentValues();
        values.put("read", "true");
        for (String id : temp) {
            // The update always targets ITEMS, whatever table the unread rows were read from.
            SQLiteHelper.getInstance(mApplication.getApplicationContext()).
                    getWritableDatabase()
                    .update("ITEMS", values, "itemid=?", new String[]{id});
        }

        // removeAll drops every occurrence, so server IDs already unread locally are never
        // returned.
        unreadIDList.removeAll(localUnreadIDList);
        return unreadIDList;
    }

    public void parseTaggingToDatabase(String responseJson) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream
                (responseJson.getBytes())));
        reader.beginArray();
        while (reader.hasNext()) {
            parseTag(reader);
        }
        reader.endArray();
    }

    /**
     * Reads one tagging object and copies its name into cate and its id into _id on the existing
     * SUBLIST row with the same feedid. Only update is used, so a tagging for an unknown feed
     * changes nothing. An object without feed_id is consumed but writes nothing.
     */
    private void parseTag(JsonReader reader) throws IOException {
        reader.beginObject();
        ContentValues values = new ContentValues();
        String feedid = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("feed_id")) {
                feedid = reader.nextString();
            } else if (name.equals("name")) {
                String cate = reader.nextString();
                values.put("cate", cate != null ? cate : "");
            } else if (name.equals("id")) {
                values.put("_id", reader.nextString());
            } else {
                // Unknown keys are skipped so the reader stays aligned on the next name.
                reader.skipValue();
            }
        }
        if (feedid != null) {
            SQLiteHelper.getInstance(mApplication.getApplicationContext()).getWritableDatabase()
                    .update("SUBLIST", values, "feedid=?", new String[]{feedid});
        }
        reader.endObject();
    }

    /**
     * Maps one subscription object onto a Feed. feed_id becomes the feed id, and id becomes the
     * separate service-side subscription id kept in FEEDBIN.
     */
    private Feed parseSingleSubscription(JsonReader reader) throws IOException {
        Feed feed = new Feed();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("title")) {
                feed.setTitle(reader.nextString());
            } else if (name.equals("feed_url")) {
                feed.setAddress(reader.nextString());
            } else if (name.equals("feed_id")) {
                feed.setId(reader.nextString());
            } else if (name.equals("id")) {
                feed.setFeedBinId(reader.nextString());
            } else if (name.equals("site_url")) {
                feed.setSiteURL(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return feed;
    }

    /**
     * Replaces SUBLIST and FEEDBIN with the server's subscriptions, keeping each feed's sort
     * value. Feeds missing from the response are deleted together with their items. All writes
     * share one transaction, so a failure leaves the tables as they were. Returns null in every
     * case.
     */
    public Object parseSubscription(String responseJson) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader
                (new ByteArrayInputStream(responseJson.getBytes()), "UTF-8"));
        reader.beginArray();
        List<Feed> feedList = new ArrayList<>();
        while (reader.hasNext()) {
            feedList.add(parseSingleSubscription(reader));
        }
        reader.endArray();
        SQLiteStatement statement = SQLiteHelper.getInstance(
                mApplication.getApplicationContext()).
                getWritableDatabase().compileStatement("REPLACE INTO " +
                "SUBLIST (feedid, " +
                "feedname, " +
                "feedtitle, " +
                "feedURL, " +
                "sort, " +
                "cate) " +
                "VALUES (?,?,?,?,?,?)");
        SQLiteStatement feedbinStatement = SQLiteHelper.getInstance(
                mApplication.getApplicationContext()).
                getWritableDatabase().compileStatement("REPLACE INTO " +
                "FEEDBIN(_id, " +
                "feedid, " +
                "feedname) " +
                "VALUES (?,?,?)");
        // Update subscriptions.

        List<String> feedNames = new ArrayList<>();
        // Snapshot of every stored feed URL, taken before any writes. Names still left after the
        // loop are the subscriptions the server no longer returned.
        Cursor c = SQLiteHelper.getInstance(
                mApplication.getApplicationContext()).getReadableDatabase().query("SUBLIST", new
                String[]{"feedname"}, null, null, null, null, null);
        while (c.moveToNext()) {
            feedNames.add(c.getString(0));
        }
        c.close();

        // Bulk insert.
        SQLiteDatabase db = SQLiteHelper.getInstance(mApplication.getApplicationContext())
                .getWritableDatabase();
        db.beginTransaction();
        try {
            for (Feed fd : feedList) {
                // feedname holds the feed URL, so a match removes that feed from the deletion
                // list.
                if (feedNames.contains(fd.getAddress())) {
                    feedNames.remove(fd.getAddress());
                }
                DebugUtils.d("Feedbin", fd.getTitle());
                statement.bindString(1, fd.getId());
                statement.bindString(2, fd.getAddress());
                statement.bindString(3, fd.getTitle());
                statement.bindString(4, fd.getSiteURL());
                // cate starts as the app's feedbin string resource; parseTaggingToDatabase can
                // later overwrite it per feed.
                statement.bindString(6, mApplication.getString(R.string.feedbin));

                // The old sort is read before the REPLACE runs, because REPLACE deletes and
                // reinserts the row. A stored value such as "3" is kept. A new feed, or one still
                // holding Integer.MAX_VALUE, gets "2147483647".
                c = db.query("SUBLIST", new String[]{"sort"}, "feedname=?",
                        new String[]{fd.getAddress()}, null, null, null);
                if (c.moveToFirst() && !c.getString(0).equals(String.valueOf(Integer.MAX_VALUE))) {
                    statement.bindString(5, c.getString(0));
                } else {
                    statement.bindString(5, String.valueOf(Integer.MAX_VALUE));
                }
                c.close();

                // The service subscription id fills both _id and feedid in FEEDBIN, and the feed
                // URL links the row back to SUBLIST.
                feedbinStatement.bindString(1, fd.getFeedBinId());
                feedbinStatement.bindString(2, fd.getFeedBinId());
                feedbinStatement.bindString(3, fd.getAddress());
                feedbinStatement.execute();

                statement.execute();

                // Clearing bindings makes sure no value carries over to the next feed's statement.
                feedbinStatement.clearBindings();
                statement.clearBindings();
            }

            // Subscriptions no longer on the server are removed with their items.
            for (String feedname : feedNames) {
                // The feed's items are deleted by the same feed URL, in the same transaction.
                db.delete("SUBLIST", "feedname=?", new String[]{feedname});
                db.delete("ITEMS", "feedname=?", new String[]{feedname});
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return null;
    }

    /**
     * Builds one Post from an entry object. The entry's feed_id is resolved through SUBLIST to the
     * feed URL and title; when no row matches, both stay unset. The published field goes through
     * Joda's ISO dateTime parser to epoch milliseconds, stored as a string.
     */
    private Post parseSingleContent(JsonReader reader) throws IOException {
        Post post = new Post();
        reader.beginObject();

        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                continue;
            }
            String name = reader.nextName();
            if (name.equals("id")) {
                post.setId(reader.nextString());
            } else if (name.equals("feed_id")) {
                Cursor c = SQLiteHelper.getInstance(mApplication.getApplicationContext())
                        .getReadableDatabase()
                        .query("SUBLIST", PROJECTION, "feedid=?",
                                new String[] {reader.nextString()}, null, null, null);
                if (c.moveToFirst()) {
                    post.setFeedAddr(c.getString(0));
                    post.setFeedTitle(c.getString(1));
                }
                c.close();
            } else if (name.equals("title")) {
                // Nullable fields check for a JSON null first and skip it, because nextString
                // would throw on a null token.
                if (reader.peek() != JsonToken.NULL) {
                    post.setTitle(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("url")) {
                post.setLink(reader.nextString());
            } else if (name.equals("author")) {
                if (reader.peek() != JsonToken.NULL) {
                    post.setAuthor(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("content")) {
                if (reader.peek() != JsonToken.NULL) {
                    String content = reader.nextString();
                    post.setContent(content);
                    // The preview image is taken from the same HTML content, so an entry with null
                    // content has no image set.
                    post.setImage(getPreviewImage(content));
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("summary")) {
                if (reader.peek() != JsonToken.NULL) {
                    post.setSummary(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("published")) {
                DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
                long time = formatter.parseMillis(reader.nextString());
                post.setUpdated(String.valueOf(time));
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        DebugUtils.i("Feedbin Parser", post.toString());
        return post;
    }

    /**
     * Parses every entry into memory before writing any of them. In the foreground the rows are
     * written without an explicit transaction. In the background they are written in one
     * transaction, which commits all or none. Returns null in every case.
     */
    public SyncBatch parseContent(String responseJson, String tableName, int starState)
            throws IOException, IllegalStateException {
        ArrayList<Post> postList = new ArrayList<>();

        JsonReader reader = new JsonReader(new InputStreamReader
                (new ByteArrayInputStream(responseJson.getBytes()), "UTF-8"));
        reader.beginArray();
        while (reader.hasNext()) {
            postList.add(parseSingleContent(reader));
        }
        reader.endArray();
        if (AmberApplication.isAppForeground()) {
            writeToDatabase(postList, tableName, starState);
        } else {
            SQLiteDatabase db = SQLiteHelper.getInstance(mApplication.getApplicationContext())
                    .getWritableDatabase();
            try {
                db.beginTransaction();
                writeToDatabase(postList, tableName, starState);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return null;
    }

    /**
     * Writes each post into tableName, which is concatenated into the SQL, so it must name a table
     * with these fifteen columns. Parameter 14 (comment) is never bound, and 13 is bound only for
     * STAR. Because clearBindings resets unbound parameters to NULL, those columns get NULL on
     * each row.
     */
    private void writeToDatabase(ArrayList<Post> postList, String tableName, int starState) {
        SQLiteStatement insertStatement = SQLiteHelper.getInstance
                (mApplication.getApplicationContext())
                .getWritableDatabase().
                        compileStatement("REPLACE INTO " + tableName + " (feedname, " +
                                "contenttitle, " +
                                "content, " +
                                "time, " +
                                "read, " +
                                "star, " +
                                "itemid, " +
                                "link, " +
                                "previewimage, " +
                                "author, " +
                                "abstract, " +
                                "feedtitle, " +
                                "feedaddress, " +
                                "comment, " +
                                "engagement) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        for (Post pst : postList) {
            String ab = "";
            if (pst.getContent() != null) {
                // The abstract is the plain text of the HTML content, stored as bytes. With no
                // content it is an empty blob.
                ab = Jsoup.parse(pst.getContent()).text();
                if (ab.length() > 150) {
                    insertStatement.bindBlob(11, ab.getBytes());
                } else {
                    insertStatement.bindBlob(11, ab.getBytes());
                }
            } else {
                insertStatement.bindBlob(11, ab.getBytes());
            }

            insertStatement.bindString(1, pst.getFeedAddr());
            insertStatement.bindString(2, pst.getTitle());
            insertStatement.bindBlob(3, pst.getContent().getBytes());
            insertStatement.bindString(4, pst.getUpdated());
            // Every inserted post is stored unread, with the same "false" text that getIds queries
            // for.
            insertStatement.bindString(5, "false");
            insertStatement.bindLong(6, starState);
            insertStatement.bindString(7, pst.getId());
            insertStatement.bindString(8, pst.getLink());
            insertStatement.bindString(9, pst.getImage());
            insertStatement.bindString(10, pst.getAuthor());
            insertStatement.bindString(12, pst.getFeedTitle());
            // Only STAR rows get "new" in feedaddress; rows in other tables keep it NULL.
            if (tableName.equals("STAR")) {
                insertStatement.bindString(13, "new");
            }
            insertStatement.bindString(15, pst.getEngagement());
            insertStatement.execute();
            insertStatement.clearBindings();
        }

        // Update the feed tag after the item are inserted.
        Cursor c = SQLiteHelper.getInstance(mApplication.getApplicationContext()).getReadableDatabase()
                .query("SUBLIST", new String[]{"feedname", "cate"}, null, null, null, null, null);

        ContentValues cv = new ContentValues();
        while (c.moveToNext()) {
            String feedtag= c.getString(1);
            // The one ContentValues is reused; each put overwrites feedtag, and a null cate
            // becomes an empty string.
            cv.put("feedtag", feedtag == null ? "" : feedtag);
            SQLiteHelper.getInstance(mApplication.getApplicationContext()).getWritableDatabase().update("ITEMS", cv, "feedname=?", new String[]{c.getString(0)});
        }
        c.close();

    }

    /**
     * Picks a preview image URL from HTML: the first img whose absolute src lacks the fixed host
     * substring. If that substring is present, an img whose parent is not a link is also accepted.
     * Returns an empty string when no img qualifies.
     */
    private String getPreviewImage(String string) {
        String previewImage = "";
        Elements imgs = Jsoup.parse(string).select("img");
        for (Element imgele : imgs) {
            if (!imgele.attr("abs:src").contains("geekpark")) {
                previewImage = imgele.attr("abs:src");
                break;
            }
            if (!imgele.parent().tagName().equals("a")) {
                previewImage = imgele.attr("abs:src");
                break;
            } else if (imgele.parent().parent().tagName().equals("div")) {
            }
        }
        imgs.clear();
        return previewImage;
    }
}
