/*
 * Pre-caches images found in stored article HTML. It gathers the HTML of items newer than the last
 * run from both ITEMS and STAR, extracts img addresses with Jsoup, and hands each address to
 * Universal Image Loader. During a full download with notifications enabled, a progress
 * notification is updated along the way. The work runs as one executor task; cancel() sets a
 * volatile flag that the loop checks before each image. At the end, notification 110 is cleared
 * and a "refreshWidget" broadcast is sent.
 */
package com.dravonex.deerreader.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DownloadImageProcess {
    /**
     * Filled by getPreviewImage and never cleared.
     */
    private ArrayList<String> imageAddrs = new ArrayList<String>();
    private NotificationBuilder notificationBuilder;
    private NotificationManager mNotiManager;

    private ExecutorService executor;

    private Context context;
    private SharedPreferences mSettings;

    private ImageLoader mImageLoader;
    private volatile boolean mCancelEarly;
    private boolean fullDownload;

    public DownloadImageProcess(Context context, AmberApplication mApplication, boolean fullDownload) {
        this.context = context;
        executor = Executors.newFixedThreadPool(5);
        mNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationBuilder(context);
        this.fullDownload = fullDownload;
        mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        mImageLoader = ImageLoader.getInstance();
    }

    public void execute() {
        executor.execute(new Runnable() {
            public void run() {
                Integer result = doInBackground();
                onPostExecute(result);
                context.sendBroadcast(new Intent("refreshWidget"));
            }
        });
        // The pool is shut down right after the single task is submitted, so calling execute a
        // second time is rejected with RejectedExecutionException.
        executor.shutdown();
    }

    protected void onPostExecute(Integer result) {
        mNotiManager.cancel(110);
    }

    /**
     * Returns 0 in every case.
     */
    protected Integer doInBackground() {
        boolean shouldShowNotification = UserProfile.isNotificationUsed(context);

        ArrayList<String> contents = new ArrayList<String>();
        contents.addAll(getImagesToCache("LatestImageFetch",
                "ITEMS"));
        contents.addAll(getImagesToCache("LatestSavedImageFetch",
                "STAR"));

        for (String content : contents) {
            getPreviewImage(imageAddrs, content);
        }

        if (imageAddrs.size() != 0) {
            int counter = 0;
            if (fullDownload && shouldShowNotification) {
                // Posts the starting "0 / N" state before the first image is handed off.
                Notification notification =
                        notificationBuilder.buildProgressNotification(
                                context.getString(R.string.string_noti_progress) + " "
                                        + counter + " / " + imageAddrs.size(),
                                counter,
                                imageAddrs.size());
                mNotiManager.notify(110, notification);
            }
            for (String imageAddr : imageAddrs) {
                // Checked before each image. Cancelling removes the notification; images already
                // handed to the loader are not stopped.
                if (mCancelEarly) {
                    mNotiManager.cancel(110);
                    break;
                }
                counter++;
                // The counter is incremented first, so updates show at 10, 20 and so on; with 25
                // images the last update shown is 20 / 25.
                if (counter % 10 == 0) {
                    if (fullDownload && shouldShowNotification) {
                        Notification notification =
                                notificationBuilder.buildProgressNotification(
                                        context.getString(R.string.string_noti_progress) + " "
                                                + counter + " / " + imageAddrs.size(),
                                        counter,
                                        imageAddrs.size());
                        mNotiManager.notify(110, notification);
                    }
                }
                // Universal Image Loader's loadImage is asynchronous, so this loop does not wait
                // for any download to finish.
                mImageLoader.loadImage(imageAddr, null);
            }

            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Walks the table newest first and stops at the item id stored under key, returning the
     * contents newer than it. For example, with rows C, B, A and B stored, only C is returned and
     * C is stored next. The first run ("NA") returns every row, as does a stored id no longer in
     * the table.
     */
    private ArrayList<String> getImagesToCache(String key, String tableName) {
        ArrayList<String> contents = new ArrayList<>();
        String lastFetchedItemId = mSettings.getString(key, "NA");
        //Fetch all items newer than the last cached one
        Cursor cursor = SQLiteHelper.getInstance(context)
                .getWritableDatabase()
                .query(tableName,
                        new String[]{"content",
                                "itemid"},
                        null, null, null, null,
                        "time DESC");
        while (cursor.moveToNext() && !lastFetchedItemId
                .equals(cursor.getString(1))) {
            // The blob is decoded with the platform default charset.
            String content = new String(cursor.getBlob(0));
            contents.add(content);
        }
        // On an empty table the stored key is left unchanged.
        if (cursor.moveToFirst()) {
            //Since the most recent items are first sorted, we can safely assume the item at top as the latest fetched image
            mSettings.edit().putString(key, cursor.getString(1)).apply();
        }
        cursor.close();
        return contents;
    }

    /**
     * Adds the absolute src of each img tag; a relative one, which has none, is skipped. With
     * fullDownload set, only the first image of each item is kept.
     */
    public void getPreviewImage(ArrayList<String> list, String html) {
        Document doc = Jsoup.parse(html);
        Elements media = doc.select("img");
        for (Element img : media) {
            String srcURL = img.attr("abs:src");
            if (srcURL.length() == 0) {
                continue;
            }
            list.add(srcURL);
            if (fullDownload)
                break;
        }
    }

    public void cancel() {
        // Can be called from any thread; the volatile field makes the change visible to the worker
        // loop.
        mCancelEarly = true;
    }
}
