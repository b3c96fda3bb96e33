/*
 * Settings screen for notifications and two cleanup actions. onCreate loads the preference layout,
 * registers this fragment as change listener for the notification checkbox and as click listener
 * for the two cleanup entries. A notification toggle is copied as the string "true" or "false"
 * under "Notification" in the private "Settings" store. Clearing the image cache starts a
 * background task at once. Clearing stored items first asks for confirmation in a dialog. Each
 * task reports its result in a toast.
 */
package com.dravonex.deerreader.settings;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.dialogs.GenericDialogFragment;

public class OtherSettings extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    private Context context;
    private String notificationKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because the change handler and both inner tasks use it after onCreate
        // returns.
        context = getActivity();
        addPreferencesFromResource(R.xml.other_settings);
        notificationKey = "NotificationKey";

        CheckBoxPreference notificationPref = (CheckBoxPreference) findPreference(notificationKey);
        notificationPref.setOnPreferenceChangeListener(this);

        Preference clearCachePref = findPreference("ClearImageCache");
        clearCachePref.setOnPreferenceClickListener(this);

        Preference clearDatabasePref = findPreference("ClearDatabase");
        clearDatabasePref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newVal) {
        String key = pref.getKey();
        // Each change opens a fresh editor on the shared "Settings" file rather than the
        // fragment's default preference store.
        SharedPreferences.Editor editor = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE).edit();

        if (key.equals(notificationKey)) {
            editor.putString("Notification", String.valueOf(newVal));
            editor.apply();
        }

        // Returning true lets the checkbox keep and persist its new state as well.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("ClearImageCache")) {
            ClearDiskCacheTask clearDiskCacheTask = new ClearDiskCacheTask();
            clearDiskCacheTask.execute();
        } else {
            GenericDialogFragment genericDia = GenericDialogFragment
                    .createGenericDialogFragment(getString(R.string.dialog_clear_database),
                            getString(R.string.dialog_clear_database_desc),
                            new GenericDialogFragment.OnDialogButtonClickListener() {
                                @Override
                                public void onPositiveButtonClick(DialogFragment dialog) {
                                    ClearDatabaseTask clearDatabaseTask = new ClearDatabaseTask();
                                    clearDatabaseTask.execute();
                                }

                                @Override
                                public void onNegativeButtonClick(DialogFragment dialog) {

                                }
                            });
            genericDia.show(getFragmentManager(), "ClearDatabaseDialogFragment");
        }
        return true;
    }

    /**
     * Clears the image loader's disk cache off the UI thread, then shows the toast from
     * onPostExecute, which runs back on the UI thread.
     */
    private class ClearDiskCacheTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            ImageLoader.getInstance().clearDiskCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Toast.makeText(context, R.string.image_cache_cleared_msg, Toast.LENGTH_SHORT).show();
        }
    }

    private class ClearDatabaseTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
            // Deletes every ITEMS row whose read column is not equal to the string "false". delete
            // returns the number of rows removed, which becomes the task result passed to
            // onPostExecute.
            return db.delete("ITEMS", "read<>?", new String[]{
                    String.valueOf(false)
            });
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            // The count is shown before the message text, so 12 deleted rows give "12 " followed
            // by the items-cleared string.
            Toast.makeText(context, count + " " + context.getString(R.string.items_cleared_msg),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
