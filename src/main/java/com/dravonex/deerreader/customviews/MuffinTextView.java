/*
 * Renders article HTML into this TextView with image placeholders, then starts downloading those
 * images. setHtmlText waits 500 ms on a Handler and then parses the HTML on an AsyncTask. Back on
 * the UI thread, the result becomes the text and links get the highlight movement method.
 * loadImages then attaches an ImageSpanListener to each AsyncImageSpan, and the optional callback
 * is told that parsing is done. setFirstImageURL belongs before setHtmlText, because both the
 * parser's image getter and loadImages read it.
 */
package com.dravonex.deerreader.customviews;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonex.deerreader.images.AsyncImageSpan;
import com.dravonex.deerreader.text.FirstImageGetter;
import com.dravonex.deerreader.text.FullHtml;
import com.dravonex.deerreader.text.HighlightLinkMovementMethod;

public class MuffinTextView extends TextView {

    private String mFirstImageURL;
    private HtmlParseCallback mCallback;

    public interface HtmlParseCallback {
        void onParseCompleted();
    }

    public MuffinTextView(Context context) {
        super(context);
    }

    public MuffinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MuffinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFirstImageURL(String url) {
        mFirstImageURL = url;
    }

    public void setHtmlText(final String html) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ParseHtmlTask task = new ParseHtmlTask();
                task.execute(html);
            }
        }, 500);
    }

    @Override
    public boolean onPreDraw() {
        return super.onPreDraw();
    }

    private void loadImages() {
        Spannable spannable = (Spannable) getText();
        AsyncImageSpan[] spans = spannable.getSpans(0, spannable.length(), AsyncImageSpan.class);
        ImageLoader loader = ImageLoader.getInstance();

        for (AsyncImageSpan imageSpan : spans) {
            String src = imageSpan.getSource();
            int spanStart = spannable.getSpanStart(imageSpan);
            // An image is skipped only when it is the first-image URL and its span starts before
            // offset 50; the same URL at offset 120, for example, is still loaded.
            if (!mFirstImageURL.equals(src) || spanStart >= 50) {
                ImageSpanListener listener = new ImageSpanListener(this, imageSpan);
                loader.loadImage(imageSpan.getSource(), listener);
            }
        }
    }

    public void setHtmlParseCallback(HtmlParseCallback cb) {
        mCallback = cb;
    }

    private class ParseHtmlTask extends AsyncTask<String, Integer, Spannable> {
        @Override
        protected Spannable doInBackground(String... htmls) {
            Spannable spannable = null;
            String html = htmls[0];
            if (html != null) {
                // A null HTML string skips parsing and the task returns null.
                spannable = (Spannable) FullHtml.fromHtml(html,
                        new FirstImageGetter(mFirstImageURL), null);
            }
            return spannable;
        }

        @Override
        protected void onPostExecute(Spannable spannable) {
            super.onPostExecute(spannable);
            // BufferType.SPANNABLE keeps the stored text a Spannable, which loadImages and
            // ImageSpanListener cast getText() to.
            setText(spannable, BufferType.SPANNABLE);
            setMovementMethod(HighlightLinkMovementMethod.getInstance());
            loadImages();
            if (mCallback != null)
                mCallback.onParseCompleted();
        }
    }

}
