/*
 * Builds the drawer list from fixed rows plus label rows read from the database, and
 * updateFragment rebuilds it in full. Rows are positional: 0 to 2 are the headers, 3 is Saved, 4
 * is All, and the labels from CursorHelper.queryCategory follow. onItemClick maps a tapped
 * position to one of the three listener methods by comparing it with HEADER_COUNT.
 */
package com.dravonex.deerreader.fragments;

import android.app.Fragment;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.CursorHelper;
import com.dravonex.deerreader.database.SQLiteHelper;

import java.util.ArrayList;

/**
 * The left drawer: the search, settings and about rows, "Saved", then "All" and every label with
 * its unread count.
 */
public class DrawerFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Rows before the labels: the three headers (reported as 1 to 3) and "Saved".
     */
    private static final int HEADER_COUNT = 4;

    private ListView mListView;
    /**
     * Shown and hidden only through showDummyView and hideDummyView, which do nothing before the
     * view is inflated.
     */
    private View mDummyView;
    private DrawerAdapter mAdapter;
    private OnFeedListItemClickedListener onFeedListItemClickedListener;

    public interface OnFeedListItemClickedListener {
        void onFeedListItemClicked(String feedId);

        /**
         * @param which 1 search, 2 settings, 3 about
         */
        void onFeedListHeaderClicked(int which);

        void onFeedListSavedClicked();
    }

    public void setOnFeedListItemClickedListener(OnFeedListItemClickedListener listener) {
        onFeedListItemClickedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_drawer, container, false);
        mDummyView = root.findViewById(R.id.dummyView);
        mListView = (ListView) root.findViewById(R.id.drawer_list);
        mAdapter = new DrawerAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        updateFragment();
        return root;
    }

    /**
     * Reloads the labels and their unread counts.
     */
    public void updateFragment() {
        // onCreateView calls this right after creating the adapter; a call before that returns
        // without loading.
        if (mAdapter == null) {
            return;
        }
        // The list is emptied first so that a reload does not duplicate rows; the add order below
        // fixes the positions onItemClick relies on.
        mAdapter.clear();
        mAdapter.add(new String[]{getString(R.string.drawer_search), ""});
        mAdapter.add(new String[]{getString(R.string.drawer_settings), ""});
        mAdapter.add(new String[]{getString(R.string.drawer_about), ""});
        mAdapter.add(new String[]{getString(R.string.ui_saved), ""});
        // Counts ITEMS rows whose read flag is exactly "false"; rows set to "sync" are not
        // counted.
        long all = DatabaseUtils.queryNumEntries(SQLiteHelper.getInstance(getActivity())
                .getReadableDatabase(), "ITEMS", "read=?", new String[]{"false"});
        // The literal "All" is the name the listener receives for this row; the adapter shows the
        // ui_all string in its place.
        mAdapter.add(new String[]{"All", String.valueOf(all)});
        Cursor c = new CursorHelper(getActivity()).queryCategory();
        while (c.moveToNext()) {
            // Each category row supplies the label name in column 0 and its count in column 1.
            mAdapter.add(new String[]{c.getString(0), c.getString(1)});
        }
        c.close();
    }

    public void clearListSelection() {
        if (mListView != null) {
            // The choices are cleared, then a layout is requested so that the highlighted row
            // redraws unchecked.
            mListView.clearChoices();
            mListView.requestLayout();
        }
    }

    public void showDummyView() {
        if (mDummyView != null) {
            mDummyView.setVisibility(View.VISIBLE);
        }
    }

    public void hideDummyView() {
        if (mDummyView != null) {
            mDummyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onFeedListItemClickedListener == null) {
            return;
        }
        // Position 0 reports header 1 (search) and 2 reports 3 (about); the row is unchecked so
        // that headers never stay highlighted. Position 3 is Saved, and 4 and beyond pass the
        // row's name, e.g. "All" at 4.
        if (position < HEADER_COUNT - 1) {
            mListView.setItemChecked(position, false);
            onFeedListItemClickedListener.onFeedListHeaderClicked(position + 1);
        } else if (position == HEADER_COUNT - 1) {
            onFeedListItemClickedListener.onFeedListSavedClicked();
        } else {
            onFeedListItemClickedListener.onFeedListItemClicked(mAdapter.getItem(position)[0]);
        }
    }

    /**
     * Rows are {name, count}; "All" shows as the ui_all string.
     */
    private class DrawerAdapter extends ArrayAdapter<String[]> {
        DrawerAdapter() {
            super(getActivity(), R.layout.drawer_list_item, new ArrayList<String[]>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused; otherwise a row is inflated, and both text views
            // are set on every call.
            View view = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.drawer_list_item, parent, false);
            String[] row = getItem(position);
            ((TextView) view.findViewById(R.id.item_title)).setText(
                    row[0].equals("All") ? getString(R.string.ui_all) : row[0]);
            ((TextView) view.findViewById(R.id.item_count)).setText(row[1]);
            return view;
        }
    }
}
