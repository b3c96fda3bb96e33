/*
 * Lists the sort choices from sort_array and turns a tap into an SQL ORDER BY clause. The clause
 * is stored in the application status's sort field and saved to the "Settings" preferences under
 * "sort". Any registered listener then gets the new clause before the parent class handles the
 * click.
 */
package com.dravonex.deerreader.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.dravonex.deerreader.R;

public class SortDialogFragment extends GenericListDialogFragment {
    private OnSortChangeListener onSortChangeListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String[] sort = getResources().getStringArray(R.array.sort_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.dialog_list_item, sort);
        setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of sort_array. For example, position 0 gives "engagement
        // DESC, time DESC". Any other position leaves sort unchanged, but it is still saved and
        // reported.
        switch (position) {
            case 0:
                getApplication().getStatus().sort = "engagement DESC, time DESC";
                break;
            case 1:
                getApplication().getStatus().sort = "time DESC";
                break;
            case 2:
                getApplication().getStatus().sort = "time ASC";
                break;
        }
        // Persist the selected sort order
        getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .edit().putString("sort", getApplication().getStatus().sort).apply();

        if (onSortChangeListener != null) {
            onSortChangeListener.onSortChanged(getApplication().getStatus().sort);
        }
        super.onItemClick(parent, view, position, id);
    }

    public void setOnSortChangeListener(OnSortChangeListener onSortChangeListener) {
        this.onSortChangeListener = onSortChangeListener;
    }

    public interface OnSortChangeListener {
        public void onSortChanged(String newSort);
    }
}
