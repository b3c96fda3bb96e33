package com.dravonex.deerreader.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.utils.DebugUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user pick what a home-screen widget shows: the header row picks "All", a group row
 * picks a category, a child row picks one feed. The choice is stored under the widget id and the
 * widget is redrawn.
 */
public class WidgetFeedSettingsActivity extends Activity implements
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {
    private ExpandableListView mExpandableList;

    private HashMap<Integer, WidgetSelectionParams> params = new HashMap<Integer, WidgetSelectionParams>();
    private int mAppWidgetId;

    private AmberApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mApplication = (AmberApplication) getApplication();

        // The theme must be set before super.onCreate and setContentView, or the views inflate
        // with the default theme.
        if (mApplication.getStatus().isDark) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }

        super.onCreate(savedInstanceState);

        // Set result RESULT_CANCELED. This will cause the widget host to
        // cancel out of the widget placement if they press the back button
        setResult(RESULT_CANCELED);

        // Set title of this activity
        getActionBar().setTitle(getString(R.string.pick_feed_category));

        // Set the view layout
        setContentView(R.layout.widget_feed_selection_page);

        mExpandableList = (ExpandableListView) findViewById(R.id.widget_feed_expanlist);

        populateExpandableList();

        mExpandableList.setOnGroupClickListener(this);
        mExpandableList.setOnChildClickListener(this);

        WidgetHelper widgetHelper = new WidgetHelper(this);
        // Replaces the empty map with the selections of every widget. The whole map is written
        // back on each pick, so other widgets keep theirs.
        params = widgetHelper.restoreWidgetSelectionParams(this);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // If this activity was started with an intent without an app
        // widget ID, finish.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // mAppWidgetId starts at 0, which equals INVALID_APPWIDGET_ID, so a missing extra or a
            // missing id both end up here.
            finish();
        }
    }

    private View buildHeaderView() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.list_category_item, mExpandableList, false);

        TextView titleTextView = (TextView) layout.findViewById(R.id.category_title);
        titleTextView.setText(getString(R.string.feed_all));
        titleTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.category_top_selector));
        // "All" is the value the WidgetHelper queries read as "every unread item".
        titleTextView.setTag("All");

        titleTextView.setTextSize(20.0f);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String feedName = "All";

                params.put(mAppWidgetId, new WidgetSelectionParams(feedName, null, true));
                WidgetHelper.updateWidget(WidgetFeedSettingsActivity.this, params, mAppWidgetId, getWidgetType());
                // Return config activity info to the host widget
                graceFinish();
            }
        });

        return layout;
    }

    /**
     * Builds one group per distinct "cate" value, in the order first seen, with its feeds as
     * children. categories and source always hold the same keys.
     */
    private void populateExpandableList() {
        ArrayList<Feed> feeds;

        SQLiteHelper sqLiteHelper
                = SQLiteHelper.getInstance(WidgetFeedSettingsActivity.this);

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor categoryC = db.query("SUBLIST",
                new String[]{"feedname", "feedtitle", "cate"},
                null, null, null, null, null);
        HashMap<String, ArrayList<Feed>> source = new HashMap<String, ArrayList<Feed>>();
        ArrayList<String> categories = new ArrayList<String>();
        while (categoryC.moveToNext()) {
            if (!categories.contains(categoryC.getString(2))) {
                categories.add(categoryC.getString(2));
                feeds = new ArrayList<Feed>();
                feeds.add(new WidgetFeedSettingsActivity.Feed(categoryC.getString(0), categoryC.getString(1)));
                source.put(categoryC.getString(2), feeds);
            } else
                source.get(categoryC.getString(2)).add(new WidgetFeedSettingsActivity.Feed(categoryC.getString(0), categoryC.getString(1)));
        }
        categoryC.close();

        //add an "all/main page" item at the head of the list
        mExpandableList.addHeaderView(buildHeaderView());

        // The header must be added before setAdapter, which older platform versions require for
        // ListView headers.
        ExpandableListAdapter mAdapter = new ExpandableListAdapter(source, categories);
        mExpandableList.setAdapter(mAdapter);
    }

    /**
     * The number picks the branch in WidgetHelper.updateWidget: 1 list, 2 base, 3 image.
     * Subclasses override it to choose another layout.
     */
    protected int getWidgetType() {
        return 1;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        // The child tag is the feed's "feedname" value, set in getChildView. feedTitle stays null
        // if SUBLIST has no such row.
        String feedName = v.getTag().toString();
        SQLiteDatabase db = SQLiteHelper.getInstance(WidgetFeedSettingsActivity.this).getWritableDatabase();
        Cursor c = db.query("SUBLIST", new String[]{"feedtitle"},
                "feedname=?", new String[]{feedName}, null, null,
                null);
        String feedTitle = null;
        if (c.moveToFirst())
            feedTitle = c.getString(0);
        c.close();
        params.put(mAppWidgetId,
                new WidgetSelectionParams(feedName, feedTitle, false));
        WidgetHelper.updateWidget(WidgetFeedSettingsActivity.this, params,
                mAppWidgetId, getWidgetType());
        // Return config activity info to the host widget
        graceFinish();
        DebugUtils.e("TestAmber", "Add : " + mAppWidgetId + ", "
                + params.keySet());
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        // The group tag is the category name, set in getGroupView.
        String category = v.getTag().toString();
        params.put(mAppWidgetId, new WidgetSelectionParams(category, null, true));
        WidgetHelper.updateWidget(WidgetFeedSettingsActivity.this, params,
                mAppWidgetId, getWidgetType());
        // Return config activity info to the host widget
        graceFinish();
        DebugUtils.e("TestAmber", "Add : " + mAppWidgetId + ", " + params.keySet());
        // Consumes the click, so tapping a row selects the category instead of expanding it. Only
        // the expand handle expands.
        return true;
    }

    /**
     * Returns the widget id to the host as a successful result
     * and closes this activity.
     */
    private void graceFinish() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Groups are indexed through categories, and each key maps to that category's feeds in source.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
        private LayoutInflater inflater;

        private final int padding;

        private HashMap<String, ArrayList<WidgetFeedSettingsActivity.Feed>> source;

        private ArrayList<String> categories;

        ExpandableListAdapter(HashMap<String, ArrayList<WidgetFeedSettingsActivity.Feed>> source,
                              ArrayList<String> categories) {
            this.source = source;
            this.categories = categories;

            padding = getResources().getDimensionPixelSize(R.dimen.content_padding);

            inflater = LayoutInflater.from(WidgetFeedSettingsActivity.this);
        }

        @Override
        public int getGroupCount() {
            return source.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return source.get(categories.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return source.get(categories.get(groupPosition));
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return source.get(categories.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // With 10000 per group, group 2 child 3 gives 20003. Ids stay distinct only while a
            // group has fewer than 10000 children.
            return groupPosition * 10000 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            final View layout = inflater.inflate(R.layout.list_category_item, parent, false);

            View expandHandle = layout.findViewById(R.id.category_expand_indicator);
            // The Integer position is cast back in onClick to toggle this group.
            expandHandle.setTag(groupPosition);

            TextView titleTextView = (TextView) layout
                    .findViewById(R.id.category_title);
            titleTextView.setText(categories.get(groupPosition));
            layout.setTag(categories.get(groupPosition));

            titleTextView.setTextSize(20.0f);


            expandHandle.setOnClickListener(this);

            return layout;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            final View subView = inflater.inflate(R.layout.list_category_item, parent, false);
            TextView textView = (TextView) subView
                    .findViewById(R.id.category_title);
            textView.setText(source.get(categories.get(groupPosition)).get(childPosition).feedTitle);
            subView.setTag(source.get(categories.get(groupPosition)).get(childPosition).feedAddr);

            // Add more padding to item view
            textView.setPadding(2 * padding + 48, padding, padding, padding);

            //Set font to sans-serif-light
            textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textView.setTextSize(20.0f);

            return subView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onClick(View v) {
            int groupPosition = (Integer) v.getTag();
            if (mExpandableList.isGroupExpanded(groupPosition)) {
                mExpandableList.collapseGroup(groupPosition);
            } else mExpandableList.expandGroup(groupPosition);
        }
    }

    class Feed {
        /**
         * Holds the SUBLIST "feedname" value, which the click handler reads back from the view
         * tag.
         */
        String feedAddr;
        String feedTitle;

        Feed(String feedAddr, String feedTitle) {
            this.feedAddr = feedAddr;
            this.feedTitle = feedTitle;
        }
    }
}
