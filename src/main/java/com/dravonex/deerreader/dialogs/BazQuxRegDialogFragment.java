/*
 * Shows a title-less Holo dialog whose whole content is one padded TextView. The TextView holds
 * the bazqux_reg string resource, rendered from HTML by FullHtml.
 */
package com.dravonex.deerreader.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.text.FullHtml;

public class BazQuxRegDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tv = new TextView(getActivity());
        int padding = getResources().getDimensionPixelSize(R.dimen.small_horizontal_blank_space);
        tv.setPadding(padding, padding, padding, padding);
        tv.setLineSpacing(8.5f, 1f);
        tv.setText(FullHtml.fromHtml(getString(R.string.bazqux_reg)));
        // LinkMovementMethod makes the links in the rendered HTML respond to taps. Without it they
        // would show as styled text but do nothing when touched.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return tv;
    }
}
