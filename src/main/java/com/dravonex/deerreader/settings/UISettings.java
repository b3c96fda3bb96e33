/*
 * User-interface settings screen that mirrors changes into the private "Settings" store and marks
 * the app as needing a restart. onCreate loads the layout, registers a click listener on the color
 * picker entry and change listeners on six preferences, and shows the stored mobilizer type as
 * that list's summary. onPreferenceChange stores the new value, as a string for some keys and as a
 * boolean for others. It then raises two flags on the application's shared status object. Clicking
 * the color entry opens a color picker told to write "AppColor".
 */
package com.dravonex.deerreader.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.fragments.ColorPickerDialogFragment;

public class UISettings extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    private Context context;
    private String colorPickerKey;
    private String actionBarKey;
    private String fullscreenKey;
    private AmberApplication mApplication;
    private ListPreference mobilizerPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The application object holds the shared status flags raised on every change below.
        mApplication = (AmberApplication) getActivity().getApplication();
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ui_settings);

        context = getActivity();
        colorPickerKey = "ColorPickerKey";
        actionBarKey = "ActionBarKey";
        fullscreenKey = "FullScreenKey";
        Preference colorPickerPref = findPreference(colorPickerKey);
        colorPickerPref.setOnPreferenceClickListener(this);

        CheckBoxPreference fullScreenPref = (CheckBoxPreference) findPreference(fullscreenKey);
        fullScreenPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference internalBrowserPref =
                (CheckBoxPreference) findPreference("InternalBrowser");
        internalBrowserPref.setOnPreferenceChangeListener(this);

        mobilizerPref = (ListPreference) findPreference("Mobilizer");
        SharedPreferences settings = getActivity().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        // The summary shows the stored mobilizer type, or "None" when nothing has been stored yet.
        mobilizerPref.setSummary(settings.getString("MobilizerType", "None"));
        mobilizerPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference splashPref = (CheckBoxPreference) findPreference("SplashScreenKey");
        splashPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference immersivePref = (CheckBoxPreference) findPreference("ImmersiveMode");
        immersivePref.setOnPreferenceChangeListener(this);

        CheckBoxPreference confirmPref =
                (CheckBoxPreference)findPreference("ConfirmMarkAsRead");
        confirmPref.setOnPreferenceChangeListener(this);


    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newVal) {
        String key = pref.getKey();
        SharedPreferences.Editor editor = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE).edit();

        if (key.equals(fullscreenKey)) {
            editor.putString("Fullscreen", String.valueOf(newVal));
            editor.apply();
        } else if (key.equals(actionBarKey)) {
            editor.putString("HideActionBar", newVal.toString());
            editor.apply();
        } else if (key.equals("ContentLayoutKey")) {
            editor.putString("ContentLayout", newVal.toString()).apply();
        } else if (key.equals("InternalBrowser")) {
            editor.putString("InternalBrowser", newVal.toString()).apply();
        } else if (key.equals("Mobilizer")) {
            // The summary is updated here, because the stored value is only read back into it in
            // onCreate.
            mobilizerPref.setSummary(newVal.toString());
            editor.putString("MobilizerType", newVal.toString()).apply();
        } else if (key.equals("SplashScreenKey")) {
            // These three keys are stored as booleans parsed from the value's text, while the
            // earlier branches store strings, so readers must use the matching getter type.
            editor.putBoolean("Splash", Boolean.valueOf(newVal.toString())).apply();
        } else if (key.equals("ImmersiveMode")) {
            editor.putBoolean("ImmersiveMode", Boolean.valueOf(newVal.toString())).apply();
        } else if (key.equals("ConfirmMarkAsRead")) {
            editor.putBoolean("ConfirmMarkAsRead", Boolean.valueOf(newVal.toString())).apply();
        }

        // Both flags are raised after any change, whichever branch ran, even for a key with no
        // branch.
        mApplication.getStatus().settingChanged = true;
        mApplication.getStatus().needRestart = true;

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(colorPickerKey)) {
            ColorPickerDialogFragment colorPicker = new ColorPickerDialogFragment();
            Bundle bundle = new Bundle();
            // The argument names the stored key the color picker writes its choice to.
            bundle.putString("Preference", "AppColor");
            colorPicker.setArguments(bundle);
            colorPicker.show(getActivity().getFragmentManager(), "ColorPicker");
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("Settings",
                    Context.MODE_PRIVATE).edit();
            // Any other clicked preference resets the stored "LongAction" to -1.
            editor.putInt("LongAction", -1);
            editor.apply();
        }
        // Returning false leaves the click unconsumed, so the framework's default handling still
        // runs.
        return false;
    }

}
