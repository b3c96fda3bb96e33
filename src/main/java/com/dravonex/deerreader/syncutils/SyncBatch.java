/*
 * Collects the read, unread and starred changes made since the last sync as lists of item ids,
 * kept as JSON under the key "BatchPref" in the SharedPreferences passed in. getInstance loads a
 * batch, and the add and remove methods change it and return the same object for chaining.
 * storeBatch writes it back; until then, changes exist only in the object. SyncTask loads the
 * batch, hands it to markMultipleItemAsRead, and then stores it cleared.
 */
package com.dravonex.deerreader.syncutils;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Wrapper containing all things happened since last Sync.
 */
public class SyncBatch {
    private ArrayList<String> readFeeds = new ArrayList<>();
    private ArrayList<String> readItems = new ArrayList<>();
    private ArrayList<String> unreadItems = new ArrayList<>();
    private ArrayList<String> starredItems = new ArrayList<>();
    private ArrayList<String> unstarredItems = new ArrayList<>();

    /**
     * Keeps readItems free of duplicates and takes the id out of unreadItems, so an id does not
     * stay pending as both read and unread. remove drops a single matching entry. Example: with
     * unread ["a"], addReadItems("a", "a") leaves read ["a"] and unread [].
     */
    public SyncBatch addReadItems(String... ids) {
        for (String id : ids) {
            if (!readItems.contains(id)) {
                readItems.add(id);
            }
            unreadItems.remove(id);
        }
        return this;
    }

    public SyncBatch addReadItems(ArrayList<String> ids) {
        for (String id : ids) {
            if (!readItems.contains(id)) {
                readItems.add(id);
            }
            unreadItems.remove(id);
        }
        return this;
    }

    public SyncBatch addStarredItem(String... ids) {
        Collections.addAll(starredItems, ids);
        return this;
    }

    /**
     * Reaches the same end state as addReadItems, with the two steps in the opposite order.
     */
    public SyncBatch removeUnreadItems(String... ids) {
        for (String id : ids) {
            unreadItems.remove(id);
            if (!readItems.contains(id)) {
                readItems.add(id);
            }
        }
        return this;
    }

    /**
     * The reverse of addReadItems: each id goes to the unread list and leaves the read list.
     */
    public SyncBatch addUnreadItems(String... ids) {
        for (String id : ids) {
            unreadItems.add(id);
            readItems.remove(id);
        }
        return this;
    }

    public SyncBatch removeStarredItem(String... ids) {
        for (String id : ids) {
            starredItems.remove(id);
        }
        return this;
    }

    public SyncBatch addReadFeeds(String... feeds) {
        Collections.addAll(readFeeds, feeds);
        return this;
    }

    public ArrayList<String> getReadFeeds() {
        return readFeeds;
    }

    /**
     * The getters hand out the internal lists themselves, so edits by a caller change the batch.
     */
    public ArrayList<String> getReadItems() {
        return readItems;
    }

    public ArrayList<String> getUnreadItems() {
        return unreadItems;
    }

    public ArrayList<String> getStarredItems() {
        return starredItems;
    }

    /**
     * Returns this so the call can be followed by storeBatch to persist the empty batch.
     */
    public SyncBatch clearBatch() {
        readItems.clear();
        starredItems.clear();
        unreadItems.clear();
        unstarredItems.clear();
        readFeeds.clear();
        return this;
    }

    public void storeBatch(SharedPreferences pref) {
        Gson gson = new Gson();
        String jsonBatch = gson.toJson(this);
        pref.edit().putString("BatchPref", jsonBatch).apply();
    }

    /**
     * An empty stored string, which is also the default when no batch was ever stored, gives a new
     * empty batch; so does a null parse result.
     */
    public static SyncBatch getInstance(SharedPreferences pref) {
        Gson gson = new Gson();
        String json = pref.getString("BatchPref", "");
        SyncBatch batch;

        if (json.length() == 0) {
            batch = new SyncBatch();
        } else {
            batch = gson.fromJson(json, SyncBatch.class);
            if (batch == null) {
                batch = new SyncBatch();
            }
        }
        return batch;
    }
}
