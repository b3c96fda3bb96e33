/*
 * Settings screen for the Muzei artwork source. The user chooses between a category and a single
 * feed, an update interval and a Wi-Fi-only option. These are stored in the "Settings" preferences
 * that AmberMuzeiExtension reads. Spinners are filled from the SUBLIST table and restored from
 * saved values. Selections only update fields; savePreferences writes them when the screen stops
 * or Up is pressed, and then a next-artwork command is sent to the extension.
 */
package com.dravonex.deerreader.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.services.AmberMuzeiExtension;
import com.google.android.apps.muzei.api.MuzeiArtSource;

public class MuzeiSettings extends FragmentActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Interval hours, indexed by spinner position. The muzei_intervals string array must list its
     * labels in the same order and with the same count, since position 2 stores 6.
     */
    private static final int[] INTERVALS = {1, 2, 6, 12, 24};

    private Spinner mCategorySpinner, mFeedSpinner;

    private CheckBox mWifiCheckBox;

    private RadioButton mCategoryRadio, mFeedRadio;

    /**
     * Filled only by onItemSelected. Until a spinner reports a selection the strings stay null and
     * the interval stays 0, and savePreferences writes them as they are.
     */
    private String selectedCategory, selectedFeed;

    private int selectedInterval;

    private boolean isCategorySelected;

    private SharedPreferences mSharedPreferences;

    private SQLiteHelper mSQLiteHelper;

    /**
     * The default source is category; onCreate replaces it with the saved choice.
     */
    public MuzeiSettings() {
        isCategorySelected = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.muzei_settings);
        mSQLiteHelper = SQLiteHelper.getInstance(this);
        mSharedPreferences = getSharedPreferences("Settings", Activity.MODE_PRIVATE);
        // Read before initLayouts, which uses it to set the radios and to pick which saved value
        // to restore.
        isCategorySelected = mSharedPreferences.getBoolean("IsCategory", true);
        initActionBar();
        initLayouts();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_muzei_activity);
        actionBar.setTitle(R.string.muzei_title_text);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void initLayouts() {
        mCategorySpinner = (Spinner) findViewById(R.id.muzei_category_spinner);
        mFeedSpinner = (Spinner) findViewById(R.id.muzei_feed_spinner);
        Spinner intervalSpinner = (Spinner) findViewById(R.id.muzei_interval_spinner);
        mWifiCheckBox = (CheckBox) findViewById(R.id.muzei_wifi_checkbox);

        // Both spinners use the same adapter class, which shows column 1: the category name or the
        // feed title.
        SpinnerCursorAdapter categorySpinnerAdapter = new SpinnerCursorAdapter(this, buildCursor(
                true));
        mCategorySpinner.setAdapter(categorySpinnerAdapter);
        SpinnerCursorAdapter feedCursorAdapter = new SpinnerCursorAdapter(this,
                buildCursor(false));
        mFeedSpinner.setAdapter(feedCursorAdapter);

        SpinnerArrayAdapter intervalAdapter = new SpinnerArrayAdapter(this);
        intervalSpinner.setAdapter(intervalAdapter);

        mCategorySpinner.setOnItemSelectedListener(this);
        mFeedSpinner.setOnItemSelectedListener(this);
        intervalSpinner.setOnItemSelectedListener(this);

        mCategoryRadio = (RadioButton) findViewById(R.id.muzei_category_radio);
        mFeedRadio = (RadioButton) findViewById(R.id.muzei_feed_radio);
        toggleSources();
        mCategoryRadio.setOnClickListener(this);
        mFeedRadio.setOnClickListener(this);

        // Only the spinner of the active source gets its saved selection restored; the other keeps
        // its initial selection.
        if (isCategorySelected) {
            String category = mSharedPreferences.getString("SelectedCategory", getString(R.string
                    .muzei_settings_default_cate));
            // Walks the category cursor from before its first row and matches on the category
            // name; when nothing matches, the selection is left as it is.
            Cursor c = ((CursorAdapter) mCategorySpinner.getAdapter()).getCursor();
            while (c.moveToNext()) {
                if (c.getString(1).equals(category)) {
                    mCategorySpinner.setSelection(c.getPosition());
                    break;
                }
            }
        } else {
            // Feeds are matched on column 2, feedname, the value the extension filters on; the
            // title in column 1 is only displayed.
            String feed = mSharedPreferences.getString("SelectedFeed", getString(R.string
                    .muzei_settings_default_cate));
            Cursor c = ((CursorAdapter) mFeedSpinner.getAdapter()).getCursor();
            while (c.moveToNext()) {
                if (c.getString(2).equals(feed)) {
                    mFeedSpinner.setSelection(c.getPosition());
                    break;
                }
            }
        }

        // For example, a saved 12 matches index 3; a value not in INTERVALS leaves the spinner's
        // selection unchanged.
        int savedInterval = mSharedPreferences.getInt("SelectedInterval", 1);
        for (int i = 0; i < INTERVALS.length; i++) {
            if (INTERVALS[i] == savedInterval) {
                intervalSpinner.setSelection(i);
                break;
            }
        }

        boolean isOnWifiOnly = mSharedPreferences.getBoolean("OnWifiOnly", true);
        mWifiCheckBox.setChecked(isOnWifiOnly);
    }

    private void toggleSources() {
        mCategoryRadio.setChecked(isCategorySelected);
        mFeedRadio.setChecked(!isCategorySelected);
        mCategorySpinner.setEnabled(isCategorySelected);
        mFeedSpinner.setEnabled(!isCategorySelected);
    }

    /**
     * Category rows come from SUBLIST grouped by cate, so each name appears once. They are copied
     * into a MatrixCursor after a first row holding the default-category label with _id 0. Copied
     * rows get _id = query position + 1, so sorted categories "a" and "b" get 1 and 2. The _id
     * column is there because CursorAdapter requires it. The query cursor is closed after copying,
     * while the feed cursor is returned directly and stays open.
     */
    private Cursor buildCursor(boolean forCategory) {
        Cursor c;
        if (forCategory) {
            Cursor categoryCursor = mSQLiteHelper.getReadableDatabase().query("SUBLIST", new
                            String[]{
                            "_id",
                            "cate"
                    }, null, null,
                    "cate", null, "cate ASC");
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                    "_id",
                    "cate"
            });
            c = matrixCursor;
            matrixCursor.newRow().add(0).add(getString(R.string.muzei_settings_default_cate));
            while (categoryCursor.moveToNext()) {
                matrixCursor.newRow().add(categoryCursor.getPosition() + 1).add(categoryCursor
                        .getString(1));
            }
            categoryCursor.close();
        } else {
            c = mSQLiteHelper.getReadableDatabase().query("SUBLIST",
                    new String[]{
                            "_id",
                            "feedtitle",
                            "feedname"
                    },
                    null,
                    null, null, null,
                    "feedtitle ASC");
        }

        return c;
    }

    /**
     * Writes all five values in one editor and applies them asynchronously, under the keys that
     * AmberMuzeiExtension and onCreate read.
     */
    private void savePreferences() {
        getSharedPreferences("Settings", Activity.MODE_PRIVATE).edit().putBoolean("IsCategory",
                isCategorySelected)
                .putString("SelectedCategory",
                        selectedCategory).putString("SelectedFeed",
                selectedFeed).putInt("SelectedInterval",
                selectedInterval).putBoolean("OnWifiOnly",
                mWifiCheckBox.isChecked())
                .apply();
    }

    /**
     * Sends the extension the HANDLE_COMMAND action with the next-artwork command id that it
     * registers in onCreate.
     */
    private void invokeMuzeiArtWork() {
        Intent updateIntent = new Intent(this, AmberMuzeiExtension.class);
        updateIntent.setAction("com.google.android.apps.muzei" +
                ".api.action" + ".HANDLE_COMMAND");
        updateIntent.putExtra("com.google.android.apps.muzei.api.extra.COMMAND_ID",
                MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK);
        startService(updateIntent);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.muzei_category_spinner:
                // Stores the name from column 1. For the first row this is the default label,
                // which the extension treats as any unread item.
                selectedCategory = ((Cursor) mCategorySpinner.getItemAtPosition(position)).getString
                        (1);
                break;
            case R.id.muzei_feed_spinner:
                selectedFeed = ((Cursor) mFeedSpinner.getItemAtPosition(position)).getString(2);
                break;
            case R.id.muzei_interval_spinner:
                // Maps the spinner position to hours through INTERVALS.
                selectedInterval = INTERVALS[position];
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.muzei_category_radio:
                // Flipped only when the other source was active, so clicking the already checked
                // radio changes nothing.
                if (!isCategorySelected) {
                    isCategorySelected = !isCategorySelected;
                    toggleSources();
                }
                break;
            case R.id.muzei_feed_radio:
                if (isCategorySelected) {
                    isCategorySelected = !isCategorySelected;
                    toggleSources();
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving comes before the command, so the preferences are written by the time the
        // extension handles it.
        savePreferences();
        invokeMuzeiArtWork();
    }

    @Override
    protected void onDestroy() {
        // The feed spinner's adapter holds a database cursor for as long as the screen lives.
        ((CursorAdapter) mFeedSpinner.getAdapter()).getCursor().close();
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up saves and notifies in the same way as onStop, then closes the screen.
                savePreferences();
                invokeMuzeiArtWork();
                finish();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Supplies the interval labels from muzei_intervals; each item's id is its position.
     */
    private class SpinnerArrayAdapter extends BaseAdapter {

        private String[] intervals;

        private LayoutInflater mLayoutInflater;

        public SpinnerArrayAdapter(Context context) {
            super();
            intervals = context.getResources().getStringArray(R.array.muzei_intervals);
            mLayoutInflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            return intervals.length;
        }

        @Override
        public Object getItem(int position) {
            return intervals[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = mLayoutInflater.inflate(R.layout.muzei_spinner_item_layout, parent, false);
            TextView tv = (TextView) v.findViewById(R.id.spinner_text);
            tv.setText(intervals[position]);
            return v;
        }
    }

    private class SpinnerCursorAdapter extends CursorAdapter {

        private LayoutInflater mLayoutInflater;

        public SpinnerCursorAdapter(Context context, Cursor c) {
            // Passing false turns off automatic requery, so the cursor is read as given.
            super(context, c, false);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mLayoutInflater.inflate(R.layout.muzei_spinner_item_layout, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = (TextView) view.findViewById(R.id.spinner_text);
            // Column 1 is the category name for the category cursor and feedtitle for the feed
            // cursor.
            tv.setText(cursor.getString(1));
        }
    }
}
