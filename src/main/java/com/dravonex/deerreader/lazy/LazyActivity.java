package com.dravonex.deerreader.lazy;

import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.BaseActivity;
import com.dravonex.deerreader.adapters.PlatformFragmentPagerAdapter;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.fragments.ContentFragment;
import com.dravonex.deerreader.fragments.ContentPagerFragment;
import com.dravonex.deerreader.toys.LongClickHelper;
import com.dravonex.deerreader.widgets.WidgetHelper;

/**
 * Reads articles straight from a widget or DashClock: a pager of ContentFragment pages opened at
 * the tapped item, with an EndLazyFragment after the last one. Widgets hand their cursor over
 * through AmberApplication ("FromWidget", "SelectedPosition"); DashClock ("FromDash", "position")
 * gets the unread articles in the current sort order. Each page is marked read as it is shown.
 */
public class LazyActivity extends BaseActivity implements
        EndLazyFragment.OnReloadButtonClickedListener {

    /**
     * The ITEMS _id of each article page. Pages are built from the row with that id, so marking
     * rows read cannot shift the articles under the pager.
     */
    private long[] mItemIds;

    private ViewPager mViewPager;

    private PagerAdapter mAdapter;

    private LongClickHelper mLongClickHelper;

    private boolean mPanelVisible = true;

    private boolean mHasMarkedRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AmberApplication application = (AmberApplication) getApplication();
        // The theme must be set before the views inflate.
        setTheme(application.getStatus().isDark ? R.style.DarkTheme : R.style.LightTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lazy);

        String labelName = getIntent().getStringExtra("LabelName");
        if (labelName != null) {
            setTitle(labelName);
        }
        mLongClickHelper = new LongClickHelper(this);

        boolean fromWidget = getIntent().getBooleanExtra("FromWidget", false);
        if (savedInstanceState != null) {
            mItemIds = savedInstanceState.getLongArray("ItemIds");
        } else if (fromWidget) {
            mItemIds = readIds(AmberApplication.getCurrentLoadedCursor());
        } else {
            Cursor cursor = queryUnread();
            mItemIds = readIds(cursor);
            cursor.close();
        }

        mViewPager = (ViewPager) findViewById(R.id.lazy_pager);
        mAdapter = new PlatformFragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position < mItemIds.length ? buildContentFragment(mItemIds[position])
                        : new EndLazyFragment();
            }

            @Override
            public String getItemTag(int position) {
                return position < mItemIds.length ? String.valueOf(mItemIds[position]) : "End";
            }

            @Override
            public int getCount() {
                return mItemIds.length + 1;
            }

            @Override
            public int getItemPosition(Object object) {
                // A reload rebuilds every page.
                return POSITION_NONE;
            }
        };
        mViewPager.setAdapter(mAdapter);

        // After recreation the pager restores its own page, which was marked read already.
        if (savedInstanceState == null) {
            mViewPager.setCurrentItem(getIntent().getIntExtra(fromWidget ? "SelectedPosition"
                    : "position", 0), false);
            markRead(mViewPager.getCurrentItem());
        }
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markRead(position);
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Covers the end page the FragmentManager restores as well as a new one.
        if (fragment instanceof EndLazyFragment) {
            ((EndLazyFragment) fragment).setListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLongArray("ItemIds", mItemIds);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Widgets and DashClock still list what was read here until they are told.
        if (mHasMarkedRead) {
            mHasMarkedRead = false;
            WidgetHelper.sendBroadcastToWidget(this, mViewPager.getCurrentItem());
        }
    }

    /**
     * All unread articles, in the sort order the app uses.
     */
    private Cursor queryUnread() {
        return SQLiteHelper.getInstance(this).getReadableDatabase().query("ITEMS",
                new String[]{"_id"}, "read=?", new String[]{"false"}, null, null,
                ((AmberApplication) getApplication()).getStatus().sort);
    }

    /**
     * A missing cursor gives no articles, so only the end page shows.
     */
    private long[] readIds(Cursor cursor) {
        if (cursor == null) {
            return new long[0];
        }
        long[] ids = new long[cursor.getCount()];
        int idIndex = cursor.getColumnIndex("_id");
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            ids[cursor.getPosition()] = cursor.getLong(idIndex);
        }
        return ids;
    }

    /**
     * Builds the page of one ITEMS row with the arguments ContentFragment reads.
     */
    private ContentFragment buildContentFragment(long id) {
        Cursor c = SQLiteHelper.getInstance(this).getReadableDatabase().query("ITEMS", null,
                "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        Bundle args = c.moveToFirst() ? ContentPagerFragment.getContentArgs(c) : new Bundle();
        c.close();
        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Marks the article at position read locally and queues it for the server, as a swiped
     * article is. Already read articles and the end page are left alone.
     */
    private void markRead(int position) {
        if (position >= mItemIds.length) {
            return;
        }
        SQLiteDatabase db = SQLiteHelper.getInstance(this).getWritableDatabase();
        String[] args = new String[]{String.valueOf(mItemIds[position]), "false"};
        Cursor c = db.query("ITEMS", new String[]{"feedname", "itemid"}, "_id=? AND read=?",
                args, null, null, null);
        if (c.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("read", "sync");
            db.update("ITEMS", cv, "_id=? AND read=?", args);
            mLongClickHelper.markSingleItemRead(c.getString(0), c.getString(1));
            mHasMarkedRead = true;
        }
        c.close();
    }

    @Override
    public void onGoToActivityButtonClicked() {
        // EndLazyFragment opens the main screen and closes this one itself.
    }

    /**
     * Reads the widget's selection (or the unread articles) again and starts over at the first
     * page; what was read here is no longer in it.
     */
    @Override
    public void onReloadButtonClicked() {
        Cursor cursor = getIntent().getBooleanExtra("FromWidget", false)
                ? new WidgetHelper(this).restoreCursor(this,
                getIntent().getIntExtra("AppWidgetId", 0))
                : queryUnread();
        mItemIds = readIds(cursor);
        cursor.close();
        mAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(0, false);
        markRead(0);
    }

    // There is no sliding panel here: the handle calls only keep track of visibility, and the
    // system UI calls hide and show the action bar.

    @Override
    public BaseActivity hidePanelHandle() {
        mPanelVisible = false;
        return this;
    }

    @Override
    public BaseActivity showPanelHandle() {
        mPanelVisible = true;
        return this;
    }

    @Override
    public BaseActivity hideSystemUI() {
        getActionBar().hide();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        return this;
    }

    @Override
    public BaseActivity showSystemUI() {
        getActionBar().show();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        return this;
    }

    @Override
    public void onSyncFinished() {
        // Nothing syncs from here.
    }

    @Override
    public boolean isPanelVisible() {
        return mPanelVisible;
    }
}
