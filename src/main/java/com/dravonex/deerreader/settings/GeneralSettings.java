/*
 * Top-level settings screen. Each of the six preferences from general_preferences is wired to
 * onPreferenceClick. A click swaps a sub-settings fragment into the activity's content with a back
 * stack entry, opens the about screen, or asks for logout confirmation. The fragment opened by a
 * click is kept in savedFragment and handed to SettingsActivity on the next click.
 */
package com.dravonex.deerreader.settings;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.AboutActivity;
import com.dravonex.deerreader.activities.SettingsActivity;
import com.dravonex.deerreader.dialogs.GenericDialogFragment;

public class GeneralSettings extends BaseSettingsFragment implements Preference
        .OnPreferenceClickListener {

    /**
     * Taken from the hosting activity; supplies the status flag and the logout call used below.
     */
    AmberApplication mApplication;

    Preference widgetPref;
    Preference syncPref;
    Preference otherPref;
    Preference uiPref;
    Preference logoutPref;
    Preference aboutPref;
    /**
     * The sub-settings fragment opened by the most recent click, or null before any.
     */
    private PreferenceFragment savedFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApplication = (AmberApplication) getActivity().getApplication();
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_preferences);
        // Each key must exist in general_preferences; otherwise findPreference returns null and
        // setting the listener throws.
        widgetPref = findPreference("WidgetSettingsKey");
        widgetPref.setOnPreferenceClickListener(this);
        syncPref = findPreference("SyncSettingsKey");
        syncPref.setOnPreferenceClickListener(this);
        otherPref = findPreference("OtherSettingsKey");
        otherPref.setOnPreferenceClickListener(this);
        uiPref = findPreference("UISettingsKey");
        uiPref.setOnPreferenceClickListener(this);
        logoutPref = findPreference("LogoutKey");
        logoutPref.setOnPreferenceClickListener(this);
        aboutPref = findPreference("AboutKey");
        aboutPref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        ((SettingsActivity) getActivity()).setSavedFragment(savedFragment);

        // The activity has already received the fragment from the previous click, before
        // savedFragment is replaced below; on the first click it receives null.
        final String key = preference.getKey();
        mApplication.getStatus().clickPreference = true;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Fade in and out play for the forward change; the two slide animations play when the
        // entry is popped.
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, R.anim
                .slide_in_left, R.anim.slide_out_right);

        if (key.equals("WidgetSettingsKey")) {
            savedFragment = new WidgetSettings();
            ft.replace(android.R.id.content, savedFragment);
        } else if (key.equals("SyncSettingsKey")) {
            savedFragment = new SyncSettings();
            ft.replace(android.R.id.content, savedFragment);
        } else if (key.equals("OtherSettingsKey")) {
            savedFragment = new OtherSettings();
            ft.replace(android.R.id.content, savedFragment);
        } else if (key.equals("UISettingsKey")) {
            savedFragment = new UISettings();
            ft.replace(android.R.id.content, savedFragment);
        } else if (key.equals("LogoutKey")) {
            // The logout branch only shows a dialog, so no back stack entry is added.
            popLogoutAlert();
            return true;
        }else if(key.equals("AboutKey")) {
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            startActivity(intent);
            return true;
        }

        // After a fragment replacement, the back stack entry lets Back return to this list.
        ft.addToBackStack(null).commit();
        return true;
    }

    /**
     * Shows a confirmation dialog tagged "Logout"; only the positive button logs out through the
     * application, using the current activity.
     */
    private void popLogoutAlert() {
        GenericDialogFragment.createGenericDialogFragment(getString(R.string.logout_text), getString(R.string.logout_desc),
                new GenericDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(DialogFragment dialog) {
                        mApplication.logout(getActivity());
                    }

                    @Override
                    public void onNegativeButtonClick(DialogFragment dialog) {
                        // Do not do anything. Just dismiss the dialog fragment.
                    }
                }).show(getFragmentManager(), "Logout");
    }
}
