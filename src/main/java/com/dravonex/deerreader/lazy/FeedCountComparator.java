/*
 * Orders feed names by descending count from the shared map. Ties return -1, so compare never
 * returns 0, and maps with fewer than two entries always return 1.
 */
package com.dravonex.deerreader.lazy;

import java.util.Comparator;
import java.util.TreeMap;

public class FeedCountComparator implements Comparator<String> {
    private TreeMap<String, Double> mFeedCountMap;

    public FeedCountComparator(TreeMap<String, Double> map) {
        mFeedCountMap = map;
    }

    @Override
    public int compare(String lhs, String rhs) {
        return mFeedCountMap.size() < 2 ? 1 :
                (mFeedCountMap.get(lhs) >= mFeedCountMap.get(rhs) ? -1 : 1);
    }
}
