/*
 * Reads JSON responses from a feed sync service with Gson's streaming JsonReader and applies them
 * to the local SQLite tables SUBLIST, ITEMS and STAR through the SQLiteHelper singleton.
 * Subscription lists replace the stored subscriptions. Entry streams become Post objects that the
 * inherited executeWritingDB stores. Read-state, unread-count, id-list and search responses either
 * update the read column directly or are returned to the caller. Every public method parses one
 * complete response string held in memory, and each nested helper expects the reader to be
 * positioned just before the value it consumes.
 */
package com.dravonex.deerreader.syncutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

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
import java.util.List;

public class FeedlyParser extends FeedParser {

    /**
     * Stored alongside the copy passed to the superclass; no method shown here reads it.
     */
    private AmberApplication mApplication;

    /**
     * Used for every SQLiteHelper lookup, the "Settings" preferences and the uncategorized label
     * resource.
     */
    private Context context;

    public FeedlyParser(Context context, AmberApplication application) {
        super(context, application);
        this.context = context;
        this.mApplication = application;
    }

    /**
     * Treats the response as the full subscription list: it upserts each feed and then deletes any
     * stored subscription, with its items, that the list lacks. A response that is not a top-level
     * array changes nothing. The method always returns null.
     */
    public Object parseSubscription(final String response) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(
                response.getBytes())));
        JsonToken token = reader.peek(); // Peek this array.
        if (token == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            // All feeds are collected before any write, because the removal pass below has to
            // compare against the complete list.
            List<Feed> feeds = new ArrayList<Feed>();
            while (reader.hasNext()) {
                Feed feed = new Feed();
                parseSingleSubscription(reader, feed); // Parse content.
                feeds.add(feed);
            }
            reader.endArray(); // Close the array.

            // Insert to the DB.
            for (Feed feed : feeds) {
                // REPLACE keys on the table's unique constraint, so re-syncing a feed overwrites
                // its row instead of adding one; each statement is compiled, executed and closed
                // per feed.
                SQLiteStatement insertStmt = SQLiteHelper.getInstance(
                        context).getWritableDatabase()
                        .compileStatement(
                                "REPLACE INTO SUBLIST (feedname, feedtitle, cate, "
                                        + "sync, sort, feedURL) VALUES (?,?,?,?,?,?)");
                insertStmt.bindString(1, feed.getAddress());
                insertStmt.bindString(2, feed.getTitle());
                // A feed with no stored label is filed under the localized uncategorized tag, so
                // the cate column is never empty.
                if (feed.getCategories().length() == 0)
                    insertStmt.bindString(3, context.getString(R.string.tag_uncategorized));
                else
                    insertStmt.bindString(3, feed.getCategories());
                insertStmt.bindString(4, "true");
                // The site's website field goes into feedURL, while the feed id from "id" is the
                // feedname key.
                insertStmt.bindString(6, feed.getSiteURL());
                insertStmt.execute();
                insertStmt.close();
            }

            // Find missing subscriptions and remove them.
            Cursor oldFeeds = SQLiteHelper.getInstance(context)
                    .getReadableDatabase().query("SUBLIST",
                            new String[]{"feedname"}, null, null, null, null, null);
            // Nested scan over the stored names and the parsed feeds; an empty array in the
            // response therefore deletes every subscription and all of their items.
            while (oldFeeds.moveToNext()) {
                boolean isMissed = true;
                for (Feed feed : feeds) {
                    if (feed.getAddress().equals(oldFeeds.getString(0))) {
                        isMissed = false;
                        break;
                    }

                }
                if (isMissed) {
                    SQLiteHelper.getInstance(context).getWritableDatabase()
                            .delete("SUBLIST", "feedname=?", new String[]{oldFeeds.getString(0)});
                    SQLiteHelper.getInstance(context).getWritableDatabase()
                            .delete("ITEMS", "feedname=?", new String[]{oldFeeds.getString(0)});
                }
            }
            oldFeeds.close();
        }
        return null;
    }

    /**
     * Fills one Feed from one subscription object; unknown keys and non-name tokens are skipped,
     * so extra fields in the response do no harm.
     */
    private void parseSingleSubscription(JsonReader reader, Feed feed)
            throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (token != JsonToken.NAME) {
                reader.skipValue();
                continue;
            }
            String name = reader.nextName();
            // "id" becomes the address, and that address is the SUBLIST feedname used for matching
            // and deletion.
            if (name.equals("id"))
                feed.setAddress(reader.nextString());
            else if (name.equals("title"))
                feed.setTitle(reader.nextString());
            else if (name.equals("categories")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseCategories(reader, feed);
                }
                reader.endArray();
            } else if (name.equals("website"))
                feed.setSiteURL(reader.nextString());
            else if (name.equals("sortid"))
                feed.setId(reader.nextString());
            else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Each label other than "must reads" is passed to setCategories, once per category object.
     */
    private void parseCategories(JsonReader reader, Feed feed) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (token != JsonToken.NAME) {
                reader.skipValue();
                continue;
            }
            String name = reader.nextName();
            if (name.equals("label")) {
                String cate = reader.nextString();
                if (!cate.equals("must reads"))
                    feed.setCategories(cate);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    @Override
    public SyncReturn parseEntries(String response, String lastUpdated, String category) throws IOException, IllegalStateException {
        String continuation = null;
        int result = 0;
        ArrayList<Post> posts = new ArrayList<Post>();
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes()), "UTF-8"));
        reader.beginArray();
        while (reader.hasNext()) {
            Post p = parseSingleContent(reader);
            posts.add(p);
            result++;
            DebugUtils.d("FeedParser", p.toString());
        }
        reader.endArray();
        // Total is written only when the page held at least one post, so an empty response keeps
        // the previous value.
        if (posts.size() > 0) {
            context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putInt("Total", result).apply();
        }
        executeWritingDB(posts, "ITEMS", 0);
        return new SyncReturn(posts.size(), continuation);
    }

    @Override
    protected Post parseSingleContent(JsonReader reader) throws IOException {
        Post p = new Post();
        reader.beginObject();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (token == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            String name = reader.nextName();
            if (name.equals("id"))
                p.setId(reader.nextString());
            else if (name.equals("title")) {
                p.setTitle(reader.nextString());
            } else if (name.equals("recrawled")) {
                String str = reader.nextString();
                if (str.length() > 14)
                    str = str.substring(0, 13);
                p.setUpdated(str);
            } else if (name.equals("crawled")) {
                // "crawled" fills the timestamp only while nothing is set yet. Because "recrawled"
                // always overwrites, a recrawled time wins whichever key comes first.
                if (p.getUpdated().length() == 0) {
                    String str = reader.nextString();
                    if (str.length() > 14)
                        str = str.substring(0, 13);
                    p.setUpdated(str);
                } else reader.skipValue();
            } else if (name.equals("alternate")) {
                parseAlternative(p, reader);
            } else if (name.equals("summary")) {
                // Summary is used only while no content has been set. "content" is always parsed,
                // so it replaces a summary read earlier.
                if (p.getContent() == "")
                    parseContent(p, reader);
                else reader.skipValue();
            } else if (name.equals("content")) {
                parseContent(p, reader);
            } else if (name.equals("author")) {
                // A JSON null author is consumed and leaves the author unset; nextString would
                // throw on it.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else p.setAuthor(reader.nextString());
            } else if (name.equals("origin")) {
                parseOrigin(p, reader);
            } else if (name.equals("categories")) {
                parseCategory(p, reader);
            } else if (name.equals("keywords")) {
                reader.skipValue();continue;
            } else if (name.equals("engagement")) {
                p.setEngagement(reader.nextString());continue;
            } else if (name.equals("visual")) {
                parseVisual(p, reader);
                DebugUtils.e("Tests", "Get Visual Image");continue;
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return p;
    }

    /**
     * Reads only "url" from the visual object; the placeholder "none" and empty strings leave the
     * image unset.
     */
    private void parseVisual(Post p, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("url")) {
                String url = reader.nextString();
                if (!url.equals("none") && url.length() > 0)
                    p.setImage(url);
            } else reader.skipValue();
        }
        reader.endObject();
    }

    @Override
    protected void parseCategory(Post p, JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            parseSingleCategory(p, reader);
        }
        reader.endArray();
    }

    /**
     * Same label filter as the subscription categories: "must reads" is dropped and every other
     * label goes to setCategories.
     */
    protected void parseSingleCategory(Post p, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (token != JsonToken.NAME) {
                reader.skipValue();
                continue;
            }
            String name = reader.nextName();
            if (name.equals("label")) {
                String cat = reader.nextString();
                if (!cat.equals("must reads"))
                    p.setCategories(cat);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Marks items read from an object that may hold "entries" (item ids) and "feeds" (feed ids);
     * both branches use the same ContentValues setting read to "true".
     */
    public void updateReads(String response, final String newerThan)
            throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(response.getBytes())));
        ContentValues cv = new ContentValues();
        cv.put("read", "true");
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("entries"))
                updateEntries(reader, cv);
            else if (name.equals("feeds"))
                updateFeeds(reader, cv);
            else reader.skipValue();
        }
    }

    /**
     * For each feed object, every ITEMS row with that feedname is marked read, and the update runs
     * as soon as the id is read.
     */
    private void updateFeeds(JsonReader reader, ContentValues cv)
            throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id"))
                    SQLiteHelper.getInstance(context).getWritableDatabase().update("ITEMS", cv, "feedname=?", new String[]{reader.nextString()});
                else reader.skipValue();
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Expects an array of plain id strings and updates one row per id by itemid.
     */
    private void updateEntries(JsonReader reader, ContentValues cv)
            throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            String id = reader.nextString();
            SQLiteHelper.getInstance(context).getWritableDatabase().update("ITEMS", cv, "itemid=?", new String[]{id});
        }
        reader.endArray();
    }

    /**
     * Returns the count from the first unreadcounts object whose id contains "global.all", or 0
     * when none matches.
     */
    protected int parseUnread(String response) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
        reader.beginObject();
        boolean isCounts = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("unreadcounts")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    // Reset for each object, so a global id in one object cannot unlock the count
                    // of the next one.
                    isCounts = false;
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals("id")) {
                            // A count is returned only if it comes after an id containing
                            // "global.all" in the same object; a count ahead of that id is
                            // skipped.
                            if (reader.nextString().contains("global.all"))
                                isCounts = true;
                        } else if (name.equals("count") && isCounts) {
                            // Returning here leaves the reader mid-document; this is fine because
                            // the reader is local and never used again.
                            return Integer.parseInt(reader.nextString());
                        } else reader.skipValue();
                    }
                    reader.endObject();
                }
                reader.endArray();
            } else reader.skipValue();
        }
        reader.endObject();
        return 0;
    }

    /**
     * Collects the strings of the top-level "ids" array in response order; the result is empty
     * when the key is absent.
     */
    public ArrayList<String> getItemIds(String response) throws IOException {
        ArrayList<String> ids = new ArrayList<String>();
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("ids")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    String id = reader.nextString();
                    ids.add(id);
                }
                reader.endArray();
            } else reader.skipValue();
        }
        reader.endObject();
        return ids;
    }

    /**
     * Stores starred entries in STAR in batches of 50. For example, 120 entries are written as 50,
     * 50 and then the remaining 20 by the final call after the loop.
     */
    public void parseEntries(String response) throws IOException {
        ArrayList<Post> posts = new ArrayList<Post>();
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
        reader.beginArray();
        while (reader.hasNext()) {
            Post p = parseSingleContent(reader);
            posts.add(p);
            DebugUtils.d("FeedParser", p.toString());
            if (posts.size() == 50) {
                executeWritingDB(posts, "STAR", 1);
                // The list is cleared after each write, so no post is passed to executeWritingDB
                // twice.
                posts.clear();
            }
        }
        reader.endArray();
        executeWritingDB(posts, "STAR", 1);
    }

    /**
     * Turns each object under "results" into a FeedInfo; "hint" and any other key are skipped.
     */
    public ArrayList<FeedInfo> parseSearchResult(String response) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
        ArrayList<FeedInfo> list = new ArrayList<FeedInfo>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("hint"))
                reader.skipValue();
            else if (name.equals("results")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    FeedInfo info = new FeedInfo();
                    parseSingleFeed(reader, info);
                    list.add(info);
                }
                reader.endArray();
            } else reader.skipValue();
        }
        reader.endObject();
        return list;
    }

    /**
     * Marks as "sync" the items that are in both the response's "entries" and the caller's unreads
     * list. Matched ids are removed from unreads, so the caller's list is changed in place.
     */
    public void syncReadItems(String response, ArrayList<String> unreads) throws IOException {
        ArrayList<String> sync = new ArrayList<String>();
        ContentValues cv = new ContentValues();
        cv.put("read", "sync");
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("entries")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    String id = reader.nextString();
                    // Removing the id on its first match means a duplicate in the response is
                    // added to sync only once.
                    if (unreads.contains(id)) {
                        sync.add(id);
                        unreads.remove(id);
                    }
                }
                reader.endArray();
            } else reader.skipValue();

        }
        reader.endObject();
        if (sync.size() > 0) {
            StringBuffer args = new StringBuffer();
            args.append("(");
            for (String id : sync) {
                // Escape quotes so ids cannot break out of the SQL literal.
                args.append("'").append(id.replace("'", "''")).append("',");
            }
            // Turns the trailing comma into the closing parenthesis. For example, ids a and b
            // build "('a','b'," and become "('a','b')".
            args.replace(args.length() - 1, args.length(), ")");
            SQLiteHelper.getInstance(context).getWritableDatabase().update("ITEMS", cv, "itemid IN " + args.toString(), null);
        }
    }

    /**
     * "feedId" is stored as the FeedInfo url; velocity and subscribers are kept as the strings the
     * reader returns.
     */
    private void parseSingleFeed(JsonReader reader, FeedInfo info) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("title"))
                info.setTitle(reader.nextString());
            else if (name.equals("feedId"))
                info.setUrl(reader.nextString());
            else if (name.equals("velocity"))
                info.setVelocity(reader.nextString());
            else if (name.equals("subscribers"))
                info.setSubscribers(reader.nextString());
            else reader.skipValue();
        }
        reader.endObject();
    }
}
