/*
 * Widget appearance settings that write each change to the private "Settings" store and then ask
 * widgets to redraw. onCreate loads the layout, registers change listeners on the theme list,
 * list-image checkbox, header checkbox and transparency seek bar, and click listeners on the title
 * and snippet color entries. Theme and transparency changes broadcast "refreshWidget",
 * "widgetThemeChange" and a third action, while the header toggle sends only "widgetThemeChange".
 * Each color entry opens a color picker whose argument names the stored key it writes. The theme
 * and feed key fields are assigned in onCreate rather than at declaration.
 */
package com.dravonex.deerreader.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.fragments.ColorPickerDialogFragment;
import com.dravonex.deerreader.widgets.ImageWidgetBuilder;

public class WidgetSettings extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener{
    Context context;
    String widgetThemeKey;
    ListPreference widgetThemePref;
    Preference widgetTitleColorPref;
    Preference widgetSnippetColorPref;
    CheckBoxPreference widgetShowHeaderPref;
    String widgetFeedKey;
    CheckBoxPreference listWidgetImagePref;

    /**
     * These keys serve both to find preferences in onCreate and to choose the branch in the two
     * handlers.
     */
    String widgetColorKey = "WidgetTitleColorKey";
    String widgetSnippetColorKey = "WidgetSnippetColorKey";
    String widgetShowHeaderKey = "WidgetShowHeaderKey";
    String transKey = "WidgetTransparencyKey";
    String widgetImageDownloadKey = "ImageWidgetDownloadKey";
    String listWidgetImageKey = "ListImageKey";
    /**
     * Its value arrives in the change handler as text that parses to an integer.
     */
    SeekBarPreference transPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        addPreferencesFromResource(R.xml.widget_settings);

        widgetThemeKey = "WidgetThemeKey";
        widgetFeedKey = "WidgetFeedKey";

        widgetThemePref = (ListPreference)findPreference(widgetThemeKey);
        widgetThemePref.setOnPreferenceChangeListener(this);

        widgetTitleColorPref = findPreference(widgetColorKey);
        widgetTitleColorPref.setOnPreferenceClickListener(this);

        widgetSnippetColorPref = findPreference(widgetSnippetColorKey);
        widgetSnippetColorPref.setOnPreferenceClickListener(this);

        listWidgetImagePref = (CheckBoxPreference)findPreference(listWidgetImageKey);
        listWidgetImagePref.setOnPreferenceChangeListener(this);

        widgetShowHeaderPref = (CheckBoxPreference)findPreference(widgetShowHeaderKey);
        widgetShowHeaderPref.setOnPreferenceChangeListener(this);

        transPref = (SeekBarPreference) findPreference(transKey);
        transPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newVal) {
        String key = pref.getKey();
        SharedPreferences.Editor editor = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE).edit();

        if (key.equals(widgetThemeKey)) {
            // The store is written before the broadcasts, so receivers read the new theme.
            editor.putString("widgetTheme", String.valueOf(newVal));
            editor.apply();
            context.sendBroadcast(new Intent("refreshWidget"));
            context.sendBroadcast(new Intent("widgetThemeChange"));
            context.sendBroadcast(new Intent("com.dravonex.podcast.refreshWidget"));

        } else if (key.equals(widgetShowHeaderKey)) {
            editor.putString("ShowHeader", String.valueOf(newVal));
            editor.apply();
            // Only the theme-change broadcast is sent for the header toggle, without a full widget
            // refresh.
            context.sendBroadcast(new Intent("widgetThemeChange"));
        } else if (key.equals(transKey)) {
            // The stored value is 255 minus the seek bar value, so 55 becomes "200" and 0 becomes
            // "255".
            editor.putString("WidgetTrans", String.valueOf(255-Integer.valueOf(newVal.toString())));
            editor.apply();
            context.sendBroadcast(new Intent("refreshWidget"));
            context.sendBroadcast(new Intent("widgetThemeChange"));
            context.sendBroadcast(new Intent("com.dravonex.podcast.refreshWidget"));
        } else if (key.equals(widgetImageDownloadKey)) {
            editor.putString("ImageWidgetDownload", newVal.toString());
            editor.apply();
            //Re-draw image widget
            ImageWidgetBuilder.updateImageWidget(context);
        } else if (key.equals(listWidgetImageKey)) {
            editor.putString("ListWidgetImage", newVal.toString());
            editor.apply();
            // The toast follows the store write; unlike the theme branch, no broadcast is sent.
            Toast.makeText(context, context.getString(R.string.toast_list_image), Toast.LENGTH_SHORT)
                    .show();
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(widgetColorKey)) {
            ColorPickerDialogFragment colorPicker = new ColorPickerDialogFragment();
            Bundle bundle = new Bundle();
            // The argument tells the picker to write the title color under "WidgetTitleColorInt".
            bundle.putString("Preference", "WidgetTitleColorInt");
            colorPicker.setArguments(bundle);
            colorPicker.show(getActivity().getFragmentManager(), "ColorPicker");
        } else if (key.equals(widgetSnippetColorKey)) {
            ColorPickerDialogFragment colorPicker = new ColorPickerDialogFragment();
            Bundle bundle = new Bundle();
            // The same picker writes the snippet color under "WidgetSnippetColorInt" instead.
            bundle.putString("Preference", "WidgetSnippetColorInt");
            colorPicker.setArguments(bundle);
            colorPicker.show(getActivity().getFragmentManager(), "ColorPicker");
        }
        // Returning false leaves the click unconsumed, so default handling still runs after the
        // picker is shown.
        return false;
    }
}
