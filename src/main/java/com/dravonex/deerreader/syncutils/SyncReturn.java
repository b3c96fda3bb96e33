/*
 * Carries the outcome of a sync fetch: a count and a continuation string fixed at construction,
 * plus a latest item time and a stop-early flag that callers set afterwards.
 */
package com.dravonex.deerreader.syncutils;

/**
 * Wrapper for sync result.
 */
public class SyncReturn {
    private int mSyncCount;
    private String mContinuation;
    // Records the timestamp of latest item.
    private String mLatestItemTime;
    /**
     * False until setStopEarly is called; the latest item time likewise stays null until set.
     */
    private boolean mStopEarly;

    public SyncReturn(int syncCount, String continuation) {
        mSyncCount = syncCount;
        mContinuation = continuation;
    }

    public String getLatestItemTime() {
        return mLatestItemTime;
    }

    public void setLatestItemTime(String latestItemTime) {
        this.mLatestItemTime = latestItemTime;
    }

    public boolean isStopEarly() {
        return mStopEarly;
    }

    public void setStopEarly(boolean stopEarly) {
        this.mStopEarly = stopEarly;
    }

    public int getSyncCount() {
        return mSyncCount;
    }

    public String getContinuation() {
        return mContinuation;
    }
}
