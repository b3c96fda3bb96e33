package com.dravonex.deerreader.settings;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.HashMap;

/**
 * Parent of the settings screens. A bound preference shows its current value as its summary, and
 * the summary follows the preference file rather than the preference's change listener, which the
 * screens keep for copying values into "Settings".
 * <p>
 * The preferences themselves stay in the PreferenceManager's default file. The screens copy
 * several checkboxes into "Settings" as "true"/"false" strings under the same names (for example
 * "MarkNow" and "PreloadImage"), and a checkbox bound to "Settings" would overwrite those strings
 * with booleans.
 */
public class BaseSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys of the bound preferences, each with the value shown while nothing is stored.
     */
    private HashMap<String, String> mDefaultValues = new HashMap<String, String>();

    /**
     * Shows the stored value, or defaultValue when there is none, as the summary. A ListPreference
     * shows the entry of that value, for example "50 MB" for "50".
     */
    public void bindPreferenceSummaryToValue(Preference preference, String defaultValue) {
        mDefaultValues.put(preference.getKey(), defaultValue);
        updateSummary(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * A preference stores its new value only after its change listener has accepted it, so the
     * summary is refreshed here, once the value is in the file.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key != null && mDefaultValues.containsKey(key)) {
            Preference preference = findPreference(key);
            if (preference != null) {
                updateSummary(preference);
            }
        }
    }

    private void updateSummary(Preference preference) {
        Object stored = getPreferenceManager().getSharedPreferences().getAll()
                .get(preference.getKey());
        String value = stored == null ? mDefaultValues.get(preference.getKey()) :
                String.valueOf(stored);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(value);
            // A value missing from the list is shown as it is.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : value);
        } else {
            preference.setSummary(value);
        }
    }
}
