/*
 * Settings screen for the dashboard content: it loads the preference layout from XML and listens
 * for changes to the snippet-lines and output-type preferences. Each accepted change is copied
 * into the "Settings" preferences under a different key, then a refresh broadcast is sent.
 */
package com.dravonex.deerreader.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.dravonex.deerreader.R;

public class DashSettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    Context context;

    SharedPreferences Settings;

    /**
     * Key used in the preference XML; the value is stored under "DashLines" in the "Settings"
     * preferences.
     */
    String DashMaxSnippetKey = "DashMaxSnippetKey";

    /**
     * Key used in the preference XML; the value is stored under "DashContentType" in the
     * "Settings" preferences.
     */
    String OutputTypeKey = "OutputTypeKey";

    ListPreference outputPref;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = DashSettingsActivity.this;
        Settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.dashsettings);

        outputPref = (ListPreference) findPreference(OutputTypeKey);
        outputPref.setOnPreferenceChangeListener(this);
        findPreference(DashMaxSnippetKey).setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        SharedPreferences.Editor editor = Settings.edit();
        // The value must parse as an int, e.g. "abc" is rejected with a toast, while "12" and even
        // "-3" are accepted. Returning false keeps the old value.
        if (key.equals(DashMaxSnippetKey)) {
            try {
                Integer.parseInt(newValue.toString());
            } catch (Exception e) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.invalid_value),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            // The value is kept as a string, not an int, since it is written with putString.
            editor.putString("DashLines", newValue.toString());
            editor.apply();
            Toast.makeText(
                    context,
                    context.getResources()
                            .getString(R.string.sync_setting_effect),
                    Toast.LENGTH_SHORT).show();
        } else if (key.equals(OutputTypeKey)) {
            editor.putString("DashContentType", newValue.toString());
            editor.apply();
        }
        // Sent for every accepted change to either preference.
        context.sendBroadcast(new Intent("com.dravonex.deerreader.refreshdashcursor"));
        // Returning true lets the preference framework save newValue under its own key too.
        return true;
    }
}
