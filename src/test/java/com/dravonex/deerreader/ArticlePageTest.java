/*
 * Robolectric tests of an open article page, run against a local feed server that setUp starts and
 * tearDown stops. setUp saves an auth key and turns off start sync, seeds two tech articles, gives
 * item1 a preview image and a content body holding one image and one link, then builds
 * SlidingUpActivity and waits until both titles are listed. Most tests call openFirstArticle
 * first, which opens item1 and returns the body TextView once its converted text is showing. The
 * other helpers tap a link by its layout position, show text with a placeholder image, and find
 * the body of the page in view.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravonex.deerreader.activities.BrowserViewActivity;
import com.dravonex.deerreader.activities.GalleryActivity;
import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.customviews.ImageSpanListener;
import com.dravonex.deerreader.images.AsyncImageSpan;
import com.dravonex.deerreader.text.CustomURLSpan;
import com.dravonex.deerreader.text.ResizeImageSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import feedserver.FeedServer;

/**
 * An open article: its tutorial, links, images, the snippet drawer and sharing a selection. The
 * replacement server only serves the articles' images here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticlePageTest {
    /**
     * Saved as item1's preview image; the gallery test expects it first in the list of image URLs,
     * ahead of the body image.
     */
    private static final String IMAGE = "https://news.example/images/1.png";
    /**
     * The only image inside the content, so exactly one ResizeImageSpan is expected once it has
     * loaded.
     */
    private static final String BODY_IMAGE = "https://news.example/images/2.png";

    private FeedServer server;
    private SlidingUpActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // commit writes synchronously, so these settings are in place before the activity is built
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("AuthKey", "key").putString("StartSync", "false").commit();
        SQLiteDatabase db = TestSupport.seedTechArticles();
        ContentValues cv = new ContentValues();
        cv.put("previewimage", IMAGE);
        // The content is stored as bytes: a paragraph with the body image, then one whose link
        // text "more here" is what openFirstArticle waits for and tapLink looks for.
        cv.put("content", ("<p><img src=\"" + BODY_IMAGE + "\"></p><p>Read <a href="
                + "\"https://news.example/more\">more here</a> today.</p>").getBytes());
        db.update("ITEMS", cv, "itemid=?", new String[]{"item1"});
        main = Robolectric.buildActivity(SlidingUpActivity.class).setup().get();
        // Two titles means both seeded articles are listed, so the tests can open positions 0 and
        // 1.
        TestSupport.waitFor(() -> TestSupport.titles(main).size() == 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TextView openFirstArticle() {
        TestSupport.openArticle(main, 0);
        // The body is looked up in the content pager fragment's view, then polled until the link
        // text appears, so the HTML has been converted and set.
        TextView body = (TextView) main.getContentPagerFragment().getView()
                .findViewById(R.id.content);
        TestSupport.waitFor(() -> body.getText().toString().contains("more here"));
        return body;
    }

    @Test
    public void theArticleTutorialShowsTheFirstTimeAnArticleOpens() {
        openFirstArticle();
        DialogFragment tutorial = (DialogFragment) main.getFragmentManager()
                .findFragmentByTag("Tutorial");
        TextView hint = (TextView) tutorial.getView().findViewById(R.id.tutorial_1);
        assertEquals(main.getString(R.string.tutorial_article_1), hint.getText().toString());
        tutorial.getView().findViewById(R.id.ok_button).performClick();
        main.onBackPressed();
        TestSupport.settle();

        // After the tutorial is dismissed on the first article, opening a second one must not show
        // it again.
        TestSupport.openArticle(main, 1);
        assertNull(main.getFragmentManager().findFragmentByTag("Tutorial"));
    }

    @Test
    public void aTappedLinkOpensTheInAppBrowserOrAnotherApp() {
        TextView body = openFirstArticle();
        tapLink(body);
        Intent internal = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserViewActivity.class.getName(), internal.getComponent().getClassName());
        assertEquals("https://news.example/more", internal.getStringExtra("httpaddress"));

        // With InternalBrowser set to "false", the same tap must go to an ACTION_VIEW intent for
        // the link's URL instead of BrowserViewActivity.
        main.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("InternalBrowser", "false")
                .commit();
        tapLink(body);
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://news.example/more", external.getDataString());
    }

    private static void tapLink(TextView body) {
        Spannable text = (Spannable) body.getText();
        CustomURLSpan link = text.getSpans(0, text.length(), CustomURLSpan.class)[0];
        // One character past the link start keeps the touch point inside the link rather than on
        // its edge; x and y are that character's position and the middle of its line, with the
        // padding added so they are view coordinates.
        int offset = text.getSpanStart(link) + 1;
        Layout layout = body.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + body.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
                + body.getTotalPaddingTop();
        // Down and up at the same point make a plain tap that stays on one link.
        TestSupport.touch(body, MotionEvent.ACTION_DOWN, x, y);
        TestSupport.touch(body, MotionEvent.ACTION_UP, x, y);
        TestSupport.settle();
    }

    @Test
    public void theHeaderImageOpensTheGalleryOverTheArticlesImages() {
        TextView body = openFirstArticle();
        // One ResizeImageSpan means the body image has loaded and replaced its placeholder before
        // the header is clicked.
        TestSupport.waitFor(() -> ((Spannable) body.getText()).getSpans(0,
                body.getText().length(), ResizeImageSpan.class).length == 1);
        main.getContentPagerFragment().getView().findViewById(R.id.headerImage).performClick();

        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertArrayEquals(new String[]{IMAGE, BODY_IMAGE},
                gallery.getStringArrayExtra("ImageUrls"));
    }

    @Test
    public void anImageThatArrivesAfterTheTextChangedGoesWhereItsPlaceholderIsNow() {
        TextView view = new TextView(main);
        Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        AsyncImageSpan placeholder = new AsyncImageSpan(new ColorDrawable(), BODY_IMAGE, false);
        // The listener is made while the placeholder sits at offset 2 in "ab".
        ImageSpanListener listener = new ImageSpanListener(view, show(view, "ab", placeholder));
        // Text put in front of the placeholder moves it on.
        show(view, "more ab", placeholder);
        // The assert below expects offset 7, where the placeholder sits in "more ab" now, not
        // offset 2, where it sat when the listener was made.
        listener.onLoadingComplete(BODY_IMAGE, view, image);
        Spannable text = (Spannable) view.getText();
        assertEquals(7, text.getSpanStart(text.getSpans(0, text.length(),
                ResizeImageSpan.class)[0]));

        // Text that no longer holds the placeholder gets no image.
        AsyncImageSpan gone = new AsyncImageSpan(new ColorDrawable(), BODY_IMAGE, false);
        listener = new ImageSpanListener(view, show(view, "ab", gone));
        // The new text "x" carries no placeholder, so the finished load must add no image to it.
        view.setText("x", TextView.BufferType.SPANNABLE);
        listener.onLoadingComplete(BODY_IMAGE, view, image);
        assertEquals(0, ((Spannable) view.getText()).getSpans(0, 1, ResizeImageSpan.class).length);
    }

    /** Shows the text followed by the placeholder's character, and returns the placeholder. */
    private static AsyncImageSpan show(TextView view, String text, AsyncImageSpan placeholder) {
        // U+FFFC is the object replacement character, the one character an image span covers.
        SpannableString spannable = new SpannableString(text + "\uFFFC");
        spannable.setSpan(placeholder, text.length(), text.length() + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // SPANNABLE lets getText be cast to Spannable and the span offsets be read back.
        view.setText(spannable, TextView.BufferType.SPANNABLE);
        return placeholder;
    }

    @Test
    public void theSnippetDrawerJumpsToAnArticleAndChangesTheFont() {
        TextView body = openFirstArticle();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.END, false);
        TestSupport.settle();

        // The font size steps up and down by 3.25 px from the default 16.
        main.findViewById(R.id.btn_toggle_large).performClick();
        TestSupport.settle();
        // The body is looked up again through the pager rather than reused, and its size must be
        // 16 + 3.25 = 19.25 after one step up.
        assertEquals(19.25f, contentOf(main).getTextSize(), 0.01f);
        main.findViewById(R.id.btn_toggle_small).performClick();
        TestSupport.settle();
        assertEquals(16f, contentOf(main).getTextSize(), 0.01f);

        Typeface before = body.getTypeface();
        ((Spinner) main.findViewById(R.id.spinner_font)).setSelection(3);
        TestSupport.settle();
        assertEquals("Source Sans Pro", main.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("Typeface", ""));
        assertSame(((AmberApplication) main.getApplication()).getStatus().mCurrentFont,
                contentOf(main).getTypeface());
        assertNotSame(before, contentOf(main).getTypeface());

        // Tapping the second article's snippet in the drawer must move the pager to position 1.
        TestSupport.clickText(main.findViewById(R.id.article_snippet_listview),
                "Batteries last longer");
        assertEquals(1, main.getContentPagerFragment().getPosition());
    }

    /** The body of the article page showing. */
    private static TextView contentOf(SlidingUpActivity main) {
        // pageInView picks the pager's page that is showing, whose body carries the current size
        // and font.
        return (TextView) TestSupport.pageInView((ViewGroup) main.findViewById(R.id.content_pager))
                .findViewById(R.id.content);
    }

    @Test
    public void sharingASelectionSendsTheSelectedText() {
        TextView body = openFirstArticle();
        // A long press turns on text selection.
        TestSupport.touch(body, MotionEvent.ACTION_DOWN, 5, 5);
        // Idling the main looper for a second between down and up lets the long-press timeout
        // pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.touch(body, MotionEvent.ACTION_UP, 5, 5);
        String text = body.getText().toString();
        int start = text.indexOf("more here");
        // The selection is set straight over "more here", so the shared text can be checked
        // exactly.
        Selection.setSelection((Spannable) body.getText(), start, start + "more here".length());

        // The share item goes through the body's selection action-mode callback; the started
        // activity is a chooser that wraps an ACTION_SEND carrying the selected text.
        body.getCustomSelectionActionModeCallback().onActionItemClicked(null,
                new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("more here", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }
}
