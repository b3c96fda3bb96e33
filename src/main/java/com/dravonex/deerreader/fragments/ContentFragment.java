/*
 * Shows one feed article in a fragment. Its strings arrive through setArguments or are restored in
 * onCreate, and onCreateView picks a header layout by whether a header image URL is present, then
 * calls buildContent to fill the title, feed, time, author and HTML body. Touches on the body go
 * through a GestureDetector: a single tap toggles the panel and system UI in full-screen mode, a
 * double tap goes back, and a long press turns on text selection with a share action. Scrolling
 * hides or shows the panel and moves the header image. A click on the title opens the link, and a
 * long click reloads the body from FeedParser's readability parse.
 */
package com.dravonex.deerreader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeThumbnailView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.BaseActivity;
import com.dravonex.deerreader.activities.BrowserViewActivity;
import com.dravonex.deerreader.activities.GalleryActivity;
import com.dravonex.deerreader.customviews.MuffinTextView;
import com.dravonex.deerreader.customviews.ObservableScrollView;
import com.dravonex.deerreader.syncutils.FeedParser;
import com.dravonex.deerreader.text.FullHtml;
import com.dravonex.deerreader.text.ResizeImageSpan;
import com.dravonex.deerreader.utils.LinkSelectionMovementMethod;

import java.util.ArrayList;
import java.util.Locale;

public class ContentFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener, ObservableScrollView.OnScrollChangedListener {
    private ImageLoader mImageLoader;
    private AmberApplication mApplication;

    private GestureDetector mGestureDetector;

    private BaseActivity context;

    private TextView titleText, infoText, leftText, rightText;
    private ImageView firstImage;
    private MuffinTextView mContentTextView;
    private LinearLayout contentLinear;
    /**
     * firstImageUrl comes from the "HasImage" key; null or the string "NONE" means the article has
     * no header image.
     */
    private String title, author, content, feed, time, feedname, link, category,
            firstImageUrl;
    private boolean hasImage;
    private View root;

    /**
     * This bundle is written back out by onSaveInstanceState. It holds the arguments, or the saved
     * state when onCreate restored one that had a title.
     */
    private Bundle savedBundle;

    /**
     * Stays -1 unless onCreate restores a "TitleBottom" value.
     */
    private int titleBottom = -1;

    /**
     * Copies each string out of args as well as handing args to Fragment; args must be non-null
     * because getString is called on it directly.
     */
    @Override
    public void setArguments(final Bundle args) {
        super.setArguments(args);
        this.savedBundle = args;

        this.title = args.getString("Title");
        this.author = args.getString("Author");
        this.time = args.getString("Time");
        this.content = args.getString("Content");
        this.feed = args.getString("Feed");
        this.feedname = args.getString("FeedName");
        this.link = args.getString("Link");
        this.firstImageUrl = args.getString("HasImage");
        this.category = args.getString("Category");
    }

    /**
     * Gathers the sources of every ResizeImageSpan in the body and passes them to GalleryActivity
     * as a String array under "ImageUrls".
     */
    private void launchGalleryActivity() {
        final ArrayList<String> imageUrls = new ArrayList<>();
        final CharSequence charSequence = mContentTextView.getText();
        if (charSequence instanceof Spannable) {
            final Spannable spannable = (Spannable) charSequence;
            final ResizeImageSpan[] spans = spannable.getSpans(0,
                    spannable.length(), ResizeImageSpan.class);
            for (ResizeImageSpan span : spans) {
                final String url = span.getSource();
                // A source is kept only if it is outside the one feedsportal social path and
                // contains "jpg", "png" or "gif" anywhere in the string, not only as an extension.
                if (!url.contains("http://res3.feedsportal.com/social/")
                        && (url.contains("jpg") || url.contains("png") || url
                        .contains("gif"))) {
                    imageUrls.add(url);
                }
            }
        }
        // Example: body sources a.jpg and b.png with header c.jpg give [c.jpg, a.jpg, b.png]; if
        // the header is b.png the list stays [a.jpg, b.png], so an image already present is not
        // moved to the front.
        if (firstImageUrl != null && !firstImageUrl.equals("NONE")) {
            if (!imageUrls.contains(firstImageUrl)) {
                // when firstImage has URL, it will be shown at GalleryActivity
                // by default.
                imageUrls.add(0, firstImageUrl);
            }
        }
        // The list is copied into an array because the extra is read as a String array.
        final String[] urls = new String[imageUrls.size()];
        imageUrls.toArray(urls);
        final Intent intent = new Intent(getActivity() , GalleryActivity.class);
        intent.putExtra("ImageUrls", urls);
        startActivity(intent);
        imageUrls.clear();
    }

    /**
     * The host must be a BaseActivity and its application an AmberApplication, or the casts below
     * throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGestureDetector = new GestureDetector(getActivity(),
                new TextSelectionGestureListener());

        mImageLoader = ImageLoader.getInstance();

        mApplication = (AmberApplication) getActivity().getApplication();

        context = (BaseActivity) getActivity();

        // State is restored only when the saved bundle has a title. Otherwise the fields keep what
        // setArguments gave them. FeedName, Link and Category are not read back here.
        if (savedInstanceState != null
                && savedInstanceState.getString("Title") != null) {
            title = savedInstanceState.getString("Title");
            author = savedInstanceState.getString("Author");
            time = savedInstanceState.getString("Time");
            content = savedInstanceState.getString("Content");
            feed = savedInstanceState.getString("Feed");
            firstImageUrl = savedInstanceState.getString("HasImage");

            savedBundle = savedInstanceState;

            titleBottom = savedInstanceState.getInt("TitleBottom");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The same test sets hasImage, which buildContent later uses to decide the top padding.
        if (firstImageUrl != null && !firstImageUrl.equals("NONE")) {
            root = inflater.inflate(R.layout.header, container, false);
            hasImage = true;
        } else {
            root = inflater.inflate(R.layout.header_noimg, container, false);
            hasImage = false;
        }

        observableScrollViewInit();

        root.setBackgroundColor(mApplication.getStatus()
                .getBackgroundColor());

        leftText = (TextView) root.findViewById(R.id.left_header_text);
        rightText = (TextView) root.findViewById(R.id.right_header_text);

        // The feed and time labels are disabled, so they are shown but do not react as enabled
        // views.
        leftText.setEnabled(false);
        rightText.setEnabled(false);

        titleText = (TextView) root.findViewById(R.id.title);
        titleText.setOnClickListener(this);
        titleText.setOnLongClickListener(this);

        infoText = (TextView) root.findViewById(R.id.info);
        contentLinear = (LinearLayout) root.findViewById(R.id.contentContainer);
        firstImage = (ImageView) root.findViewById(R.id.headerImage);
        // findViewById returns null when the inflated layout has no headerImage view, so every use
        // of firstImage is guarded.
        if (firstImage != null) {
            // This keyed tag leaves getTag() null, so a click on the image takes the untagged
            // branch of onClick and reaches the headerImage case, which opens the gallery.
            firstImage.setTag(R.id.action_open_in_browser, "First Image");
            firstImage.setOnClickListener(this);
            if (mApplication.getStatus().isDark) {
                firstImage.setBackgroundColor(Color.DKGRAY);
            } else {
                firstImage.setBackgroundColor(Color.LTGRAY);
            }
            mImageLoader.displayImage(firstImageUrl, firstImage);
        }

        // Each time a view is created for an article with a category, the host's feed count for
        // that category is incremented.
        if (category != null) {
            context.getFeedCountWrapper().increment(category);
        }

        buildContent(contentLinear, content);

        return root;
    }

    private void observableScrollViewInit() {
        final ObservableScrollView scrollView =
                (ObservableScrollView) root.findViewById(R.id.scrollView);
        scrollView.setOnScrollChangedListener(this);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void buildContent(ViewGroup root, String content) {
        // Top padding is added unless the app is in full-screen mode and a header image is shown.
        if (!mApplication.getStatus().isFullScreen || !hasImage) {
            root.setPadding(0, getResources().getDimensionPixelSize(
                    R.dimen.detail_header_padding), 0, 0);
        }

        titleText.setText(FullHtml.fromHtml(title));
        // feed and time must be non-null here, since toUpperCase is called on them directly.
        leftText.setText(feed.toUpperCase(Locale.getDefault()));
        rightText.setText(time.toUpperCase(Locale.getDefault()));
        infoText.setTextColor(AmberApplication.getAppColor());
        infoText.setText(FullHtml.fromHtml(author));

        float currentFontSize = getChangedFontSize();
        mContentTextView = (MuffinTextView) root.findViewById(R.id.content);

        // The stored size is applied as raw pixels, not scaled units.
        mContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentFontSize);

        mContentTextView.setTypeface(mApplication.getStatus().mCurrentFont);
        // The detector's result is returned, so events it consumes, such as a double tap, are not
        // passed on to the TextView.
        mContentTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        // The header URL is set before the HTML is applied.
        mContentTextView.setFirstImageURL(firstImageUrl);
        mContentTextView.setHtmlText(content);

        root.findViewById(R.id.content_layout).setBackgroundColor(
                mApplication.getStatus().getBackgroundColor());
    }

    /**
     * Reads the float "FontSize" from the "Settings" preferences, defaulting to the
     * default_font_size integer resource, and uses that default when the fragment has no activity.
     */
    private float getChangedFontSize() {
        return getActivity() != null ? getActivity().getSharedPreferences("Settings",
                Activity.MODE_PRIVATE).getFloat("FontSize", getResources().getInteger(
                R.integer.default_font_size)) : getResources().getInteger(
                R.integer.default_font_size);
    }

    @Override
    public void onClick(View v) {
        // Views with no plain tag, and YouTube thumbnails, are dispatched by id.
        if (v.getTag() == null || v instanceof YouTubeThumbnailView) {
            if (v.getId() == R.id.title) {
                // load article details page in browser
                if (null != link) {
                    // The preference is stored as a string, and a missing value counts as "true",
                    // so the in-app browser is the default.
                    if (getActivity().getSharedPreferences("Settings",
                            Activity.MODE_PRIVATE).getString(
                            "InternalBrowser", "true").equals("true")) {
                        Intent windowIntent = new Intent(context,
                                BrowserViewActivity.class);
                        windowIntent.putExtra("httpaddress", link);
                        context.startActivity(windowIntent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));
                        startActivity(intent);
                    }
                }
            } else if (v.getId() == R.id.content_layout
                    || v.getId() == R.id.headerImage) {
                // show all image in GalleryActivity
                launchGalleryActivity();
            }
            return;
        }

        // A tagged view opens its tag as a URL only when its id equals the tag's hashCode; any
        // other tagged view does nothing.
        if (v.getId() == v.getTag().hashCode()) {
            // Start BrowserViewActivity.
            Intent windowIntent = new Intent(context,
                    BrowserViewActivity.class);
            windowIntent.putExtra("httpaddress", v.getTag().toString());
            context.startActivity(windowIntent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (savedBundle != null) {
            // Everything in savedBundle is copied out, so a later onCreate finds the "Title" key
            // and restores from it.
            outState.putAll(savedBundle);
        }
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
        // hide/show action bar
        if (!isImmersive()) {
            // The panel is toggled only in full-screen mode and only when immersive mode is off.
            if (mApplication.getStatus().isFullScreen) {
                // Example: oldt 100 and t 108 give a step of 8, which is over 5, so a visible
                // panel hides. From 100 to 80 the step is -20, which triggers neither branch. From
                // 100 to 70 the step is -30, so a hidden panel shows, and so does any position
                // with t below 5.
                if (oldt >= 0 && t - oldt > 5 && context.isPanelVisible()) {
                    context.hidePanelHandle().hideSystemUI();
                }
                else if ((t - oldt < -25 || t < 5) && !context.isPanelVisible()) {
                    context.showPanelHandle().showSystemUI();
                }
            }
        }

        // follow the scroll of ScrollView
        if (firstImage != null) {
            // Integer division moves the image by half the scroll, rounded down, for a parallax
            // effect; t 101 gives 50.
            firstImage.setTranslationY(t / 2);
        }
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

    }

    /**
     * Reads "ImmersiveMode" from "Settings" with a default of false; it calls getActivity(), so it
     * is valid only while the fragment is attached.
     */
    private boolean isImmersive() {
        return getActivity().getSharedPreferences("Settings",
                Activity.MODE_PRIVATE).getBoolean("ImmersiveMode", false);
    }

    /**
     * Returns true so that no click follows the long press. The readability result replaces
     * content and rebuilds the body in the same container.
     */
    @Override
    public boolean onLongClick(View v) {
        Toast.makeText(context, context.getResources().getString(R.string.loading_article_msg), Toast.LENGTH_SHORT).show();
        FeedParser feedParser = new FeedParser(context, (AmberApplication) getActivity().getApplication());
        feedParser.parseContentWithReadability(link, new FeedParser.OnReadabilityReloadDoneListener() {
            @Override
            public void onReloadDone(String readabilityContent) {
                // A page left before the reload came back has nothing to rebuild.
                if (!isAdded()) {
                    return;
                }
                // An empty result, or a fragment whose view was never built, shows the failure
                // toast and keeps the current body.
                if (contentLinear != null && readabilityContent.length() > 0) {
                    content = readabilityContent;
                    buildContent(contentLinear, content);
                } else {
                    Toast.makeText(context, R.string.readability_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return true;
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Opening selection mode brings back the panel and system UI unless immersive mode is
            // on.
            getActivity().getMenuInflater().inflate(R.menu.text_selection_menu, menu);
            if (!isImmersive()) {
                ((BaseActivity) getActivity()).showPanelHandle().showSystemUI();
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_share:
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // A start of -1 means no selection. A selection made backwards is shared in
                    // text order; an empty one shares nothing and keeps the mode open.
                    if (mContentTextView.getSelectionStart() != -1) {
                        int start = Math.min(mContentTextView.getSelectionStart(),
                                mContentTextView.getSelectionEnd());
                        int end = Math.max(mContentTextView.getSelectionStart(),
                                mContentTextView.getSelectionEnd());
                        String content = mContentTextView.getText().toString();
                        if (start < end) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    content.subSequence(start, end));
                            startActivity(Intent.createChooser(shareIntent,
                                    getString(R.string.share_to)));
                            // After the chooser starts, false is returned for the share item.
                            return false;
                        }
                    }
                    return true;
                // Items other than share are not handled here, so false lets the system treat
                // them.
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    /**
     * Set on the first long press and never cleared in this class, so the tip toast and selection
     * setup run once per fragment instance.
     */
    private boolean mTextSelectionModeOn = false;

    class TextSelectionGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (!mTextSelectionModeOn) {
                Toast.makeText(getActivity(), R.string.text_selection_tip, Toast.LENGTH_SHORT).show();
                mTextSelectionModeOn = true;
                // The link-aware movement method and custom callback are set once selection is on,
                // so the share menu replaces the default selection actions.
                mContentTextView.setTextIsSelectable(true);
                mContentTextView
                        .setMovementMethod(LinkSelectionMovementMethod.getInstance());
                mContentTextView.setCustomSelectionActionModeCallback(mActionModeCallback);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps toggle the panel only in full-screen mode. False is returned so the tap is not
            // consumed.
            if (mApplication.getStatus().isFullScreen) {
                if (context.isPanelVisible()) {
                    context.hidePanelHandle().hideSystemUI();
                } else {
                    context.showPanelHandle().showSystemUI();
                }
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap acts as the back button, and true marks the event consumed.
            getActivity().onBackPressed();
            return true;
        }
    }
 }
