/*
 * Shows a titleless dialog that holds a single ListView it builds itself, themed dark or light
 * from the application status, and closes on any item click. The list only exists once
 * onCreateView has run, so setAdapter must come after that, as from a subclass's onViewCreated.
 */
package com.dravonex.deerreader.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravonex.deerreader.AmberApplication;

/**
 * A dialog holding one list. Subclasses set its adapter in onViewCreated and handle clicks in
 * onItemClick, calling super there to close the dialog.
 */
public class GenericListDialogFragment extends DialogFragment implements
        AdapterView.OnItemClickListener {

    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run here in onCreate, before the dialog is created, for the no-title style
        // and the Holo theme matching isDark to apply.
        setStyle(STYLE_NO_TITLE, getApplication().getStatus().isDark
                ? android.R.style.Theme_Holo_Dialog : android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    /**
     * mListView is still null before onCreateView, so an earlier call throws NullPointerException.
     */
    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
    }

    public AmberApplication getApplication() {
        return (AmberApplication) getActivity().getApplication();
    }
}
