/*
 * Builds one checkbox per subscribed feed and keeps the set of feeds chosen for the widget as one
 * string in the private "Settings" store. onCreate reads feed titles and feed names from the
 * SUBLIST table and pairs them by position: the title at index i labels a checkbox whose key is
 * the name at index i. Each toggle edits the "WidgetFeeds" string, in which every name ends in
 * "&&&". It then broadcasts "refreshWidget" with "changeFeeds" set. With nothing stored yet, the
 * string starts as all feed names, matching the checkboxes' default of checked.
 */
package com.dravonex.deerreader.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.utils.DebugUtils;

public class WidgetFeedPrefFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    private  PreferenceCategory widgetCat;
    private String[] feedList;
    private String[] feedListEntry;
    private AmberApplication mApplication;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // The application object is stored but not read elsewhere in this class.
        mApplication = (AmberApplication)getActivity().getApplication();
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.widget_feeds_pref);

        widgetCat = (PreferenceCategory)findPreference("WidgetFeedCat");

        // Titles become checkbox labels and names become keys, so both arrays must hold the same
        // row order and length.
        feedList = constructEntry();
        feedListEntry = constructEntryValue();

        for (int i=0; i<feedList.length; i++) {
           CheckBoxPreference check = new CheckBoxPreference(getActivity());
            check.setTitle(feedList[i]);
            check.setKey(feedListEntry[i]);
            // Checked by default, in line with constructDefault listing every feed when no
            // selection is stored.
            check.setDefaultValue(true);

            widgetCat.addPreference(check);
            // The listener is attached after the checkbox joins the category, so no change event
            // is raised while the list is being built.
            check.setOnPreferenceChangeListener(this);
        }

    }

    private String[] constructEntryValue() {
        SQLiteDatabase db =
                SQLiteHelper.getInstance(getActivity()).getReadableDatabase();

        String[] columns = new String[]{
                "feedname"
        };

        Cursor cursor = db.query("SUBLIST", columns, null, null, null, null, null);

        // The array is sized by row count, so an empty SUBLIST gives an empty array and no
        // checkboxes.
        String[] feedList = new String[cursor.getCount()];

        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            feedList[i] = cursor.getString(cursor.getColumnIndex("feedname"));
        }
        cursor.close();


        return feedList;
    }

    private String[] constructEntry() {
        SQLiteDatabase db =
                SQLiteHelper.getInstance(getActivity()).getReadableDatabase();
        String[] columns = new String[]{
          "feedtitle"
        };

        Cursor cursor = db.query("SUBLIST", columns, null, null, null, null, null);

        String feedList[] = new String[cursor.getCount()];

        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            feedList[i] = cursor.getString(cursor.getColumnIndex("feedtitle"));
        }
        cursor.close();


        return feedList;
    }

    /**
     * Joins every feed name with a trailing "&&&", so names "a" and "b" give "a&&&b&&&", and an
     * empty table gives "".
     */
    private String constructDefault() {
        SQLiteDatabase db =
                SQLiteHelper.getInstance(getActivity()).getReadableDatabase();
        String[] columns = new String[]{
          "feedname"
        };

        Cursor cursor = db.query("SUBLIST", columns, null, null, null, null, null);

        String feedList = "";
        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            feedList += cursor.getString(cursor.getColumnIndex("feedname")) + "&&&";
        }
        cursor.close();

        return  feedList;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newVal) {
        SharedPreferences settings =
                getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The default is computed on each change but is only used when "WidgetFeeds" has not been
        // stored yet.
        String feeds = settings.getString("WidgetFeeds", constructDefault());

        String key = pref.getKey();

        DebugUtils.i("WidgetFeed", "key: " + key);

        // The checkbox passes a Boolean, so its text is "true" when checked.
        if (String.valueOf(newVal).equals("true")) {
            DebugUtils.v("WidgetFeed", "true");
            // Appends "name&&&" unless the name is already one of the stored names.
            if (!("&&&" + feeds).contains("&&&" + key + "&&&")) {
                // Starting from "a&&&", checking "b" gives "a&&&b&&&", while checking "a" again
                // leaves it unchanged.
                feeds += (key + "&&&");
            }
        } else {
            DebugUtils.v("WidgetFeed", "false");
            // A plain substring test comes first; the exact name match is done by the replace
            // below.
            if (feeds.contains(key)) {
                // Removes the stored name "name&&&", not the tail of another name. For example,
                // unchecking "a" turns "a&&&ba&&&" into "ba&&&".
                feeds = ("&&&" + feeds).replace("&&&" + key + "&&&", "&&&").substring(3);
            }
        }

        DebugUtils.d("WidgetFeed", feeds);

        editor.putString("WidgetFeeds", feeds);
        editor.apply();

        // Sent after the new string is stored so the widget can rebuild from the updated list.
        Intent intentToWidget = new Intent("refreshWidget");
        intentToWidget.putExtra("changeFeeds", true);
        getActivity().sendBroadcast(intentToWidget);

        return true;
    }

}
