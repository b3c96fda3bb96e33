package com.dravonex.deerreader.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The article grid. It shows one column, so it is a plain ListView: the adapter's several view
 * types, the empty view, the scroll listener and the selection all come from AbsListView.
 */
public class StaggeredGridView extends ListView {

    public StaggeredGridView(Context context) {
        super(context);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
