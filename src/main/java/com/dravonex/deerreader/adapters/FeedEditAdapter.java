package com.dravonex.deerreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The folder names offered by CategoryEditDialogFragment, one single-choice row each. Row
 * positions index the same array the dialog reads the chosen folder from.
 */
public class FeedEditAdapter extends BaseAdapter {

    private String[] mSource;
    private LayoutInflater mInflater;

    public FeedEditAdapter(String[] source, Context context) {
        mSource = source;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A dialog shown without "Source" lists no folders.
        return mSource == null ? 0 : mSource.length;
    }

    @Override
    public Object getItem(int position) {
        return mSource[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // A CheckedTextView, so the list's single choice shows as a check mark.
            v = mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        ((TextView) v).setText(mSource[position]);
        return v;
    }
}
