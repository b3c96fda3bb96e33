/*
 * Shows the about screen: it displays the version name from the package manager, turns several
 * text views into tappable email or web links, and renders the credit text from HTML. Because the
 * header image's width is only known after layout, a one-time pre-draw listener sizes the image at
 * a 1.6:1 ratio and offsets the content below it. Scroll callbacks then move the image at half the
 * scroll speed for a parallax effect.
 */
package com.dravonex.deerreader.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.customviews.ObservableScrollView;
import com.dravonex.deerreader.text.CustomURLSpan;
import com.dravonex.deerreader.text.EmailSpan;
import com.dravonex.deerreader.text.FullHtml;

public class AboutActivity extends Activity
        implements ObservableScrollView.OnScrollChangedListener {

    /**
     * Returns an empty string when the version name is null or empty, or when the lookup throws;
     * in that case the exception is logged and the initial "" is returned.
     */
    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            if (versionName == null || versionName.length() <= 0)
                return "";
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    private ImageView aboutImageView;
    private LinearLayout contentRelative;
    private LinearLayout shadowLinear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the no-title feature are set before super.onCreate and setContentView,
        // because requestFeature throws once content has been added.
        setTheme(R.style.CardAnim);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        contentRelative = (LinearLayout) findViewById(R.id.relativelayout);
        aboutImageView = (ImageView) findViewById(R.id.about_image);
        ObservableScrollView mScrollView = (ObservableScrollView) findViewById(R.id.scrollview);
        TextView currentVersion = (TextView) findViewById(R.id.version);
        TextView tobyEmail = (TextView) findViewById(R.id.tobyEmail);
        TextView tobyWeb = (TextView) findViewById(R.id.tobyWeb);
        TextView zheEmail = (TextView) findViewById(R.id.zheEmail);
        TextView zheWeb = (TextView) findViewById(R.id.zheWeb);
        TextView creditText = (TextView) findViewById(R.id.albert);
        TextView jeppeEmail = (TextView) findViewById(R.id.junwu);
        TextView jeppeWebsite = (TextView) findViewById(R.id.jp_website);
        shadowLinear = (LinearLayout) findViewById(R.id.hole_CCC);

        ImageView amberLogo = (ImageView) findViewById(R.id.about_logo);

        // SRC_IN paints the logo's visible pixels black while keeping their transparency.
        amberLogo.setColorFilter(
                new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));

        mScrollView.setOnScrollChangedListener(this);

        String versionName = getAppVersionName(this);
        currentVersion.setText(getResources().getString(R.string.current_version) + " " + versionName);

        // The existing text of each link view is wrapped so that a span can be attached over its
        // whole length, from 0 to length(), turning all of it into one link.
        SpannableString tobyEmailSpannable = new SpannableString(tobyEmail.getText());
        SpannableString tobyWebSpannable = new SpannableString(tobyWeb.getText());
        SpannableString zheEmailSpannable = new SpannableString(zheEmail.getText());
        SpannableString zheWebSpannable = new SpannableString(zheWeb.getText());
        SpannableString jeppeEmailSpannable = new SpannableString(jeppeEmail.getText());
        SpannableString jeppeWebSpannable = new SpannableString(jeppeWebsite.getText());

        jeppeEmailSpannable.setSpan(new EmailSpan("contact.three@mail.example"),0,jeppeEmailSpannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        jeppeWebSpannable.setSpan(new CustomURLSpan("http://www.designer-three.example/"),0,jeppeWebSpannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tobyWebSpannable.setSpan(new CustomURLSpan("http://www.designer-one.example"), 0,
                tobyWebSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        zheWebSpannable.setSpan(new CustomURLSpan("https://plus.google.com/u/0/000000000000000000000/about"),
                        0, zheWebSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tobyEmailSpannable.setSpan(new EmailSpan("contact.one@mail.example"), 0,
                tobyEmailSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        zheEmailSpannable.setSpan(new EmailSpan("contact.two@mail.example"), 0,
                zheEmailSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tobyEmail.setText(tobyEmailSpannable);
        tobyWeb.setText(tobyWebSpannable);
        zheEmail.setText(zheEmailSpannable);
        zheWeb.setText(zheWebSpannable);
        jeppeEmail.setText(jeppeEmailSpannable);
        jeppeWebsite.setText(jeppeWebSpannable);


        // Without LinkMovementMethod the spans would be drawn but taps would not reach them, so
        // the links would not open.
        tobyEmail.setMovementMethod(LinkMovementMethod.getInstance());
        tobyWeb.setMovementMethod(LinkMovementMethod.getInstance());
        zheEmail.setMovementMethod(LinkMovementMethod.getInstance());
        zheWeb.setMovementMethod(LinkMovementMethod.getInstance());
        jeppeEmail.setMovementMethod(LinkMovementMethod.getInstance());
        jeppeWebsite.setMovementMethod(LinkMovementMethod.getInstance());

        creditText.setText(FullHtml.fromHtml(getString(R.string.credit)));
        creditText.setMovementMethod(LinkMovementMethod.getInstance());

        // The listener removes itself before doing anything else, so the sizing runs on the first
        // draw only.
        ViewTreeObserver vto = aboutImageView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver observer = aboutImageView.getViewTreeObserver();
                observer.removeOnPreDrawListener(this);
                int width = aboutImageView.getWidth();
                // e.g. a width of 1080 px gives a height of 675 px, which the cast truncates.
                int height = (int) (width / 1.6);
                aboutImageView.getLayoutParams().height = height;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                        contentRelative.getLayoutParams();
                int dimension = getResources().getDimensionPixelSize(R.dimen.generic_dimen);
                // The top margin equal to the image height makes the content start just below the
                // header, and the shadow layer is given the same height.
                params.setMargins(0, height, 0, 0);
                contentRelative.setPadding(dimension, 0, dimension, 0);
                shadowLinear.getLayoutParams().height = height;
                // Returning false cancels this draw pass so the view is drawn again with the new
                // sizes.
                return false;
            }
        });


        contentRelative.setBackgroundColor(getResources().getColor(R.color.light_theme_background));
    }

    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldL, int oldT) {
        // Integer division halves the offset, so the image moves at half speed, e.g. t = 301 moves
        // it 150 px.
        aboutImageView.setTranslationY(t / 2);
    }

    @Override
    public void onOverScrolled(int l, int t, boolean scrollLeft, boolean scrollTop) {

    }
}
