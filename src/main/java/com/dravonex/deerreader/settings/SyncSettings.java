/*
 * Sync and image-preload settings screen that mirrors each changed preference into the private
 * "Settings" store, often under a different key, and keeps the auto-sync alarm in step. onCreate
 * loads the layout, registers this fragment as change listener on eight preferences and binds the
 * image cache size summary. onPreferenceChange dispatches on the preference key, and checkbox
 * values are stored as "true" or "false" strings. Turning auto-sync on or changing its frequency
 * builds the alarm through AlarmBuilder, and turning auto-sync off stops it.
 */
package com.dravonex.deerreader.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.utils.AlarmBuilder;
import com.dravonex.deerreader.utils.DebugUtils;

public class SyncSettings extends BaseSettingsFragment implements
        Preference.OnPreferenceChangeListener {
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        addPreferencesFromResource(R.xml.sync_settings);

        ListPreference autosyncfreqPref = (ListPreference) findPreference("AutoSyncFreq");
        autosyncfreqPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference autosyncPref = (CheckBoxPreference) findPreference("AutoSync");
        autosyncPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference markNowPref = (CheckBoxPreference) findPreference("MarkNow");
        markNowPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference syncOnStartPref = (CheckBoxPreference) findPreference("SyncOnStart");
        syncOnStartPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference wifiAutoSyncPref = (CheckBoxPreference) findPreference("WifiAutoSync");
        wifiAutoSyncPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference preloadPref = (CheckBoxPreference) findPreference("PreloadImage");
        preloadPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference preloadWifiPref = (CheckBoxPreference)findPreference("PreloadOnWifi");
        preloadWifiPref.setOnPreferenceChangeListener(this);

        ListPreference imageCachePref = (ListPreference) findPreference("ImageCacheSize");
        imageCachePref.setOnPreferenceChangeListener(this);

        // The first entry of pref_image_cache_values is passed as the fallback when binding the
        // summary.
        bindPreferenceSummaryToValue(imageCachePref, getResources().getStringArray(R.array.pref_image_cache_values)[0]);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newVal) {
        String key = pref.getKey();
        SharedPreferences.Editor editor = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE).edit();

        if (key.equals("AutoSync")) {
            DebugUtils.d("Settings", "autoKey changed: " + newVal);
            editor.putString("Auto", String.valueOf(newVal));
            // commit writes synchronously, so "Auto" is saved before the alarm is built or stopped
            // below.
            editor.commit();

            // The checkbox passes a Boolean, so String.valueOf yields exactly "true" or "false".
            if (String.valueOf(newVal).equals("true")) {
                AlarmBuilder.buildAlarm(context, false);
            } else {
                AlarmBuilder.stopAlarm(context);
            }

        } else if (key.equals("AutoSyncFreq")) {
            editor.putString("Freq", String.valueOf(newVal));
            editor.apply();
            // The alarm is stopped and then built again, after the new "Freq" is in the editor's
            // store.
            AlarmBuilder.stopAlarm(context);
            AlarmBuilder.buildAlarm(context, false);
        } else if (key.equals("PreloadImage")) {
            editor.putString("PreloadImage", newVal.toString());
            editor.apply();
            if (newVal.toString().equals("true")) {
                // Turning preloading on removes "LatestImageFetch"; turning it off leaves that
                // entry as it is.
                editor.remove("LatestImageFetch").apply();
            }
        } else if (key.equals("PreloadOnWifi")) {
            editor.putString(key, newVal.toString()).apply();
        } else if (key.equals("ImageCacheSize")) {
            editor.putString(key, newVal.toString()).apply();
            // The summary is bound again after the new size is written.
            bindPreferenceSummaryToValue(pref, getResources().getStringArray(R.array.pref_image_cache_values)[0]);
        } else if (key.equals("MarkNow")) {
            editor.putString("MarkNow", String.valueOf(newVal));
            editor.apply();
        } else if (key.equals("SyncOnStart")) {
            // The preference key "SyncOnStart" is stored as "StartSync", so readers must use the
            // stored name.
            editor.putString("StartSync", String.valueOf(newVal));
            editor.apply();
        } else if (key.equals("WifiAutoSync")) {
            editor.putString("WifiAutoSync", String.valueOf(newVal));
            editor.apply();
        }

        // Returning true lets each preference keep its new value too, whichever branch ran.
        return true;
    }
}
