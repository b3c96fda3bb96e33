/*
 * Lists the feeds of one label, with unread counts, in a ListView whose first row is an empty
 * spacer as tall as the feature image. updateFragment queries them through CursorHelper, filtered
 * by the "showRead" setting and by the label, where a null label or "All" means every feed. A tap
 * passes the feed's name to the listener. A long press flips that row's ViewSwitcher to its
 * edit-folder and unsubscribe buttons, with at most one row flipped at a time; switchBack flips it
 * back. Scrolling reports how far the spacer has moved so the host can follow.
 */
package com.dravonex.deerreader.fragments;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.DrawerActivity;
import com.dravonex.deerreader.database.CursorHelper;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.dialogs.CategoryEditDialogFragment;
import com.dravonex.deerreader.syncutils.SyncEngine;
import com.dravonex.deerreader.utils.OnListScrollListener;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The feeds of the current label with their unread counts, behind the sliding panel and below the
 * header. A tap loads a feed; a long press switches its row to the feed's actions.
 */
public class FeedListFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {

    private String mLabelName;
    private ListView mListView;
    private View mHeader;
    private FeedAdapter mAdapter;
    private CursorHelper mCursorHelper;
    private ViewSwitcher switchedView;
    private OnLabelListItemClickedListener onLabelListItemClickedListener;
    private OnListScrollListener onListScrollListener;

    public interface OnLabelListItemClickedListener {
        /**
         * @param feedName the feed's address, its feedname in the database
         */
        void onLabelItemClicked(String feedName);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // setLabelName can change the label later; the change takes effect at the next
        // updateFragment.
        mLabelName = args.getString("LabelName");
    }

    public void setOnLabelListItemClickedListener(OnLabelListItemClickedListener listener) {
        onLabelListItemClickedListener = listener;
    }

    public void setOnListScrollListener(OnListScrollListener listener) {
        onListScrollListener = listener;
    }

    public void setLabelName(String labelName) {
        mLabelName = labelName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mCursorHelper = new CursorHelper(getActivity());
        mListView = new ListView(getActivity());
        // The list starts below the header, which scrolls away with it.
        mHeader = new View(getActivity());
        mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.feature_image_height)));
        // The spacer is added as a non-selectable header, so it takes list position 0 and the
        // feeds start at 1. parent.getItemAtPosition in onItemClick accounts for this.
        mListView.addHeaderView(mHeader, null, false);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnScrollListener(this);
        // Loads the list at once, with a fresh adapter, scrolled to the top.
        updateFragment(true, true);
        return mListView;
    }

    /**
     * Reloads the feeds of the current label.
     *
     * @param newList     true builds a new adapter rather than swapping the cursor
     * @param scrollToTop true goes back to the top of the list
     */
    public void updateFragment(boolean newList, boolean scrollToTop) {
        if (mListView == null) {
            return;
        }
        // A flipped row is turned back before the reload, so no stale action row survives it.
        switchBack();
        Cursor cursor = queryFeeds();
        if (newList || mAdapter == null) {
            mAdapter = new FeedAdapter(getActivity(), cursor);
            mListView.setAdapter(mAdapter);
        } else {
            // CursorAdapter.changeCursor closes the previous cursor.
            mAdapter.changeCursor(cursor);
        }
        if (scrollToTop) {
            mListView.setSelection(0);
        }
    }

    /**
     * Rows are _id, feedtitle, feedname and the unread count. Without "showRead" only feeds with
     * unread items are listed.
     */
    private Cursor queryFeeds() {
        boolean showRead = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getBoolean("showRead", false);
        // A null label is treated the same as "All".
        boolean all = mLabelName == null || mLabelName.equals("All");
        if (showRead) {
            // With "showRead", the label filter goes in the second argument as a SUBLIST.cate
            // clause; without it, it joins the first clause as feedtag. For the label "Tech" the
            // arguments are {"false", "Tech"}, and for All just {"false"}.
            return mCursorHelper.queryFeeds("read=?", all ? "" : " WHERE SUBLIST.cate=?",
                    all ? new String[]{"false"} : new String[]{"false", mLabelName}, true);
        }
        return mCursorHelper.queryFeeds(all ? "read=?" : "read=? AND feedtag=?", "",
                all ? new String[]{"false"} : new String[]{"false", mLabelName}, false);
    }

    public boolean hasViewSwitched() {
        return switchedView != null;
    }

    public void switchBack() {
        if (switchedView != null) {
            // showPrevious returns the row to its feed side; clearing the field marks that no row
            // is flipped.
            switchedView.showPrevious();
            switchedView = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap while a row shows its actions only closes that row and opens no feed.
        if (switchedView != null) {
            switchBack();
        } else if (onLabelListItemClickedListener != null) {
            Cursor c = (Cursor) parent.getItemAtPosition(position);
            // Column 2 is the feedname, passed on as the feed's address.
            onLabelListItemClickedListener.onLabelItemClicked(c.getString(2));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Any other open row is closed first. The cast needs feed_list_item's root to be a
        // ViewSwitcher, and returning true consumes the press so that no click follows.
        switchBack();
        switchedView = (ViewSwitcher) view;
        switchedView.showNext();
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (onListScrollListener != null && mHeader != null) {
            // Once the header is out of view the list has scrolled at least its height.
            onListScrollListener.onScroll(firstVisibleItem == 0 ? -mHeader.getTop()
                    : mHeader.getHeight());
        }
    }

    private void editFolder(String feedName) {
        ArrayList<String> categories = new ArrayList<>();
        // The distinct cate values from SUBLIST, sorted ascending, become the dialog's choices.
        Cursor c = SQLiteHelper.getInstance(getActivity()).getReadableDatabase().query(true,
                "SUBLIST", new String[]{"cate"}, null, null, null, null, "cate ASC", null);
        while (c.moveToNext()) {
            categories.add(c.getString(0));
        }
        c.close();
        CategoryEditDialogFragment dialog = new CategoryEditDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("Source", categories.toArray(new String[categories.size()]));
        args.putString("FeedName", feedName);
        dialog.setArguments(args);
        dialog.setListener(new CategoryEditDialogFragment.OnCategoryEditListener() {
            @Override
            public void onCategoryEditFinished() {
                // This keeps the current adapter and scroll position, swapping only the cursor,
                // then refreshes the drawer's counts.
                updateFragment(false, false);
                ((DrawerActivity) getActivity()).updateDrawerFragment();
            }

            @Override
            public void onDialogDismiss() {
            }
        });
        dialog.show(getFragmentManager(), "CategoryEditDialog");
    }

    /**
     * Unsubscribes on the server, then syncs so the feed leaves the lists.
     */
    private void unsubscribe(final String feedName) {
        // Built on the main thread so that getActivity is still valid; only the network call runs
        // in the background.
        final SyncEngine syncEngine = new SyncEngine(getActivity(),
                (AmberApplication) getActivity().getApplication());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    syncEngine.unsubscribeFeed(feedName);
                    return true;
                } catch (IOException e) {
                    // On an IOException the task reports false, so no sync follows and nothing is
                    // shown.
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // The fragment may be detached by the time the task ends, so the sync only starts
                // while an activity is attached.
                if (done && getActivity() != null) {
                    ((DrawerActivity) getActivity()).sync();
                }
            }
        }.execute();
    }

    private class FeedAdapter extends CursorAdapter {
        FeedAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.feed_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The feed name is captured per binding, so the button listeners, which are set again
            // each time a row is bound, act on that row's feed.
            final String feedName = cursor.getString(2);
            ((ViewSwitcher) view).setDisplayedChild(0);
            ((TextView) view.findViewById(R.id.item_title)).setText(cursor.getString(1));
            ((TextView) view.findViewById(R.id.item_count)).setText(cursor.getString(3));
            view.findViewById(R.id.edit_folder_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The open row is closed before the action runs, so switchedView is
                            // cleared before the dialog or the sync starts.
                            switchBack();
                            editFolder(feedName);
                        }
                    });
            view.findViewById(R.id.unsubscribe_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchBack();
                            unsubscribe(feedName);
                        }
                    });
        }
    }
}
