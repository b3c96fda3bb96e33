/*
 * Binds each cursor row to a row view, showing column 2 as plain text and column 12 beside it, and
 * fades a row to half opacity when its position is in the read set or the whole list is flagged
 * read. Neither the set nor the flag redraws rows by itself; a change shows when rows are next
 * bound.
 */
package com.dravonex.deerreader.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.text.FullHtml;

import java.util.HashSet;

/**
 * The article titles of the loaded list in the right drawer. Articles read while the drawer's
 * pager was open, or all of them once marked as read, are dimmed.
 */
public class SnippetCursorAdapter extends CursorAdapter {
    /**
     * Cursor positions, so they stay right only while the cursor keeps its row order.
     */
    private HashSet<Integer> mReadIndexes = new HashSet<>();
    /**
     * Nothing clears it once set.
     */
    private boolean mMarkedAsRead;

    public SnippetCursorAdapter(Context context, Cursor c, int readIndex) {
        super(context, c, false);
        mReadIndexes.add(readIndex);
    }

    public void addReadIndex(int index) {
        mReadIndexes.add(index);
    }

    public void setMarkedAsRead() {
        mMarkedAsRead = true;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.snippet_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // With read set {3}, position 3 gets 0.5 and position 4 gets 1 unless the flag is set.
        view.setAlpha(mMarkedAsRead || mReadIndexes.contains(cursor.getPosition()) ? 0.5f : 1f);
        ((TextView) view.findViewById(R.id.item_title)).setText(
                FullHtml.fromHtml(cursor.getString(2)).toString());
        ((TextView) view.findViewById(R.id.item_count)).setText(cursor.getString(12));
    }
}
