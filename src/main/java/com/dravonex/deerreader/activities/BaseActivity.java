/*
 * Base for activities that share a feed-count wrapper: it is restored in onCreate and saved back
 * in onStop. Subclasses must provide panel-handle, system-UI and sync-finished hooks; the show and
 * hide hooks return a BaseActivity.
 */
package com.dravonex.deerreader.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dravonex.deerreader.lazy.FeedCountWrapper;

public abstract class BaseActivity extends Activity {

    private FeedCountWrapper mFeedCountWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedCountWrapper = FeedCountWrapper.restoreFeedCount(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mFeedCountWrapper is only set in onCreate; getFeedCountWrapper returns null until then.
        mFeedCountWrapper.storeFeedCount(this);
    }

    public abstract BaseActivity hidePanelHandle();

    public abstract BaseActivity showPanelHandle();

    public abstract BaseActivity hideSystemUI();

    public abstract BaseActivity showSystemUI();

    public abstract void onSyncFinished();

    public abstract boolean isPanelVisible();

    public FeedCountWrapper getFeedCountWrapper() {
        return mFeedCountWrapper;
    }
}
