/*
 * Takes the cursor the SlidingUpActivity host has loaded and shows each of its rows as a
 * ContentFragment page, building each page on demand from the row at that position. Every page
 * that appears goes through onArticleShown: first the start page, then each selected page.
 * onArticleShown marks an unread row read in ITEMS and through LongClickHelper, then reports the
 * title and starred state to the listeners. The star, share, read and unread actions act on the
 * row under the current page. refreshPager and updateFragment rebuild all pages by raising
 * mGeneration before notifying the adapter.
 */
package com.dravonex.deerreader.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.adapters.PlatformFragmentPagerAdapter;
import com.dravonex.deerreader.customviews.ParallaxViewTransformer;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.text.FullHtml;
import com.dravonex.deerreader.toys.LongClickHelper;

import java.util.HashSet;

/**
 * Pages through the articles of the loaded list, one ContentFragment each, starting at the
 * "Position" argument. An article is marked as read when its page is shown.
 */
public class ContentPagerFragment extends Fragment {
    /**
     * Both are filled in setArguments, so the arguments must be set before onCreateView reads
     * mStartPosition.
     */
    private int mStartPosition;
    private boolean mIsStarred;
    private ViewPager mViewPager;
    private PlatformFragmentPagerAdapter mAdapter;
    /**
     * Part of every page's name; a refresh moves it on so that every page is built anew.
     */
    private int mGeneration;
    private Cursor mCursor;
    private LongClickHelper mLongClickHelper;
    /**
     * Positions this instance has already marked read, so revisiting a page does not mark it again
     * even if the cursor still shows "false".
     */
    private HashSet<Integer> mMarkedPositions = new HashSet<>();
    private OnContentTitleChangedListener onContentTitleChangedListener;
    private OnPageSelectedListener onPageSelectedListener;

    public interface OnContentTitleChangedListener {
        void onContentTitleChanged(String newTitle);
    }

    public interface OnPageSelectedListener {
        void onContentPageSelected(int position, boolean isStarred);
    }

    public interface OnRemovalDoneListener {
        void onRemovalDone(int position);
    }

    public interface UpdateTagCallback {
        void onTagUpdated(int position, String itemId, boolean newValue);
    }

    /**
     * The ContentFragment arguments for the cursor's current row of ITEMS or STAR columns.
     */
    public static Bundle getContentArgs(Cursor c) {
        // Columns are read by index: 1 feed name, 2 title, 3 content blob, 4 time in milliseconds
        // as text, 8 link, 9 image, 10 author, 12 feed, 15 category; the cursor must already sit
        // on a row.
        Bundle args = new Bundle();
        args.putString("Title", c.getString(2));
        args.putString("Author", c.getString(10));
        // The time text is parsed as milliseconds, and Long.parseLong throws on a non-numeric
        // value; the result is an abbreviated relative phrase with minute granularity, such as a
        // few minutes ago.
        args.putString("Time", DateUtils.getRelativeTimeSpanString(Long.parseLong(c.getString(4)),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString());
        // new String on the blob decodes with the platform default charset.
        args.putString("Content", new String(c.getBlob(3)));
        args.putString("Feed", c.getString(12));
        args.putString("FeedName", c.getString(1));
        args.putString("Link", c.getString(8));
        // An empty image column is stored as "NONE"; a null column would throw at length().
        args.putString("HasImage", c.getString(9).length() == 0 ? "NONE" : c.getString(9));
        args.putString("Category", c.getString(15));
        return args;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mStartPosition = args.getInt("Position");
        mIsStarred = args.getBoolean("IsStarred");
    }

    public void setOnContentTitleChangedListener(OnContentTitleChangedListener listener) {
        onContentTitleChangedListener = listener;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        onPageSelectedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mCursor = ((SlidingUpActivity) getActivity()).getLoadedCursor();
        mLongClickHelper = new LongClickHelper(getActivity());
        mViewPager = new ViewPager(getActivity());
        mViewPager.setId(R.id.content_pager);
        mViewPager.setPageTransformer(false, new ParallaxViewTransformer(R.id.headerImage));
        mAdapter = new PlatformFragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // This moves the shared cursor, which is why every other method moves it to its
                // own position before reading.
                mCursor.moveToPosition(position);
                ContentFragment fragment = new ContentFragment();
                fragment.setArguments(getContentArgs(mCursor));
                return fragment;
            }

            @Override
            public String getItemTag(int position) {
                // Page 3 is tagged "3:0" at first and "3:1" after one refresh.
                return position + ":" + mGeneration;
            }

            @Override
            public int getCount() {
                return mCursor == null ? 0 : mCursor.getCount();
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes ViewPager drop every existing page on notifyDataSetChanged
                // and ask getItem again.
                return POSITION_NONE;
            }
        };
        mViewPager.setAdapter(mAdapter);
        // This is set before the page listener is attached, so the start page is reported by the
        // explicit onArticleShown call below.
        mViewPager.setCurrentItem(mStartPosition, false);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onArticleShown(position);
            }
        });
        onArticleShown(mStartPosition);
        return mViewPager;
    }

    /**
     * Marks the article read (once per page while this pager lives) and tells the listeners.
     */
    private void onArticleShown(int position) {
        // Returns quietly when there is no cursor or the position is past its end.
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return;
        }
        // Column 5 is the read flag; only the literal "false" counts as unread. HashSet.add
        // returns false on a repeat, which skips a second mark.
        if (mCursor.getString(5).equals("false") && mMarkedPositions.add(position)) {
            markRead(mCursor.getString(1), mCursor.getString(7));
        }
        // Inside the saved list (mIsStarred) every page counts as starred; elsewhere column 6 must
        // equal 1.
        boolean isStarred = mIsStarred || mCursor.getInt(6) == 1;
        if (onContentTitleChangedListener != null) {
            onContentTitleChangedListener.onContentTitleChanged(
                    FullHtml.fromHtml(mCursor.getString(2)).toString());
        }
        if (onPageSelectedListener != null) {
            onPageSelectedListener.onContentPageSelected(position, isStarred);
        }
    }

    private void markRead(String feedName, String itemId) {
        ContentValues cv = new ContentValues();
        // The flag becomes "sync", which no longer matches the "false" test above or the drawer's
        // read=false unread count.
        cv.put("read", "sync");
        SQLiteHelper.getInstance(getActivity()).getWritableDatabase()
                .update("ITEMS", cv, "itemid=?", new String[]{itemId});
        mLongClickHelper.markSingleItemRead(feedName, itemId);
    }

    public void turnToPage(int position) {
        mViewPager.setCurrentItem(position, false);
    }

    /**
     * Rebuilds the pages, e.g. after a font change.
     */
    public void refreshPager() {
        if (mAdapter != null) {
            // The current page is read before the rebuild and set again afterwards, so the reader
            // stays on the same article.
            int position = mViewPager.getCurrentItem();
            mGeneration++;
            mAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(position, false);
        }
    }

    public void reloadFragment() {
        refreshPager();
    }

    /**
     * Takes the host's current cursor and rebuilds the pages, e.g. after a settings change.
     */
    public void updateFragment() {
        if (mAdapter != null) {
            // Needs a SlidingUpActivity host; the new cursor is taken before refreshPager so that
            // the rebuilt pages read its rows.
            mCursor = ((SlidingUpActivity) getActivity()).getLoadedCursor();
            refreshPager();
        }
    }

    public int getPosition() {
        // Before the view exists this falls back to the start argument.
        return mViewPager == null ? mStartPosition : mViewPager.getCurrentItem();
    }

    /**
     * Slides the pager out, then tells the listener; the caller removes this fragment.
     */
    public void animateRemoval(final OnRemovalDoneListener listener) {
        final int position = getPosition();
        View view = getView();
        // With no view there is nothing to animate, so the listener is called at once.
        if (view == null) {
            listener.onRemovalDone(position);
            return;
        }
        // Fades out while sliding down a quarter of the view's height, e.g. 200 px for an 800 px
        // tall pager; the listener fires when the animation ends.
        view.animate().alpha(0f).translationY(view.getHeight() / 4f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.onRemovalDone(position);
                    }
                }).start();
    }

    /**
     * Stars the current article, or unstars it when starred, and reports the new state.
     */
    public void updateStarTag(UpdateTagCallback callback) {
        int position = getPosition();
        // mCursor comes from onCreateView, so this and the other current-article actions need the
        // view to have been created.
        if (mCursor.moveToPosition(position)) {
            String itemId = mCursor.getString(7);
            // The value markStar returns is passed on as the new starred state.
            callback.onTagUpdated(position, itemId, mLongClickHelper.markStar(itemId));
        }
    }

    public void shareCurrentItem() {
        if (mCursor.moveToPosition(getPosition())) {
            mLongClickHelper.shareItem(mCursor.getString(7));
        }
    }

    /**
     * Marks the current article read, or unread when markRead is false, and reports whether it is
     * now unread.
     */
    public void updateUnReadTag(boolean markRead, UpdateTagCallback callback) {
        int position = getPosition();
        if (!mCursor.moveToPosition(position)) {
            return;
        }
        String feedName = mCursor.getString(1);
        String itemId = mCursor.getString(7);
        // Reading reuses markRead, which updates the database and LongClickHelper; unreading goes
        // to LongClickHelper.markAsUnread with callbacks that do nothing.
        if (markRead) {
            markRead(feedName, itemId);
        } else {
            mLongClickHelper.markAsUnread(itemId, feedName, new LongClickHelper.LongClickCallback() {
                @Override
                public void onAnimationEnd(View view, String feedId, boolean isMarkingUnread) {
                }

                @Override
                public void onPreAnimation() {
                }
            });
        }
        // Reports !markRead as the new unread state right away, without waiting on markAsUnread's
        // callbacks.
        callback.onTagUpdated(position, itemId, !markRead);
    }
}
