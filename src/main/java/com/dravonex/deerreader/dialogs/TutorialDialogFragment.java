/*
 * Shows a one-time, translucent tutorial overlay chosen by an integer type: 4 for the article
 * page, 5 for the article list. popTutorial is the entry point. It checks a per-type flag in the
 * "TutorialPref" preferences, shows the dialog if the flag is unset, and sets the flag at once.
 * onCreateView builds the view for the stored type and darkens its background. In the list
 * tutorial a Next button steps through three hints before OK. Every OK button routes to onClick,
 * which dismisses the dialog.
 */
package com.dravonex.deerreader.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravonex.deerreader.R;

public class TutorialDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Either 4 (article page) or 5 (article list). It is saved in onSaveInstanceState so the same
     * layout returns after recreation.
     */
    private int type;
    /**
     * Counts Next presses in the article-list tutorial. It starts at 0 for each new instance and
     * is not saved.
     */
    private int tutorialIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // With no "Type" in the arguments, it defaults to 4, the article page tutorial.
        type = args.getInt("Type", 4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("Type");
        }

        View v = null;
        switch (type) {
            // Article page tutorial
            case 4:
                v = buildArticleTutorial(inflater, container);
                break;
            // Article list tutorial
            case 5:
                v = buildArticleListTutorial(inflater, container);
                break;
        }

        // Alpha 150 of 255 gives a semi-transparent black layer over the screen behind it.
        v.setBackgroundColor(Color.argb(150, 0, 0, 0));
        return v;
    }

    /**
     * Pop the tutorial layout up, given by type.
     * If it is shown, the method reads from the SharedPreference and finish execution.
     * @param context   Activity's context
     * @param type      Layout type
     * @return          true if the tutorial was shown now
     */
    public static boolean popTutorial(Activity context, int type) {
        // The key is the type as a string, so type 5 is tracked under "5" and each tutorial type
        // is shown at most once per install.
        SharedPreferences settings = context.getSharedPreferences("TutorialPref", Context.MODE_PRIVATE);
        boolean isShown = settings.getBoolean(String.valueOf(type), false);
        if (!isShown) {
            TutorialDialogFragment tutorialDialogFragment = new TutorialDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("Type", type);
            tutorialDialogFragment.setArguments(bundle);
            tutorialDialogFragment.show(context.getFragmentManager(), "Tutorial");
            // The flag is set right after show(), not when the user finishes, so leaving the
            // tutorial early still counts as shown.
            settings.edit().putBoolean(String.valueOf(type), true).apply();
            return true;
        }
        return false;
    }

    private View buildArticleTutorial(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.dialog_article_tutorial, container, false);
        TextView tutorial1 = (TextView) v.findViewById(R.id.tutorial_1);
        TextView tutorial2 = (TextView) v.findViewById(R.id.tutorial_2);
        // Both texts start invisible and fade in together over 600 ms.
        tutorial1.setAlpha(0);
        tutorial1.animate().alpha(1).setDuration(600).start();
        tutorial2.setAlpha(0);
        tutorial2.animate().alpha(1).setDuration(600).start();

        Button button = (Button) v.findViewById(R.id.ok_button);
        button.setOnClickListener(this);
        return v;
    }

    private View buildArticleListTutorial(LayoutInflater inflater, ViewGroup container) {
        final View v = inflater.inflate(R.layout.dialog_articlelist_tutorial, container, false);

        final TextView tv = (TextView) v.findViewById(R.id.tutorial_2);

        final ImageView triangleView = (ImageView) v.findViewById(R.id.top_triangle_img);
        final ImageView triangleShow = (ImageView) v.findViewById(R.id.middle_triangle_img);
        final ImageView triangleRead = (ImageView) v.findViewById(R.id.bottom_triangle_img);

        final Button okButton = (Button) v.findViewById(R.id.okBtn);
        final Button nextButton = (Button) v.findViewById(R.id.next_button);
        okButton.setOnClickListener(this);

        // Only the top triangle is visible at first; the others fade in as Next steps through the
        // hints.
        triangleRead.setAlpha(0);
        triangleShow.setAlpha(0);

        tv.setText(R.string.tutorial_articlelist_1);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press moves the pointer from the top triangle to the middle one and
                // shows the second text. The second press moves it to the bottom triangle, shows
                // the third text, hides Next and relabels the OK button. Because Next is hidden,
                // tutorialIndex never goes past 2.
                tutorialIndex++;
                switch (tutorialIndex) {
                    case 1:
                        triangleView.animate().alpha(0).start();
                        triangleShow.animate().alpha(1).start();
                        tv.setText(R.string.tutorial_articlelist_2);
                    break;
                    case 2:
                        triangleShow.animate().alpha(0).start();
                        triangleRead.animate().alpha(1).start();
                        tv.setText(R.string.tutorial_articlelist_3);
                        nextButton.setVisibility(View.GONE);
                        okButton.setText(android.R.string.ok);
                        break;
                }
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Type", type);
    }

    /**
     * Only the OK buttons use this listener; Next has its own, so any click that reaches here
     * closes the tutorial.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }
}
