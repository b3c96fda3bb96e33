/*
 * A fragment that inflates the fragment_lazy layout and draws its message in RobotoSlab from the
 * app assets, on a background in the app color. Two buttons route through one onClick. Reload only
 * notifies the optional listener. The activity button notifies the listener, starts
 * SlidingUpActivity and finishes the host activity. The listener can be set at any time with
 * setListener, and a null listener is skipped.
 */
package com.dravonex.deerreader.lazy;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.SlidingUpActivity;

public class EndLazyFragment extends Fragment implements View.OnClickListener {
    private OnReloadButtonClickedListener listener;

    public void setListener(OnReloadButtonClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lazy, container, false);
        Button activityButton = (Button) root.findViewById(R.id.reload_activity_button);
        Button loadButton = (Button) root.findViewById(R.id.reload_button);
        TextView lazyText = (TextView) root.findViewById(R.id.lazy_motive_textview);
        // getActivity() must be non-null here, and it is while onCreateView runs on an attached
        // fragment. The font file must be present in the assets folder.
        Typeface slabTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "RobotoSlab-Regular.ttf");
        lazyText.setTypeface(slabTypeface);
        root.setBackgroundColor(AmberApplication.getAppColor());

        // The fragment itself handles both clicks and tells the buttons apart by view id in
        // onClick.
        loadButton.setOnClickListener(this);
        activityButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reload_activity_button:
                if (listener != null) {
                    listener.onGoToActivityButtonClicked();
                }
                // The listener has already been notified at this point, while the host activity is
                // still running.
                Intent intent = new Intent(getActivity(), SlidingUpActivity.class);
                startActivity(intent);
                // Finishing the host removes it from the back stack, so pressing back from
                // SlidingUpActivity does not return to this screen.
                getActivity().finish();
                break;
            case R.id.reload_button:
                if (listener != null) {
                    listener.onReloadButtonClicked();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks that a host implements to react to the two buttons. Both are optional, because
     * onClick checks the listener for null.
     */
    public interface OnReloadButtonClickedListener {
        void onGoToActivityButtonClicked();

        void onReloadButtonClicked();
    }
}
