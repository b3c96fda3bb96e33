/*
 * Builds and runs the SQLite queries behind the category, feed and article lists, and marks
 * articles read locally while recording them for sync. queryContent stores the chosen feed and
 * type and derives a selection from them and the showRead setting. It pages by a time bound kept
 * in lastTime and saves the query as CursorParams, so the query can be serialized with Gson and
 * re-run by restoreCursor. The AsyncTask subclasses run queries and mark-as-read work off the UI
 * thread. Each is added to mTaskQueue so removeAllTasks can cancel it, and it removes itself when
 * it finishes.
 */
package com.dravonex.deerreader.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.exceptions.CursorFailedException;
import com.dravonex.deerreader.syncutils.SyncBatch;
import com.dravonex.deerreader.syncutils.SyncEngine;
import com.dravonex.deerreader.utils.DebugUtils;

import java.io.IOException;
import java.util.ArrayList;

public class CursorHelper {
    private SharedPreferences mSettings;
    private Context mContext;
    private AmberApplication mApplication;
    private SQLiteDatabase mDatabase;
    private String currentFeed;
    private int type;
    /**
     * Upper bound for the time<? filter. It holds column 4 of the last row from the previous
     * query, or Long.MAX_VALUE as a string when a fresh list starts.
     */
    private String lastTime;
    private CursorParams mCursorParams;
    /**
     * Tasks started here are added right after execute and are removed in their completion
     * callbacks.
     */
    private ArrayList<AsyncTask> mTaskQueue = new ArrayList<>();

    public CursorHelper(Activity context) {
        mContext = context;
        mApplication = (AmberApplication) context.getApplication();
        mSettings = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        mDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();
    }

    public String getCurrentFeed() {
        return currentFeed;
    }

    public void setCurrentFeed(String currentFeed) {
        this.currentFeed = currentFeed;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public CursorParams getWidgetCursorParams() {
        return mCursorParams;
    }

    public Cursor queryCategory() {
        // Every category appears, with ifnull turning a missing unread count into 0; only rows
        // whose read column is the string false are counted.
        return mDatabase.rawQuery("SELECT SUBLIST.cate, ifnull(Unread.Number, 0) FROM SUBLIST "
                        + "LEFT JOIN (SELECT ITEMS.feedtag, count(ITEMS.feedname) AS [Number] "
                        + "FROM ITEMS INNER JOIN SUBLIST ON ITEMS.feedname = SUBLIST.feedname "
                        + "WHERE read= ? GROUP BY ITEMS.feedtag) Unread "
                        + "ON SUBLIST.cate = Unread.feedtag GROUP BY SUBLIST.cate "
                        + "ORDER BY cate ASC",
                new String[]{"false"});
    }

    public Cursor queryFeeds(String selection, String whereClause,
                             String[] selectionArgs, boolean showRead) {
        // With showRead, every subscription is listed with its matching item count, or 0 when
        // there is none. In that case whereClause is pasted after the join, so it must begin with
        // a space or be empty. Otherwise only feeds having matching ITEMS rows appear, grouped by
        // feedname.
        return showRead
                ? mDatabase.rawQuery(
                "SELECT _id, feedtitle, SUBLIST.feedname, ifnull(Unread.Number, 0) FROM SUBLIST"
                        + " LEFT JOIN (SELECT ITEMS.feedname, count(*) AS [Number] FROM ITEMS"
                        + " INNER JOIN SUBLIST ON ITEMS.feedname = SUBLIST.feedname WHERE "
                        + selection + " GROUP BY ITEMS.feedname) Unread"
                        + " ON SUBLIST.feedname = Unread.feedname" + whereClause
                        + " ORDER BY feedtitle ASC", selectionArgs)
                : mDatabase.query("ITEMS", new String[]{
                        "_id",
                        "feedtitle",
                        "feedname",
                        "count(*)"}, selection, selectionArgs, "feedname", null,
                "feedtitle ASC");
    }

    public Cursor queryContent(Cursor currentCursor, String feed,
                               int type, String keyword, boolean useLastTime) {
        setCurrentFeed(feed);
        setType(type);
        Cursor itemCursor;
        ArrayList<String> selectionArgsList = new ArrayList<>();
        String selection = null;
        String tableName = "ITEMS";
        // showRead defaults to false, so by default only unread items are selected.
        boolean showRead = mSettings.getBoolean("showRead", false);
        // A new list that is not paging resets the bound to Long.MAX_VALUE, so the first page is
        // not cut off by time.
        if (currentCursor == null && !useLastTime) {
            lastTime = String.valueOf(Long.MAX_VALUE);
        }
        if (feed == null || type == 1) {
            if (!showRead) {
                selection = "read=?";
                selectionArgsList.add("false");
            }
        } else {
            if (feed.equals("Saved")) {
                selection = "feedaddress is null OR feedaddress<>?";
                selectionArgsList.add("remove");
                tableName = "STAR";
            } else if (feed.equals("Search")) {
                selection = "contenttitle LIKE ?";
                selectionArgsList.add("%" + keyword + "%");
            } else if (feed.matches(".*http[s]*://.*")
                    || (feed.matches("feed/.*"))) {
                if (showRead) {
                    selection = "feedname=?";
                    selectionArgsList.add(feed);
                } else {
                    selection = "feedname=? AND read=?";
                    selectionArgsList.add(feed);
                    selectionArgsList.add("false");
                }
            } else {
                if (showRead) {
                    selection = "feedtag=?";
                    selectionArgsList.add(feed);
                } else {
                    selection = "feedtag=? AND read=?";
                    selectionArgsList.add(feed);
                    selectionArgsList.add("false");
                }
            }
        }
        // With useLastTime no time bound is added, and the full result is returned on its own
        // below.
        if (!useLastTime && lastTime != null && selection != null) {
            // The bound applies to the whole selection, Saved's OR included.
            selection = "(" + selection + ") AND time<?";
            selectionArgsList.add(lastTime);
        } else if (!useLastTime && lastTime != null && selection == null) {
            selection = "time<?";
            selectionArgsList.add(lastTime);
        }
        String[] selectionArgs = new String[selectionArgsList.size()];
        selectionArgsList.toArray(selectionArgs);
        // Only the table, projection, selection and args are saved. restoreCursor queries them with
        // the current sort.
        mCursorParams = new CursorParams();
        mCursorParams.setProjection(null);
        mCursorParams.setSelection(selection);
        mCursorParams.setSelectionArgs(selectionArgs);
        mCursorParams.setTable(tableName);

        itemCursor = mDatabase.query(tableName, null, selection, selectionArgs,
                null, null, mApplication.getStatus().sort);
        // The last row's column 4 becomes the bound for the next call; an empty result leaves
        // lastTime unchanged, so the next page repeats the same bound.
        if (itemCursor.moveToLast()) {
            lastTime = itemCursor.getString(4);
        }
        // Paging without useLastTime appends the new page after the old rows in a MergeCursor.
        if (currentCursor == null || useLastTime) {
            DebugUtils.e("Tests", "return new cursor");
            return itemCursor;
        } else
            return new MergeCursor(new Cursor[]{currentCursor, itemCursor});
    }

    /**
     * Runs queryContent on a CursorTask with reload set, so the listener receives a fresh cursor
     * with no time bound, on the UI thread.
     */
    public void asyncQueryContent(String feed, int type, OnCursorReloadDoneListener listener) {
        setCurrentFeed(feed);
        setType(type);
        CursorTask cursorTask = new CursorTask(listener);
        cursorTask.setReload(true);
        cursorTask.execute(feed);
        mTaskQueue.add(cursorTask);
    }

    public void markCurrentCursorAsRead(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("read", "sync");
        String selection;
        String[] selectionArgs;
        String currentId;
        // Sets read to sync in ITEMS for every unread item of the current list, using the same
        // feed-or-tag rule as queryContent; the all-feeds case uses the reading-list id for sync.
        if (type == 1 || currentFeed == null) {
            selection = "read=?";
            selectionArgs = new String[]{"false"};
            currentId = "user/-/state/com.google/reading-list";
        } else if (currentFeed.equals("Saved") || currentFeed.equals("Search")) {
            // The reserved lists are no feed or tag, so nothing is marked or queued under them.
            return;
        } else if (currentFeed.matches(".*http[s]*://.*")
                || currentFeed.matches("feed/.*")) {
            selection = "feedname=? AND read=?";
            selectionArgs = new String[]{currentFeed, "false"};
            currentId = currentFeed;
        } else {
            selection = "feedtag=? AND read=?";
            selectionArgs = new String[]{currentFeed, "false"};
            currentId = currentFeed;
        }
        mDatabase.update("ITEMS", cv, selection, selectionArgs);
        // With MarkNow at its default of false, the feed is queued in the stored SyncBatch for a
        // later sync; otherwise it is sent at once in the background.
        if (mSettings.getString("MarkNow", "false").equals("false")) {
            SyncBatch batch = SyncBatch.getInstance(mSettings);
            batch.addReadFeeds(currentId);
            batch.storeBatch(mSettings);
        } else {
            markFeedAsReadBackground(context, currentId);
        }
    }

    public void asyncMarkAsReadLocally(ArrayList<String> items, OnMarkAsReadLocallyTaskFinishedListener listener) {
        MarkAsReadLocallyTask task = new MarkAsReadLocallyTask();
        task.setListener(listener);
        // Invoke the sub class to perform the task at background.
        task.execute(items);
        mTaskQueue.add(task);
    }

    private void markFeedAsReadBackground(Context context, String currentId) {
        // Invoke the sub class to perform the task at background.
        MarkAsReadTask markNowTask = new MarkAsReadTask(context);
        markNowTask.execute(currentId);
        mTaskQueue.add(markNowTask);
    }

    /**
     * Serializes the params of the most recent queryContent call; before any query this gives the
     * JSON null.
     */
    public String gsonCursorParams() {
        Gson gson = new Gson();
        return gson.toJson(mCursorParams);
    }

    /**
     * Re-runs a query saved by gsonCursorParams; input that Gson turns into null, such as a null
     * string, raises CursorFailedException.
     */
    public Cursor restoreCursor(String cParams) {
        CursorParams params = restoreCursorParams(cParams);
        if (params == null) {
            throw new CursorFailedException("Restore cursor failed");
        }
        return mDatabase.query(params.getTable(), null, params.getSelection(),
                params.getSelectionArgs(), null, null, mApplication
                        .getStatus().sort);
    }

    public CursorParams restoreCursorParams(String cParams) {
        Gson gson = new Gson();
        return gson.fromJson(cParams, CursorParams.class);
    }

    public void removeAllTasks() {
        // cancel only requests a stop and the list is not cleared here; CursorTask removes itself
        // in onCancelled.
        for (AsyncTask task : mTaskQueue) {
            task.cancel(true);
        }
    }

    public interface OnMarkAsReadLocallyTaskFinishedListener {
        void onTaskFinished();
    }

    public interface OnCursorReloadDoneListener {
        void onCursorReloaded(Cursor newCursor);
    }

    class CursorTask extends AsyncTask<Object, Void, Cursor> {
        Cursor currentCursor;
        boolean reload;
        OnCursorReloadDoneListener listener;

        CursorTask(OnCursorReloadDoneListener listener) {
            this.listener = listener;
        }

        public void setReload(boolean reload) {
            this.reload = reload;
        }

        @Override
        protected Cursor doInBackground(Object... params) {
            String feed = (String) params[0];
            // A task cancelled before it starts skips the query and returns null.
            return !this.isCancelled() ? queryContent(currentCursor, feed, type, null, reload) : null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // Apply the new cursor after the task finished.
            if (cursor != null && listener != null && mContext != null) {
                listener.onCursorReloaded(cursor);
            }
            mTaskQueue.remove(this);
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // A task cancelled after its query ran still holds the cursor, which nobody gets.
            if (cursor != null) {
                cursor.close();
            }
            mTaskQueue.remove(this);
        }
    }

    class MarkAsReadLocallyTask extends AsyncTask<ArrayList<String>, Void, Void> {
        OnMarkAsReadLocallyTaskFinishedListener listener;

        public void setListener(OnMarkAsReadLocallyTaskFinishedListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {
            ArrayList<String> items = params[0];
            // Store the unsynced items into the batch for synchronization
            // later.
            SyncBatch batch = SyncBatch.getInstance(mSettings)
                    .addReadItems(items);
            batch.storeBatch(mSettings);

            ContentValues cv = new ContentValues();
            cv.put("read", "sync");
            // One update per item id; an empty list still stores the batch but updates nothing.
            for (String id : items) {
                mDatabase.update("ITEMS", cv,
                        "itemid=?", new String[]{id});
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (listener != null)
                listener.onTaskFinished();
            mTaskQueue.remove(this);
        }
    }

    class MarkAsReadTask extends AsyncTask<String, Void, Void> {
        private SyncEngine mSyncEngine;

        MarkAsReadTask(Context context) {
            mSyncEngine = new SyncEngine(context, mApplication);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Sends a new single-feed batch, not the stored one. A failed send queues the feed
                // in the stored batch, so the next sync sends it.
                mSyncEngine.markAllAsRead(new SyncBatch().addReadFeeds(params[0]));
            } catch (IOException e) {
                e.printStackTrace();
                SyncBatch.getInstance(mSettings).addReadFeeds(params[0]).storeBatch(mSettings);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mTaskQueue.remove(this);
        }
    }
}
