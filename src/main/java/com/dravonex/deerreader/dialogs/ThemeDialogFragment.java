/*
 * Lists the themes from theme_list. A tap stores "dark", "black" or "light" under "Theme" in the
 * "Settings" preferences. It then refreshes the status background colour and recreates the host
 * activity.
 */
package com.dravonex.deerreader.dialogs;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.dravonex.deerreader.R;

public class ThemeDialogFragment extends GenericListDialogFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String[] themes = getResources().getStringArray(R.array.theme_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.dialog_list_item, themes);
        setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences preferences = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Positions follow the order of the theme_list array. A position outside 0 to 2 writes
        // nothing, but the colour refresh and the recreate still run.
        switch (position) {
            case 0:
                preferences.edit().putString("Theme", "dark").apply();
                break;
            case 1:
                preferences.edit().putString("Theme", "black").apply();
                break;
            case 2:
                preferences.edit().putString("Theme", "light").apply();
                break;
        }
        // Runs after the preference edit. apply() updates the in-memory preferences at once, so
        // later reads in the same process see the new value.
        getApplication().getStatus().initBackgroundColor();
        getActivity().recreate();
        super.onItemClick(parent, view, position, id);
    }

    /**
     * Shows a new instance under the tag "ThemeDialog".
     */
    public static void popDialog(FragmentManager manager) {
        ThemeDialogFragment dialogFragment = new ThemeDialogFragment();
        dialogFragment.show(manager, "ThemeDialog");
    }
}
