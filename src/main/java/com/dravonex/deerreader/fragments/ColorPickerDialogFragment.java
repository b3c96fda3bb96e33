/*
 * Lets the user pick the color stored in the "Settings" SharedPreferences under the key given by
 * the "Preference" argument, starting from its saved value, or green if there is none. The red,
 * green and blue fields and a hex field each push a color into the ColorPicker, which also drives
 * the attached saturation and value bars. The channel fields rebuild the color from their own
 * running values, not from the picker's current color. OK saves the picker's color under the key:
 * "AppColor" also updates the app color and flags a settings change, and any other key sends two
 * widget broadcasts. The key is kept across recreation under "SavedPreference".
 */
package com.dravonex.deerreader.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;

/**
 * DialogFragment for picking a preference color.
 */
public class ColorPickerDialogFragment extends DialogFragment
        implements View.OnClickListener, ColorPicker.OnColorChangedListener {
    private ColorPicker mColorPicker;
    private String mPreferenceKey;
    /**
     * The last value taken from each channel field, starting at 255 and not from the stored color.
     * Typing 0 into red alone therefore gives rgb(0, 255, 255).
     */
    private int mCurrentRed = 255;
    private int mCurrentBlue = 255;
    private int mCurrentGreen = 255;
    private EditText mRedEdit;
    private EditText mGreenEdit;
    private EditText mBlueEdit;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        mPreferenceKey = bundle.getString("Preference");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        if (savedInstanceState != null) {
            // Restores the key written by onSaveInstanceState when the dialog is recreated.
            mPreferenceKey = savedInstanceState.getString("SavedPreference");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.color_picker_fragment, container, false);
        mColorPicker = (ColorPicker) v.findViewById(R.id.colorPicker);
        Button cancelButton = (Button) v.findViewById(R.id.colorCancel);
        Button okButton = (Button) v.findViewById(R.id.colorOk);
        final ValueBar valueBar = (ValueBar) v.findViewById(R.id.valueBar);
        SaturationBar saturationBar = (SaturationBar) v.findViewById(R.id.saturationBar);
        mRedEdit = (EditText) v.findViewById(R.id.redEditText);
        mGreenEdit = (EditText) v.findViewById(R.id.greenEditText);
        mBlueEdit = (EditText) v.findViewById(R.id.blueEditText);
        final EditText hex = (EditText) v.findViewById(R.id.hexEditText);

        mRedEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //empty input counts as zero
                if (editable.length() == 0) {
                    mCurrentRed = 0;
                } else {
                    // Values above 255 are clamped, so typing 300 leaves 255 in both the field and
                    // the channel.
                    if (Integer.parseInt(editable.toString()) > 255) {
                        mCurrentRed = 255;
                        // setText runs this watcher again with "255", which then takes the else
                        // branch and sets the same color a second time.
                        mRedEdit.setText("255");
                    } else {
                        mCurrentRed = Integer.parseInt(editable.toString());
                    }
                }
                // All three channels are combined on each edit, so changing one field keeps the
                // last values of the other two.
                mColorPicker.setColor(Color.rgb(mCurrentRed, mCurrentGreen, mCurrentBlue));
            }
        });

        mGreenEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //empty input counts as zero
                if (editable.length() == 0) {
                    mCurrentGreen = 0;
                } else {
                    if (Integer.parseInt(editable.toString()) > 255) {
                        mCurrentGreen = 255;
                        mGreenEdit.setText("255");
                    } else {
                        mCurrentGreen = Integer.parseInt(editable.toString());
                    }
                }
                mColorPicker.setColor(Color.rgb(mCurrentRed, mCurrentGreen, mCurrentBlue));
            }
        });

        mBlueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //empty input counts as zero
                if (editable.length() == 0) {
                    mCurrentBlue = 0;
                } else {
                    if (Integer.parseInt(editable.toString()) > 255) {
                        mCurrentBlue = 255;
                        mBlueEdit.setText("255");
                    } else {
                        mCurrentBlue = Integer.parseInt(editable.toString());
                    }
                }
                mColorPicker.setColor(Color.rgb(mCurrentRed, mCurrentGreen, mCurrentBlue));
            }
        });

        hex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Parsing waits for at least six characters and prefixes "#". Color.parseColor
                // accepts six or eight hex digits, so "ff0000" gives red, while a seven-character
                // entry throws and is reported with the invalid color toast.
                if (s.length() >= 6) {
                    try {
                        int color = Color.parseColor("#" + s.toString());
                        mColorPicker.setColor(color);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.invalid_color, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mColorPicker.addSaturationBar(saturationBar);
        mColorPicker.addValueBar(valueBar);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // The preference key must be set by this point, either from the arguments or from the
        // saved state.
        int preColor = sharedPreferences.getInt(mPreferenceKey, Color.GREEN);
        mColorPicker.setColor(preColor);
        mColorPicker.setOnColorChangedListener(this);
        // Shows the stored color as the old color so it can be compared with the new choice.
        mColorPicker.setOldCenterColor(preColor);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.colorCancel:
                dismiss();
                break;

            case R.id.colorOk:
                AmberApplication app = (AmberApplication) getActivity().getApplication();
                SharedPreferences sharedPreferences =
                        getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
                // apply writes the preference without blocking the UI thread.
                sharedPreferences.edit().putInt(mPreferenceKey, mColorPicker.getColor()).apply();
                if (mPreferenceKey.equals("AppColor")) {
                    AmberApplication.setAppColor(mColorPicker.getColor());
                    // Flags the change on the application's shared status object, where other
                    // screens can see that settings changed.
                    app.getStatus().settingChanged = true;
                } else {
                    // Widget color keys go out as broadcasts so widgets can redraw with the new
                    // theme.
                    getActivity().sendBroadcast(new Intent("refreshWidget"));
                    getActivity().sendBroadcast(new Intent("widgetThemeChange"));
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onColorChanged(int i) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SavedPreference", mPreferenceKey);
    }
}
