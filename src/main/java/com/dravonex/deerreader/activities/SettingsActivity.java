package com.dravonex.deerreader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dravonex.deerreader.settings.GeneralSettings;

/**
 * Hosts the settings screens in android.R.id.content. GeneralSettings is the first screen, and
 * each sub-screen it opens replaces it on the back stack, so back returns to GeneralSettings and a
 * second back leaves. The screens set the application status flags themselves, and the main
 * screen reads them when it resumes.
 */
public class SettingsActivity extends Activity {

    /**
     * The sub-screen GeneralSettings opened before its latest click, or null. By the time it is
     * handed over it has been popped off the back stack, so it is only kept, never saved with the
     * state.
     */
    private PreferenceFragment mSavedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restore the fragment manager brings back GeneralSettings, the shown sub-screen and
        // the back stack by itself. Adding GeneralSettings again would cover the sub-screen.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralSettings()).commit();
        }
    }

    public void setSavedFragment(PreferenceFragment fragment) {
        mSavedFragment = fragment;
    }
}
