package com.dravonex.deerreader.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.dravonex.deerreader.R;

/**
 * A preference with a SeekBar from 0 to 255 under its title. A new position is offered to the
 * change listener as an Integer and, once accepted, persisted as an int under the preference's
 * own key. While the bar is dragged, only the position where it is let go is reported.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final int MAX_VALUE = 255;

    private int mValue;

    private boolean mTracking;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.seekbar_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.preference_seekbar);
        // The listener is set after the position, so binding does not report a change.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(MAX_VALUE);
        seekBar.setProgress(mValue);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            mValue = getPersistedInt(mValue);
        } else {
            mValue = (Integer) defaultValue;
            persistInt(mValue);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Keys and calls to setProgress change the bar without a drag.
        if (!mTracking) {
            reportValue(seekBar, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mTracking = false;
        reportValue(seekBar, seekBar.getProgress());
    }

    /**
     * A refused value puts the bar back where it was.
     */
    private void reportValue(SeekBar seekBar, int progress) {
        if (progress == mValue) {
            return;
        }
        if (callChangeListener(progress)) {
            mValue = progress;
            persistInt(mValue);
        } else {
            seekBar.setProgress(mValue);
        }
    }
}
