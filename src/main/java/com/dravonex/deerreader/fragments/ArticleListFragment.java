/*
 * Hosts the article grid inside a pull-to-refresh layout and keeps an ArticleListAdapter over the
 * cursor handed in through updateList. Main layout type 1 swaps in a new adapter behind a
 * shrink-and-fade animation and leaves the refresh layout without a top margin. Other types offset
 * it by the action bar height and reuse the adapter through changeCursor unless a reload is
 * requested. Scroll callbacks pause adapter work while moving, allow refresh only at the top,
 * report an approximate pixel offset to an optional listener and, in scrolling mode, track the
 * deepest item scrolled past so getScrollMarkedIds can return the rows above it in order.
 * onRefresh hands syncing to the hosting SlidingUpActivity.
 */
package com.dravonex.deerreader.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.adapters.ArticleListAdapter;
import com.dravonex.deerreader.customviews.SwipeRefreshLayout;
import com.dravonex.deerreader.database.CursorParams;
import com.dravonex.deerreader.grid.StaggeredGridView;
import com.dravonex.deerreader.utils.ClampInterpolator;
import com.dravonex.deerreader.utils.OnListScrollListener;

import java.util.ArrayList;

public class ArticleListFragment extends Fragment implements
        AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener ,
        ScrollMarker{

    private ArticleListAdapter adapter;
    private StaggeredGridView mGridView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SlidingUpActivity mActivity;
    /**
     * mListLayoutType is passed to each new adapter; mLayoutType picks the animated path (1) or
     * the direct path in updateList.
     */
    private int mListLayoutType;
    private int mLayoutType;
    private AmberApplication mApplication;

    private OnLandscapeListItemClickListener onLandscapeListItemClickListener;

    //Flag indicating we're in scrolling mode or not and the current depth being scroll marked
    public boolean mEnterScrollingMode;
    /**
     * -1 means nothing has been marked yet. It only ever grows in onScroll, until the fragment is
     * recreated.
     */
    private int currentDepth = -1;

    private OnListScrollListener onListScrollListener;

    /**
     * Listener passed to the ArticleListAdapter for list item clicks.
     */
    public interface OnLandscapeListItemClickListener {
        public void onListItemClicked(Cursor cursor, CursorParams cursorParams, int position);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Defaults of 4 and 2 apply when the bundle lacks these keys.
        mListLayoutType = args.getInt("ListLayoutType", 4);
        mLayoutType = args.getInt("MainLayoutType", 2);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a SlidingUpActivity, because onRefresh calls its sync method.
        mActivity = (SlidingUpActivity) getActivity();
        mApplication = (AmberApplication) mActivity.getApplication();

        View v = inflater.inflate(R.layout.main_gridview_fragment, container, false);
        mGridView = (StaggeredGridView) v.findViewById(R.id.mainGridView);
        View emptyView = v.findViewById(android.R.id.empty);
        mGridView.setEmptyView(emptyView);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(
                R.id.swipeRefreshLayout);
        // Non-1 layouts push the refresh layout below the action bar.
        if (mLayoutType != 1) {
            ((FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams()).topMargin =
                    getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        }
        mSwipeRefreshLayout.setColorSchemeColor(AmberApplication.getAppColor(),
                getResources().getColor(R.color.pinky),
                AmberApplication.getAppColor(),
                getResources().getColor(R.color.pinky));
        mSwipeRefreshLayout.setResistance(0.3f);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        return v;
    }

    public void updateList(final Cursor c, boolean reload) {
        // Can be called while detached; it then returns without touching views or the adapter.
        if (getActivity() == null) {
            return;
        }
        View header = new View(getActivity());
        if (mLayoutType == 1) {
            header.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.grid_view_header_height)));
        }
        if (mLayoutType == 1) {
            // The new adapter is built only when the fade-out ends, so the old content stays
            // visible during the animation. This branch always builds a fresh adapter, whatever
            // reload says.
            mGridView.animate().scaleX(0.9f).scaleY(0.9f).alpha(0f)
                    .setInterpolator(new ClampInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            adapter = new ArticleListAdapter(mApplication,
                                    ArticleListFragment.this, c,
                                    mListLayoutType, onLandscapeListItemClickListener);
                            mGridView.setAdapter(adapter);
                            mGridView.setOnScrollListener(ArticleListFragment.this);
                            mGridView.animate().scaleX(1f).scaleY(1f).alpha(1f)
                                    .setInterpolator(new ClampInterpolator())
                                    .setListener(null)
                                    .start();
                        }
                    }).start();
        } else {
            // The first call, or an explicit reload such as a layout change, builds a new adapter.
            // Otherwise only the cursor is swapped and the existing adapter is kept.
            if (adapter == null || reload) {
                adapter = new ArticleListAdapter(mApplication,
                        this, c, mListLayoutType, onLandscapeListItemClickListener);
                mGridView.setAdapter(adapter);
                mGridView.setOnScrollListener(this);
            } else {
                adapter.changeCursor(c);
            }
        }
    }

    public boolean hasSwitchedView() {
        return adapter != null && adapter.hasSwitchedView();
    }

    public void hidePanel() {
        // Requires that updateList has already created the adapter.
        adapter.hidePanel();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // Resumes adapter work so a pause set during scrolling does not carry over past
            // onPause.
            adapter.setPauseWork(false);
        }
    }

    public ArticleListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setOnLandscapeListItemClickListener
            (OnLandscapeListItemClickListener onLandscapeListItemClickListener) {
        this.onLandscapeListItemClickListener = onLandscapeListItemClickListener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Implementation of ScrollMarker interface
     * @return true if entering scrolling mode, false otherwise
     */
    @Override
    public boolean isEnterScrollingMode() {
        return mEnterScrollingMode;
    }

    /**
     * @return IDs with list sorted from top to bottom
     */
    public ArrayList<String> getScrollMarkedIds() {
        //Here we have to use a list to keep the order
        ArrayList<String> ids;
        if (adapter == null) {
            ids = null;
        } else {
            ids = new ArrayList<String>();
            // Clamped to the item count. With currentDepth still -1 the loop adds nothing and an
            // empty list is returned. For example, depth 5 over 3 items reads items 0 to 2, taking
            // column 7 of each row's cursor.
            int depth = Math.min(currentDepth, adapter.getCount());
            for (int i = 0; i < depth; i++){
                ids.add(((Cursor)adapter.getItem(i)).getString(7));
            }
        }
        return ids;
    }

    public void cancelRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void setEnterScrollingMode(boolean b) {
        mEnterScrollingMode = b;
        // Leaving scrolling mode clears the adapter's mode and redraws. Entering only sets the
        // flag, and the adapter is updated on the next onScroll.
        if (!b) {
            if (adapter != null) {
                adapter.setEnterScrollMode(false);
                adapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        mActivity.sync();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Moving states pause adapter work and close any open panel; idle resumes the work.
            adapter.setPauseWork(false);
        } else {
            adapter.setPauseWork(true);
            adapter.hidePanel();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Pull-to-refresh is allowed only while the first item is the first visible one.
        if (firstVisibleItem == 0) {
            setSwipeRefreshLayoutEnabled(true);
        } else {
            setSwipeRefreshLayoutEnabled(false);
        }
        if (onListScrollListener != null) {
            onListScrollListener.onScroll(getScrollY());
        }
        //Mark the lowest bound of the items that user finished reading
        //the item immediately preceding the first visible item is what we want
        if (mEnterScrollingMode) {
            // For example, first visible item 6 gives 5. If currentDepth is 3, it becomes 5 and
            // the adapter marks down to 5. Scrolling back so item 2 is first gives 1, which is
            // below 5, so the depth is kept and the adapter is switched into scroll mode instead.
            int preFirstVisibleItem = firstVisibleItem - 1;
            if (preFirstVisibleItem >= currentDepth) {
                currentDepth = preFirstVisibleItem;
                adapter.setEnterScrollMode(false);
                adapter.setDepth(currentDepth);
            } else {
                adapter.setEnterScrollMode(true);
            }
        }

    }

    /**
     * Does nothing before an adapter exists; otherwise it rebuilds the adapter over the same
     * cursor with the new item layout.
     */
    public void changeLayoutType(int layoutType) {
        if (adapter != null) {
            mListLayoutType = layoutType;
            updateList(adapter.getCursor(), true);
        }
    }

    public void setListSelection(int listSelection) {
        if (mGridView.getAdapter() != null) {
            mGridView.setSelection(listSelection);
        }
    }

    public void refreshList() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void setListEnabled(boolean b) {
        if (adapter != null) {
            adapter.setEnabled(b);
        }
    }

    public void setSwipeRefreshLayoutEnabled(boolean b) {
        mSwipeRefreshLayout.setEnabled(b);
    }

    public void setOnListScrollListener(OnListScrollListener onListScrollListener) {
        this.onListScrollListener = onListScrollListener;
    }

    public int getScrollY(){
        View c = mGridView.getChildAt(0);
        if (c == null){
            return 0;
        }

        int firstVisiblePosition = mGridView.getFirstVisiblePosition();
        // Assumes every row has the first visible child's height. For example, position 3, height
        // 200 and top -50 give 50 + 600, plus the header height.
        int top = c.getTop();
        //The header height is added once the first item has scrolled out of view
        return -top + firstVisiblePosition * c.getHeight() + (firstVisiblePosition >= 1 ?
                getResources().getDimensionPixelSize(R.dimen.grid_view_header_height)
                : 0);
    }
}
