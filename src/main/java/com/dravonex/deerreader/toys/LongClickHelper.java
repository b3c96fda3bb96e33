/*
 * Actions offered on a long press of a list item: mark read or unread, star or unstar, open in a
 * browser, and share. Each change is written to the local ITEMS (and STAR) tables first. It then
 * goes either into the shared SyncBatch stored in the "Settings" preferences or straight to
 * SyncEngine, depending on the "MarkNow" setting and the action. LongClickCallback lets the caller
 * refresh its list around a change. The constructor casts its context to Activity, so it must be
 * given one.
 */
package com.dravonex.deerreader.toys;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.syncutils.SyncBatch;
import com.dravonex.deerreader.syncutils.SyncEngine;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;

public class LongClickHelper {

    private Context context;
    private AmberApplication mApplication;
    private SharedPreferences mPreferences;
    private SyncEngine mSyncEngine;
    private SyncBatch mSyncBatch;

    /**
     * onPreAnimation runs before the item is marked and onAnimationEnd after; isMarkingUnread says
     * which way the change went.
     */
    public interface LongClickCallback {
        void onAnimationEnd(View view, String feedId, boolean isMarkingUnread);

        void onPreAnimation();
    }

    public LongClickHelper(Context context) {
        this.context = context;
        mPreferences = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE);

        mApplication = (AmberApplication) ((Activity) context).getApplication();
        mSyncEngine = new SyncEngine(context, mApplication);

        // The batch is loaded from the same "Settings" preferences it is later stored back into.
        mSyncBatch = SyncBatch.getInstance(mPreferences);
    }

    /**
     * Sets read to "sync" rather than "true". Any value other than "false" already drops the item
     * out of unread queries such as the one in Constants. Both listener calls run synchronously on
     * the calling thread, around the sync step.
     */
    public void animatedMarkSingleItemRead(final View view, final String itemid,
                                           final String feedname, final LongClickCallback listener) {
        ContentValues cv = new ContentValues();
        cv.put("read", "sync");
        SQLiteHelper.getInstance(context).getWritableDatabase()
                .update("ITEMS", cv, "itemid=?",
                        new String[]{itemid});
        listener.onPreAnimation();
        markSingleItemRead(feedname, itemid);
        listener.onAnimationEnd(view, feedname, false);
    }

    public void markSingleItemRead(final String feedname, final String itemid) {
        // A null feedname means the item is neither queued nor posted, although the local row was
        // already updated by animatedMarkSingleItemRead.
        if (feedname != null) {
            SharedPreferences settings = context.getSharedPreferences("Settings",
                    Context.MODE_PRIVATE);
            String markNow = settings.getString("MarkNow", "false");
            // With the default "false", the read is queued and the batch is persisted for a later
            // sync. Otherwise it is posted at once on a new thread; if that post throws, the error
            // is only printed and the item is not queued.
            if (markNow.equals("false")) {
                mSyncBatch.addReadItems(itemid).storeBatch(mPreferences);
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            mSyncEngine.postReadItems(feedname, itemid);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Toggles the star on the item. Returns false when it unstars; returns true when it stars, and
     * also when no row has that itemid. Cursor index 6 is read as the star flag, 2 as the title
     * and 7 as the item id.
     */
    public boolean markStar(final String itemid) {
        // A separate SyncEngine instance is used by the upload thread at the end of the method.
        final SyncEngine su = new SyncEngine(context, mApplication);
        final Cursor c =
                SQLiteHelper.getInstance(context).getWritableDatabase()
                        .query("ITEMS", null,
                                "itemid=?", new String[]{itemid},
                                null, null, null);

        if (c.moveToFirst()) {
            // Already starred: the STAR copy is marked "remove" for the next sync to unstar, and
            // the flag cleared. The early return skips the upload thread.
            if (c.getInt(6) == 1) {
                ContentValues removal = new ContentValues();
                // In STAR, the feedaddress column holds the pending sync state: "remove" marks an
                // unstar still to be uploaded, and "sync" marks a star still to be uploaded.
                removal.put("feedaddress", "remove");
                SQLiteHelper.getInstance(context).getWritableDatabase()
                        .update("STAR", removal, "itemid=?",
                                new String[]{itemid});
                ContentValues cv = new ContentValues();
                cv.put("star", 0);
                SQLiteHelper.getInstance(context).getWritableDatabase()
                        .update("ITEMS", cv,
                                "itemid=?", new String[]{itemid});
                Toast.makeText(
                        context,
                        context.getResources().getString(
                                R.string.string_toast_remove_from_saved),
                        Toast.LENGTH_SHORT).show();
                return false;
            }

            final ContentValues cv = new ContentValues();
            cv.put("star", 1);
            // Matches on title, so every ITEMS row with the same contenttitle is starred, not only
            // this itemid.
            SQLiteHelper.getInstance(context)
                    .getWritableDatabase()
                    .update("ITEMS",
                            cv,
                            "contenttitle=?",
                            new String[]{c.getString(2)});

            // The copy into STAR and its "sync" mark run off the calling thread, so the toast
            // below can appear before STAR holds the row.
            new Thread(new Runnable() {
                public void run() {
                    SQLiteHelper
                            .getInstance(context)
                            .getWritableDatabase()
                            .execSQL(
                                    "REPLACE INTO STAR SELECT _id,feedname,contenttitle,content,time,read,star,itemid,"
                                            + "link,previewimage,author,abstract,feedtitle,comment,feedaddress,feedtag,engagement FROM "
                                            + "ITEMS WHERE itemid=?",
                                    new Object[]{c.getString(7)});
                    // The copy is marked "sync" only once it exists, so the next upload finds it.
                    cv.clear();
                    cv.put("feedaddress", "sync");
                    SQLiteHelper.getInstance(context).getWritableDatabase()
                            .update("STAR", cv, "itemid=?",
                                    new String[]{c.getString(7)});
                }
            }).start();

            Toast.makeText(
                    context,
                    context.getResources().getString(
                            R.string.string_toast_add_to_saved), Toast.LENGTH_SHORT)
                    .show();
        }

        // Reached after a new star and also when no row matched. Pending star changes are uploaded
        // in the background, and exceptions are only printed.
        new Thread(new Runnable() {
            public void run() {
                try {
                    su.postStarItem();
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return true;
    }

    /**
     * startActivity throws ActivityNotFoundException if no app can view the link.
     */
    public void viewInBrowser(String link) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        context.startActivity(i);
    }

    /**
     * Shares the item's title and link as plain text through a chooser. If no row matches, the
     * intent has no type or extras, but the chooser still opens.
     */
    public void shareItem(String itemid) {
        String title = "";
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        Cursor c =
                SQLiteHelper.getInstance(context).getWritableDatabase()
                        .query("ITEMS",
                                new String[]{"contenttitle",
                                        "link"},
                                "itemid=?", new String[]{itemid},
                                null, null, null);
        if (c.moveToFirst()) {
            title = c.getString(c.getColumnIndex("contenttitle"));
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, title + "\r\nFrom Amber");

            if (c.getCount() > 0) {
                String body = title + "\r\n";
                body = body
                        + c.getString(c.getColumnIndex("link"))
                        + "\r\n";
                i.putExtra(Intent.EXTRA_TEXT, body);
            }
        }

        context.startActivity(Intent.createChooser(i, context.getString(R.string.share)));
    }

    /**
     * Writes read = "false" locally, queues the unread in the batch, and tells the listener with a
     * null view. It then also calls SyncEngine.markAsUnread directly on the calling thread.
     */
    public void markAsUnread(String itemid, final String feedId,
                             final LongClickCallback listener) {

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Toast.makeText(context, R.string.string_marking_unread, Toast.LENGTH_SHORT).show();
            }
        };

        ContentValues cv = new ContentValues();
        cv.put("read", "false");
        SQLiteHelper.getInstance(context).getWritableDatabase()
                .update("ITEMS", cv, "itemid=?",
                        new String[]{itemid});
        mSyncBatch.addUnreadItems(itemid).storeBatch(mPreferences);
        listener.onAnimationEnd(null, feedId, true);
        mSyncEngine.markAsUnread(feedId, itemid);
    }
}
