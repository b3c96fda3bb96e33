package com.dravonex.deerreader.syncutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads the JSON of the Google Reader style API (subscription lists and item streams) with a
 * streaming JsonReader and writes it into the SUBLIST, ITEMS and STAR tables. FeedlyParser reuses
 * the item parts, since Feedly entries share their shape.
 */
public class FeedParser {

    private Context mContext;

    /**
     * The timestampUsec of the item that parseSingleContent read last.
     */
    private String mItemTime;

    public interface OnReadabilityReloadDoneListener {
        /**
         * Gets the readable HTML of the page, or "" when it could not be loaded.
         */
        void onReloadDone(String content);
    }

    public FeedParser(Context context, AmberApplication application) {
        mContext = context;
    }

    /**
     * Replaces SUBLIST rows with the server's subscriptions. A feed with no label is stored under
     * the "uncategorized" label, and local subscriptions the server no longer lists are deleted
     * with their items.
     */
    public void parseSubscriptionList(String response) throws IOException {
        ArrayList<Feed> feeds = new ArrayList<>();
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(
                response.getBytes()), "UTF-8"));
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("subscriptions")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    feeds.add(parseSubscription(reader));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        SQLiteDatabase db = SQLiteHelper.getInstance(mContext).getWritableDatabase();
        SQLiteStatement insertStmt = db.compileStatement(
                "REPLACE INTO SUBLIST (feedname, feedtitle, cate, sync, feedURL) VALUES (?,?,?,?,?)");
        ArrayList<String> addresses = new ArrayList<>();
        db.beginTransaction();
        try {
            for (Feed feed : feeds) {
                insertStmt.bindString(1, feed.getAddress());
                insertStmt.bindString(2, feed.getTitle());
                insertStmt.bindString(3, feed.getCategories().length() == 0
                        ? mContext.getString(R.string.tag_uncategorized) : feed.getCategories());
                insertStmt.bindString(4, "true");
                insertStmt.bindString(5, feed.getSiteURL());
                insertStmt.execute();
                addresses.add(feed.getAddress());
            }
            Cursor oldFeeds = db.query("SUBLIST", new String[]{"feedname"}, null, null, null,
                    null, null);
            while (oldFeeds.moveToNext()) {
                if (!addresses.contains(oldFeeds.getString(0))) {
                    db.delete("SUBLIST", "feedname=?", new String[]{oldFeeds.getString(0)});
                    db.delete("ITEMS", "feedname=?", new String[]{oldFeeds.getString(0)});
                }
            }
            oldFeeds.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stream id ("feed/...") becomes the feed address; of the labels the last one is kept.
     */
    private Feed parseSubscription(JsonReader reader) throws IOException {
        Feed feed = new Feed();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if (name.equals("id")) {
                feed.setAddress(reader.nextString());
            } else if (name.equals("title")) {
                feed.setTitle(reader.nextString());
            } else if (name.equals("htmlUrl")) {
                feed.setSiteURL(reader.nextString());
            } else if (name.equals("categories")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (reader.nextName().equals("label")) {
                            feed.setCategories(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return feed;
    }

    /**
     * Parses one page of a stream ("items" and "continuation") and writes its items into table,
     * starred when the table is STAR. Items stream newest first: an item no newer than
     * lastUpdated (a timestampUsec) is already known, so it is skipped and the result says to
     * stop. The result carries the newest timestampUsec read.
     */
    public SyncReturn parseEntries(String response, String lastUpdated, String table)
            throws IOException {
        ArrayList<Post> posts = new ArrayList<>();
        String continuation = null;
        String latestItemTime = null;
        boolean stopEarly = false;
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(
                response.getBytes()), "UTF-8"));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("continuation") && reader.peek() != JsonToken.NULL) {
                continuation = reader.nextString();
            } else if (name.equals("items")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Post p = parseSingleContent(reader);
                    if (latestItemTime == null
                            || Long.parseLong(mItemTime) > Long.parseLong(latestItemTime)) {
                        latestItemTime = mItemTime;
                    }
                    if (Long.parseLong(mItemTime) <= Long.parseLong(lastUpdated)) {
                        stopEarly = true;
                    } else {
                        posts.add(p);
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        executeWritingDB(posts, table, table.equals("STAR") ? 1 : 0);
        SyncReturn syncReturn = new SyncReturn(posts.size(), continuation);
        syncReturn.setLatestItemTime(latestItemTime);
        syncReturn.setStopEarly(stopEarly);
        return syncReturn;
    }

    /**
     * Reads one item. Its time is crawlTimeMsec, or published (in seconds) when that is missing.
     */
    protected Post parseSingleContent(JsonReader reader) throws IOException {
        Post p = new Post();
        mItemTime = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if (name.equals("id")) {
                p.setId(reader.nextString());
            } else if (name.equals("title")) {
                p.setTitle(reader.nextString());
            } else if (name.equals("crawlTimeMsec")) {
                p.setUpdated(reader.nextString());
            } else if (name.equals("published")) {
                String published = reader.nextString();
                if (p.getUpdated().length() == 0) {
                    p.setUpdated(published + "000");
                }
            } else if (name.equals("timestampUsec")) {
                mItemTime = reader.nextString();
            } else if (name.equals("alternate")) {
                parseAlternative(p, reader);
            } else if (name.equals("summary")) {
                if (p.getContent().length() == 0) {
                    parseContent(p, reader);
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("content")) {
                parseContent(p, reader);
            } else if (name.equals("author")) {
                p.setAuthor(reader.nextString());
            } else if (name.equals("origin")) {
                parseOrigin(p, reader);
            } else if (name.equals("categories")) {
                parseCategory(p, reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        if (mItemTime == null) {
            mItemTime = p.getUpdated() + "000";
        }
        return p;
    }

    /**
     * The first alternate link is the article's link.
     */
    protected void parseAlternative(Post p, JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("href") && p.getLink().length() == 0) {
                    p.setLink(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    protected void parseContent(Post p, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("content")) {
                p.setContent(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * The origin's stream id is the item's feed address, its title the feed title.
     */
    protected void parseOrigin(Post p, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if (name.equals("streamId")) {
                p.setFeedAddr(reader.nextString());
            } else if (name.equals("title")) {
                p.setFeedTitle(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Categories are stream ids; a label ("user/-/label/Tech") gives the item's tag ("Tech").
     */
    protected void parseCategory(Post p, JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            String category = reader.nextString();
            int labelIndex = category.indexOf("/label/");
            if (labelIndex >= 0) {
                p.setCategories(category.substring(labelIndex + "/label/".length()));
            }
        }
        reader.endArray();
    }

    /**
     * Writes the posts as unread rows of table in one transaction; REPLACE overwrites a row with
     * the same unique key. The abstract is the plain text of the content, and a post without an
     * image gets the first image of its content as preview. STAR rows are marked as already on
     * the server ("true" in feedaddress), and their copies in ITEMS as starred.
     */
    protected void executeWritingDB(ArrayList<Post> posts, String table, int star) {
        SQLiteDatabase db = SQLiteHelper.getInstance(mContext).getWritableDatabase();
        // A STAR row takes the _id of the article's ITEMS row, as the app's own copies into STAR
        // do, or else one below all others, so that such a copy never replaces another article.
        String id = table.equals("STAR") ? "COALESCE((SELECT _id FROM ITEMS WHERE itemid=?7),"
                + " (SELECT MIN(0, IFNULL(MIN(_id), 0)) - 1 FROM STAR))" : "NULL";
        SQLiteStatement statement = db.compileStatement("REPLACE INTO " + table
                + " (_id, feedname, contenttitle, content, time, read, star, itemid, link,"
                + " previewimage, author, abstract, feedtitle, feedaddress, feedtag, engagement)"
                + " VALUES (" + id + ", ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13,"
                + " ?14, ?15)");
        db.beginTransaction();
        try {
            for (Post post : posts) {
                Document document = Jsoup.parse(post.getContent());
                String image = post.getImage();
                Element firstImage = document.select("img[src]").first();
                if (image.length() == 0 && firstImage != null) {
                    image = firstImage.attr("src");
                }
                statement.bindString(1, post.getFeedAddr());
                statement.bindString(2, post.getTitle());
                statement.bindBlob(3, post.getContent().getBytes());
                statement.bindString(4, post.getUpdated());
                statement.bindString(5, "false");
                statement.bindLong(6, star);
                statement.bindString(7, post.getId());
                statement.bindString(8, post.getLink());
                statement.bindString(9, image);
                statement.bindString(10, post.getAuthor());
                statement.bindBlob(11, document.text().getBytes());
                statement.bindString(12, post.getFeedTitle());
                statement.bindString(13, table.equals("STAR") ? "true" : "");
                statement.bindString(14, post.getCategories());
                statement.bindString(15, post.getEngagement());
                statement.execute();
                if (star == 1) {
                    // The article's copy in ITEMS shows as starred too, so it can be unstarred.
                    ContentValues cv = new ContentValues();
                    cv.put("star", 1);
                    db.update("ITEMS", cv, "itemid=?", new String[]{post.getId()});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads the article page off the main thread and hands back the HTML of its main text: the
     * element whose paragraphs hold the most text.
     */
    public void parseContentWithReadability(String link,
                                            final OnReadabilityReloadDoneListener listener) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    Document page = Jsoup.connect(params[0]).get();
                    Element best = null;
                    int bestLength = 0;
                    for (Element element : page.select("article, div, section, td")) {
                        int length = element.select("> p").text().length();
                        if (length > bestLength) {
                            best = element;
                            bestLength = length;
                        }
                    }
                    return best == null ? "" : best.html();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String content) {
                listener.onReloadDone(content);
            }
        }.execute(link);
    }
}
