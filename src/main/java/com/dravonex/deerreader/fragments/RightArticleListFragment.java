/*
 * Shows the host activity's loaded article cursor as a single-choice snippet list, with a
 * font-settings panel that slides in above it. onCreateView inflates the layout, takes the cursor
 * from the SlidingUpActivity host, and wires the list, the header buttons (through buildHeader)
 * and the font spinner. Each user action is passed to the OnSnippetFragmentItemClickedListener
 * that the host registers, and every call is skipped while no listener is set. A read index given
 * through addReadIndexToAdapter before the view exists is kept in mReadIndex, which seeds the
 * adapter and the first scroll position. The chosen font name is saved in the "Settings"
 * preferences under "Typeface", and FontAdapter maps each spinner position to a typeface.
 */
package com.dravonex.deerreader.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.adapters.SnippetCursorAdapter;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.dialogs.GenericDialogFragment;
import com.dravonex.deerreader.utils.UserProfile;

public class RightArticleListFragment extends Fragment implements AdapterView.OnItemSelectedListener{

    private ListView snippetList;
    private SnippetCursorAdapter adapter;
    private Context context;
    private Cursor cursor;
    /**
     * Last read position. It is stored even while the adapter is null, so that a later
     * onCreateView can pass it to the new adapter and select that row.
     */
    private int mReadIndex;
    private AmberApplication mApplication;
    private LinearLayout fontSettingsRelative;
    private ImageView fontSettingsBubble;
    private FontAdapter mFontAdapter;
    /**
     * True while the font panel is shown. Only toggleFontSettingsPanel changes it, so the header
     * button can flip the panel's state.
     */
    private boolean isFontSettingToggled = false;
    /**
     * The first onItemSelected call, which follows the setSelection in onCreateView, is skipped
     * through this flag. That keeps opening the fragment from rewriting the stored font or firing
     * onFontChanged.
     */
    private boolean firstSelect = true;

    private OnSnippetFragmentItemClickedListener onSnippetFragmentItemClickedListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApplication = (AmberApplication) getActivity().getApplication();
        context = getActivity();

        View v = inflater.inflate(R.layout.fragment_snippet_listview, container, false);

        snippetList = (ListView) v.findViewById(R.id.article_snippet_listview);
        fontSettingsRelative = (LinearLayout) v.findViewById(R.id.font_settings_relative);
        Spinner mSpinner = (Spinner) v.findViewById(R.id.spinner_font);
        fontSettingsBubble = (ImageView) v.findViewById(R.id.feed_content_bubble);
        mFontAdapter = new FontAdapter();
        mSpinner.setAdapter(mFontAdapter);
        // The stored name is looked up in the fonts array, falling back to "Roboto-Slab" when
        // nothing is stored. getFontIndex returns -1 when the name is not in the array.
        mSpinner.setSelection(mFontAdapter.getFontIndex(getActivity().getSharedPreferences(
                "Settings", Activity.MODE_PRIVATE).getString("Typeface", "Roboto-Slab")));

        // The cast needs the host to be a SlidingUpActivity. The same cursor is given to the
        // adapter, and item clicks move its position.
        cursor = ((SlidingUpActivity) getActivity()).getLoadedCursor();

        v.setBackgroundColor(Color.argb(230, 27, 27, 27));
        fontSettingsRelative.setBackgroundColor(AmberApplication.getAppColor());

        buildHeader(v);

        Drawable bubble = getResources().getDrawable(R.drawable.bubble);
        bubble.setColorFilter(new PorterDuffColorFilter(AmberApplication.getAppColor(),
                PorterDuff.Mode.SRC_IN));
        fontSettingsBubble.setImageDrawable(bubble);
        // The bubble starts fully transparent and is faded in only when the panel opens.
        fontSettingsBubble.setAlpha(0f);

        adapter = new SnippetCursorAdapter(context, cursor, mReadIndex);
        snippetList.setAdapter(adapter);
        snippetList.setSelection(mReadIndex);
        snippetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // The row is marked read and the list redrawn before the cursor move is checked,
                // so it shows as read even if the move fails.
                adapter.addReadIndex(position);
                adapter.notifyDataSetChanged();
                // moveToPosition returns false for a position outside the cursor. In that case the
                // panel stays as it is, the listener is not called and the row is not checked.
                if (cursor.moveToPosition(position)) {
                    toggleFontSettingsPanel(false);
                    if (onSnippetFragmentItemClickedListener != null) {
                        onSnippetFragmentItemClickedListener.onItemClicked(position);
                    }
                    snippetList.setItemChecked(position, true);
                }

            }
        });

        int inset = getResources().getDimensionPixelSize(R.dimen.snippet_divider_inset);
        InsetDrawable insetDrawable = new InsetDrawable(getResources().getDrawable(R.drawable.dialog_shape_frame), inset,0,inset,0);

        snippetList.setDivider(insetDrawable);
        // Divider height is in pixels. The divider drawable is inset by the same amount on the
        // left and right only.
        snippetList.setDividerHeight(4);

        InsetDrawable insetStaticSelector = new InsetDrawable(getResources().getDrawable(R.drawable.selector_static_popup), inset);
        snippetList.setSelector(insetStaticSelector);
        snippetList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ViewTreeObserver observer = fontSettingsRelative.getViewTreeObserver();
        // The panel's height is known only after layout, so hiding it by shifting it up by its own
        // height waits for the first pre-draw. The listener removes itself so it runs once.
        // Returning false skips that frame, so the panel never draws in its resting place.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver observer = fontSettingsRelative.getViewTreeObserver();
                observer.removeOnPreDrawListener(this);
                fontSettingsRelative.setTranslationY(-fontSettingsRelative.getHeight());
                fontSettingsRelative.setAlpha(0.f);
                return false;
            }
        });

        // The listener is attached after setSelection, and firstSelect absorbs the callback that
        // selection still produces.
        mSpinner.setOnItemSelectedListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mSpinner.setPopupBackgroundDrawable(new ColorDrawable(Color.argb(245, 27, 27, 27)));
        }

        return v;
    }

    /**
     * Opening pushes the list down by the panel's height and slides the panel to 0 while fading it
     * in; closing reverses both. For example, with a 120 px panel, opening sets the list to 120
     * and the panel to 0, and closing sets the panel to -120 and the list to 0.
     */
    private void toggleFontSettingsPanel(boolean on) {
        if (on) {
            fontSettingsBubble.animate().alpha(1f);
            snippetList.animate().translationY(fontSettingsRelative.getHeight()).start();
            fontSettingsRelative.animate().alpha(1f).translationY(0).start();
        } else {
            fontSettingsBubble.animate().alpha(0f);
            fontSettingsRelative.animate().alpha(0f).translationY(-fontSettingsRelative.getHeight()).start();
            snippetList.animate().translationY(0).start();
        }
        isFontSettingToggled = on;
    }

    /**
     * Wires the four header buttons found in the given view and returns that same view;
     * onCreateView ignores the return value.
     */
    private View buildHeader(View view) {
        ImageButton largeBtn = (ImageButton) view.findViewById(R.id.btn_toggle_large);
        ImageButton smallBtn = (ImageButton) view.findViewById(R.id.btn_toggle_small);
        ImageButton fontSettingsBtn = (ImageButton) view.findViewById(R.id.btn_font_settings);
        ImageButton markAsReadBtn = (ImageButton) view.findViewById(R.id.btn_skip_forward);
        markAsReadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feed = ((SlidingUpActivity) getActivity()).getLoadedFeedName();
                // Looks up at most one title row in SUBLIST for the loaded feed name. The result
                // only builds the suffix shown in the dialog title.
                Cursor c = SQLiteHelper.getInstance(context)
                        .getReadableDatabase()
                        .query("SUBLIST",
                                new String[]{"feedtitle"},
                                "feedname=?",
                                new String[]{feed}, null, null, null, "1"
                        );

                // show the feed's title if known, otherwise its name
                if (c.moveToFirst())
                    feed = ": " + c.getString(0);
                else feed = ": " + feed;
                c.close();

                //if the user wants to confirm marking, display dialog
                if (UserProfile.isConfirmMarkUsed(getActivity())) {
                    // With confirmation on, marking happens only in the positive-button callback,
                    // and the negative button does nothing.
                    GenericDialogFragment fragment = GenericDialogFragment.createGenericDialogFragment(
                            getString(R.string.title_mark_rss) + feed,
                            getString(R.string.title_mark_rss_confirmation),
                            new GenericDialogFragment.OnDialogButtonClickListener() {
                                @Override
                                public void onPositiveButtonClick(DialogFragment fragment) {
                                    // Without a listener nothing is marked and the status flags
                                    // stay unchanged.
                                    if (onSnippetFragmentItemClickedListener != null) {
                                        onSnippetFragmentItemClickedListener.onMarkAsReadClicked();
                                        adapter.setMarkedAsRead();
                                        adapter.notifyDataSetChanged();
                                        mApplication.getStatus().rightFragmentMark = true;
                                    }
                                }

                                @Override
                                public void onNegativeButtonClick(DialogFragment fragment) {
                                }
                            });
                    fragment.show(getFragmentManager(), "MarkAsReadDialog");
                //else do mark directly
                } else if (onSnippetFragmentItemClickedListener != null) {
                    onSnippetFragmentItemClickedListener.onMarkAsReadClicked();
                    adapter.setMarkedAsRead();
                    adapter.notifyDataSetChanged();
                    // Unlike the dialog path, this path also sets backFromContent.
                    mApplication.getStatus().backFromContent = true;
                    mApplication.getStatus().rightFragmentMark = true;
                }
            }
        });

        fontSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFontSettingToggled) {
                    toggleFontSettingsPanel(true);
                } else {
                    toggleFontSettingsPanel(false);
                }
            }
        });

        largeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSnippetFragmentItemClickedListener != null) {
                    // Sends a relative step of +3.25; the listener applies it, and the small
                    // button sends the same step as -3.25.
                    onSnippetFragmentItemClickedListener.onFontSizeChanged(3.25f);
                }
            }
        });

        smallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSnippetFragmentItemClickedListener != null) {
                    onSnippetFragmentItemClickedListener.onFontSizeChanged(-3.25f);
                }
            }
        });

        return view;
    }

    /**
     * Checked for null because the host may call this before onCreateView has built the list. The
     * row is checked as well as scrolled to, so it shows as the single choice.
     */
    public void scrollToPosition(int position) {
        if (snippetList != null) {
            snippetList.smoothScrollToPosition(position);
            snippetList.setItemChecked(position, true);
        }
    }

    /**
     * Redraws the rows from the current cursor when the host has changed read state outside this
     * fragment.
     */
    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the live adapter if there is one, and always stores the index for the next
     * onCreateView.
     */
    public void addReadIndexToAdapter(int index) {
        if (adapter != null) {
            adapter.addReadIndex(index);
        }
        mReadIndex = index;
    }

    public void setOnSnippetFragmentItemClickedListener(
            OnSnippetFragmentItemClickedListener onSnippetFragmentItemClickedListener) {
        this.onSnippetFragmentItemClickedListener = onSnippetFragmentItemClickedListener;
    }

    /**
     * Called when the font spinner's selection changes; every call after the first saves and
     * applies the new font.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (firstSelect) {
            firstSelect = false;
        } else {
            // getItem gives the font's display name, and that name is stored so getFontIndex can
            // find it again on the next onCreateView.
            String selectedFont = (String) mFontAdapter.getItem(position);
            getActivity().getSharedPreferences("Settings", Activity.MODE_PRIVATE).edit().putString(
                    "Typeface", selectedFont).apply();
            // changeFont runs after the new name is written to preferences; the listener is told
            // afterwards.
            mApplication.changeFont(getActivity());
            if (onSnippetFragmentItemClickedListener != null) {
                onSnippetFragmentItemClickedListener.onFontChanged();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Callbacks the host implements to react to item clicks, mark-as-read, font-size steps and
     * font changes from this fragment.
     */
    public interface OnSnippetFragmentItemClickedListener {
        public void onItemClicked(int position);

        public void onMarkAsReadClicked();

        public void onFontSizeChanged(float size);

        public void onFontChanged();
    }

    class FontAdapter extends BaseAdapter {

        /**
         * Loaded from resources when the adapter is built, so the fragment must be attached at
         * that point. The array order must match the typeface cases in getView.
         */
        String[] fonts = getResources().getStringArray(R.array.fontsArray);

        int paddings = getResources().getDimensionPixelSize(R.dimen.font_item_padding);

        public int getFontIndex(String font) {
            for (int i = 0; i < fonts.length; i++) {
                if (fonts[i].equals(font)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return fonts.length;
        }

        @Override
        public Object getItem(int position) {
            return fonts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new TextView on every call. Positions 0 to 4 each get their own typeface,
            // and any higher position keeps the default.
            TextView tv = new TextView(context);

            switch (position) {
                case 0:
                    tv.setTypeface(Typeface.DEFAULT);
                    break;
                case 1:
                    tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    break;
                case 2:
                    tv.setTypeface(Typeface.createFromAsset(context.getAssets(),
                            "RobotoSlab-Light.ttf"));
                    break;
                case 3:
                    tv.setTypeface(Typeface.createFromAsset(context.getAssets(),
                            "SourceSansPro-Regular.ttf"));
                    break;
                case 4:
                    tv.setTypeface(Typeface.createFromAsset(context.getAssets(),
                            "Merriweather-Regular.otf"));
                    break;
            }

            tv.setText(fonts[position]);
            // The float overload of setTextSize uses scaled pixels, so 18 follows the user's
            // text-size setting.
            tv.setTextSize(18);
            tv.setTextColor(Color.WHITE);
            tv.setPadding(paddings, paddings, paddings, paddings);

            return tv;
        }
    }
}
