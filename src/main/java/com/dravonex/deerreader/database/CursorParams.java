package com.dravonex.deerreader.database;

/**
 * The query behind a loaded item cursor, kept so that the cursor can be rebuilt. CursorHelper
 * stores it as JSON with Gson.
 */
public class CursorParams {
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    // The table queried: ITEMS, or STAR for the saved articles.
    private String table = "ITEMS";

    public String[] getProjection() {
        return projection;
    }

    public void setProjection(String[] projection) {
        this.projection = projection;
    }

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public void setSelectionArgs(String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
