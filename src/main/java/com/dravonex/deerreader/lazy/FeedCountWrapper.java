/*
 * Counts how often each feed name is recorded and lists the names from highest to lowest count.
 * The counts are stored as Gson JSON under "FeedCountWrapper" in the private "Settings"
 * preferences.
 */
package com.dravonex.deerreader.lazy;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Set;
import java.util.TreeMap;

public class FeedCountWrapper {
    private TreeMap<String, Double> mMap = new TreeMap<String, Double>();

    public void increment(String feed) {
        if (mMap.containsKey(feed)) {
            mMap.put(feed, mMap.get(feed) + 1);
        } else {
            // A feed's first occurrence starts at 1.0, and later ones add 1.
            mMap.put(feed, 1.0);
        }
    }

    public Set<String> getFeeds() {
        FeedCountComparator comparator = new FeedCountComparator(mMap);
        TreeMap<String, Double> sortedMap = new TreeMap<String, Double>(comparator);
        // Inserting through the comparator orders the keys by count. For example, a=1 and b=3 give
        // the key set [b, a].
        sortedMap.putAll(mMap);
        return sortedMap.keySet();
    }

    public void storeFeedCount(Context context) {
        Gson gson = new Gson();
        String wrapperStr = gson.toJson(this);
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .edit().putString("FeedCountWrapper", wrapperStr).apply();
    }

    public static FeedCountWrapper restoreFeedCount(Context context) {
        String wrapperStr = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("FeedCountWrapper", "");
        FeedCountWrapper wrapper;
        // When nothing is stored, the default is returned, and that yields a new, empty wrapper.
        if (wrapperStr.length() == 0) {
            wrapper = new FeedCountWrapper();
        } else {
            Gson gson = new Gson();
            wrapper = gson.fromJson(wrapperStr, FeedCountWrapper.class);
        }
        return wrapper;
    }
}
